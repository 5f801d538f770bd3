package com.instabug.apm.util

object ClassModuleHelper {
    /** The package a class comes from, which names the app module that declares it. */
    @JvmStatic
    fun getModuleName(clazz: Class<*>): String = clazz.`package`?.name.orEmpty()
}
