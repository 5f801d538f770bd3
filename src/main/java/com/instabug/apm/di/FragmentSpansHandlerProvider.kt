/*
 * Defers fetching the fragment spans handler from ServiceLocator until the provider is invoked.
 */
package com.instabug.apm.di

import com.instabug.apm.handler.fragment.FragmentSpansHandler

internal class FragmentSpansHandlerProvider : Provider<FragmentSpansHandler> {
    override fun invoke(): FragmentSpansHandler = ServiceLocator.getFragmentSpansHandler()
}
