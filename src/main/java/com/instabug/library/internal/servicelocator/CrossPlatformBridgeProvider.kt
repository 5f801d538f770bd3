/*
 * Returns a brand-new CrossPlatformBridge on every invocation; nothing is cached by this object.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.internal.crossplatform.CrossPlatformBridge

internal object CrossPlatformBridgeProvider : () -> CrossPlatformBridge {

    override fun invoke(): CrossPlatformBridge {
        return CrossPlatformBridge()
    }
}
