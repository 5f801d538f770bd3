/*
 * Names the two screen edges, left and right, a floating button sits on.
 */
package com.instabug.library.invocation.util;

public enum InstabugFloatingButtonEdge {
    LEFT, RIGHT
}
