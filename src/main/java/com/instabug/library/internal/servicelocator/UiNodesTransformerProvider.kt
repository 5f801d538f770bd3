/*
 * Returns CoreServiceLocator.uiNodesTransformer as it stands when invoked.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.interactionstracking.UINodeTransformer

internal object UiNodesTransformerProvider : () -> UINodeTransformer {

    override fun invoke(): UINodeTransformer = CoreServiceLocator.uiNodesTransformer
}
