package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.internal.filestore.DataAggregator
import com.instabug.library.internal.filestore.Directory
import com.instabug.library.internal.filestore.MultiSpansSelector
import java.util.concurrent.Future

/** Keeps session replay's monitoring analytics, one span (session) directory each. */
internal interface DataStore {
    fun initializeDirectory(directory: Directory): Future<*>
    fun writeLog(log: SRAnalytics)
    fun enqueueLogWrite(log: SRAnalytics)
    fun shutdown(): Future<*>
    fun startSpan(spanId: String)
    fun endSpan()
    fun retrieveSpans(aggregator: DataAggregator<*>, spansSelector: MultiSpansSelector): Future<*>
    fun deleteSpans(spansSelector: MultiSpansSelector)
    fun cleanse(): Future<*>

    fun store(log: SRAnalytics) = writeLog(log)

    fun drop(selector: MultiSpansSelector) = deleteSpans(selector)

    @Suppress("UNCHECKED_CAST")
    fun retrieve(reader: DataAggregator<SRAnalytics>, selector: MultiSpansSelector): Future<List<SRAnalytics?>> =
        retrieveSpans(reader, selector) as Future<List<SRAnalytics?>>
}

/** Reads one span's analytics file at a time. */
internal class AnalyticsFileReader : DataAggregator<SRAnalytics> {
    private var last: org.json.JSONObject? = null
    override fun add(item: org.json.JSONObject) { last = item }
    override fun aggregate(): SRAnalytics? = last?.let(SRAnalytics.SRAnalyticsParser::fromJson).also { last = null }
}
