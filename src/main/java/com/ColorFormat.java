package com;

/**
 * How ColorPicker shows the value of each channel.
 */
public enum ColorFormat {
    DECIMAL
}
