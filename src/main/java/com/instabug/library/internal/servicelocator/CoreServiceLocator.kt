package com.instabug.library.internal.servicelocator

import android.content.Context
import android.content.SharedPreferences
import com.instabug.library.util.threading.OrderedExecutorService
import com.instabug.library.util.threading.PoolProvider

/** Builds and hands out the core's shared components. */
object CoreServiceLocator {

    @JvmStatic
    fun getInstabugSharedPreferences(context: Context, name: String): SharedPreferences? =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @JvmStatic
    fun getOrderedExecutor(): OrderedExecutorService = PoolProvider.getInstance().orderedExecutor

    private val reproScreenshotsCacheDir by lazy { com.instabug.library.ReproScreenshotsCacheDirectory() }

    @JvmStatic
    fun getReproScreenshotsCacheDir(): com.instabug.library.SpansCacheDirectory = reproScreenshotsCacheDir
}
