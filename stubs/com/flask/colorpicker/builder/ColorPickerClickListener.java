// Stand-in for the QuadFlask colorpicker's ColorPickerClickListener, written for this project from its callers.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors);
}
