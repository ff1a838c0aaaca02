// Stand-in for Android-PickerView's WheelAdapter (the items of a WheelView), written for this project from its callers.
package com.contrarywind.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);
}
