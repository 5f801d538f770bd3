/*
 * A time capture whose every reading is zero, for use where no real timing is wanted.
 */
package com.instabug.apm.model

internal class EmptyTimeMetric : EventTimeMetricCapture() {

    override fun getNanoTime() = 0L

    override fun getMicroTime() = 0L

    override fun getTimeStampMicro() = 0L

    override fun getTimeStampMillis() = 0L

    companion object
}
