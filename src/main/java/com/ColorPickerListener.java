package com;

public interface ColorPickerListener {
    /**
     * Called with the opaque colour that the user confirmed with OK.
     */
    void onColorSelected(int color);
}
