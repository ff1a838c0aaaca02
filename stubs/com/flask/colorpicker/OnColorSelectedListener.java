// Stand-in for the QuadFlask colorpicker's OnColorSelectedListener, written for this project from its callers.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
