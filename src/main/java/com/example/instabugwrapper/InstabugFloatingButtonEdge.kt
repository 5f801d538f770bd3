/*
 * Wraps the SDK floating-button edge; toNative returns the SDK's LEFT or RIGHT for the matching
 * constant, with no reverse mapping.
 */
package com.example.instabugwrapper

enum class InstabugFloatingButtonEdge {
    LEFT, RIGHT;

    internal fun toNative(): com.instabug.library.invocation.util.InstabugFloatingButtonEdge =
        when (this) {
            LEFT -> com.instabug.library.invocation.util.InstabugFloatingButtonEdge.LEFT
            RIGHT -> com.instabug.library.invocation.util.InstabugFloatingButtonEdge.RIGHT
        }
}
