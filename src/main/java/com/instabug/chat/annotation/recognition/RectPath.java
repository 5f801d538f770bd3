package com.instabug.chat.annotation.recognition;

import android.graphics.Path;

/**
 * A rectangle or oval template in the 28x28 grid and the share of the grid cut from each side.
 */
public class RectPath {
    public final Path path = new Path();
    public float paddingPercent;
}
