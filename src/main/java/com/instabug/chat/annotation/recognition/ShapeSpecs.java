package com.instabug.chat.annotation.recognition;

/**
 * Shape kinds a freehand stroke can be recognized as; NONE when no template fits well enough.
 */
public class ShapeSpecs {
    public enum Type {
        RECT, OVAL, ARROW, LINE, NONE
    }
}
