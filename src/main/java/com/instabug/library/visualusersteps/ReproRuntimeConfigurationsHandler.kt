package com.instabug.library.visualusersteps

/** Takes the repro modes the app sets at runtime, by report type. */
interface ReproRuntimeConfigurationsHandler {
    fun handle(modesMap: Map<Int, Int>) {}
}
