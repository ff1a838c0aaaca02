// Stand-in for Android-PickerView's OnItemSelectedListener, written for this project from its callers.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
