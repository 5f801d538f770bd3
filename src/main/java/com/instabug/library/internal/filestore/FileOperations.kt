package com.instabug.library.internal.filestore

import org.json.JSONObject
import java.io.File

/** Picks the file an operation works on inside a directory. */
fun interface FileSelector<in T : Directory> {
    operator fun invoke(input: T): File?
}

/** Picks the most recently modified file of the directory. */
class MostRecentFileSelector<T : Directory> : FileSelector<T> {
    override fun invoke(input: T): File? =
        input.listFiles()?.filter { it.isFile }?.maxWithOrNull(compareBy<File>({ it.lastModified() }, { it.name }))
}

/** An operation on a directory's files. */
fun interface FileOperation<in T : Directory, out Out> {
    operator fun invoke(input: T): Out
}

/** Folds the JSON objects read from files into one result. */
interface DataAggregator<out Out> {
    fun add(item: JSONObject)
    fun aggregate(): Out?
}

/** Keeps the last JSON object read. */
class JSONObjectAggregator : DataAggregator<JSONObject> {
    private var last: JSONObject? = null
    override fun add(item: JSONObject) { last = item }
    override fun aggregate(): JSONObject? = last
}

class CreateNewFile<T : Directory>(private val selector: FileSelector<T>) : FileOperation<T, File?> {
    override fun invoke(input: T): File? = selector(input)?.also {
        it.parentFile?.mkdirs()
        if (!it.exists()) it.createNewFile()
    }
}

class WriteJSONToFile<T : Directory>(private val selector: FileSelector<T>, private val json: JSONObject) :
    FileOperation<T, Unit> {
    override fun invoke(input: T) {
        selector(input)?.writeText(json.toString())
    }
}

class ReadJSONFromFile<T : Directory, Out>(
    private val selector: FileSelector<T>,
    private val aggregator: DataAggregator<Out>
) : FileOperation<T, Out?> {
    override fun invoke(input: T): Out? {
        selector(input)?.takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() }
            ?.let { aggregator.add(JSONObject(it)) }
        return aggregator.aggregate()
    }
}

class DeleteFile<T : Directory>(private val selector: FileSelector<T>) : FileOperation<T, Boolean> {
    override fun invoke(input: T): Boolean = selector(input)?.delete() ?: false
}

/** Keeps the [limit] most recent files of the directory and deletes the rest. */
class DeleteOldestFilesOnLimit<T : Directory>(private val limit: Int) : FileOperation<T, Unit> {
    override fun invoke(input: T) {
        input.listFiles()?.sortedByDescending { it.lastModified() }?.drop(limit)?.forEach { it.delete() }
    }
}

/** Chains operations that run one after another on the same directory; the last one's result is returned. */
class OperationScopeBuilder<T : Directory, Out>(private val operation: FileOperation<T, Out>) {
    fun <Next> continueWith(next: FileOperation<T, Next>): OperationScopeBuilder<T, Next> =
        OperationScopeBuilder { input -> operation(input); next(input) }

    fun buildAndExecute(input: T): Out = operation(input)

    fun onSpan(selector: SpanSelector<T>): SpanScope<Out> = SpanScope { dir -> selector(dir)?.let(operation::invoke) }

    @Suppress("UNCHECKED_CAST")
    fun onMultiSpans(selector: MultiSpansSelector): SpanScope<List<Out>> = SpanScope { dir -> selector(dir).map { operation(it as T) } }
}
