package com;

/**
 * The channels that ColorPicker offers a slider for.
 */
public enum ColorMode {
    RGB
}
