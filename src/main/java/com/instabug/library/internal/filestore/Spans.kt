package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.deleteRecursivelyDefensive
import com.instabug.library.util.extenstions.mkdirsDefensive
import org.json.JSONObject
import java.io.File

/** A directory holding one sub-directory per span (e.g. per session): the running one and older ones. */
abstract class SpansDirectory(parent: File?, name: String) : Directory(parent, name) {
    abstract fun getOldSessionDirectories(): List<Directory>
    abstract fun getCurrentSessionDirectory(): Directory?
}

/** Gives the spans directory, its current span set to [currentSpanId]. */
interface SpansDirectoryFactory : DirectoryFactory<SpansDirectory> {
    var currentSpanId: String?
}

/** Picks one span of a spans directory. */
fun interface SpanSelector<out T : Directory> {
    operator fun invoke(directory: SpansDirectory): T?
}

/** Picks several spans of a spans directory. */
fun interface MultiSpansSelector {
    operator fun invoke(directory: SpansDirectory): List<Directory>
}

@Suppress("UNCHECKED_CAST")
class CurrentSpanSelector<T : Directory> : SpanSelector<T> {
    override fun invoke(directory: SpansDirectory): T? = directory.getCurrentSessionDirectory() as T?
}

/** The span named [spanId], running or old. */
@Suppress("UNCHECKED_CAST")
class MatchingIDSpanSelector<T : Directory>(private val spanId: String) : SpanSelector<T> {
    override fun invoke(directory: SpansDirectory): T? =
        (listOfNotNull(directory.getCurrentSessionDirectory()) + directory.getOldSessionDirectories())
            .firstOrNull { it.name == spanId } as T?
}

/** The spans named in [spanIds]. */
class SpansSelector(private val spanIds: List<String>) : MultiSpansSelector {
    override fun invoke(directory: SpansDirectory): List<Directory> =
        (listOfNotNull(directory.getCurrentSessionDirectory()) + directory.getOldSessionDirectories())
            .filter { it.name in spanIds }.distinctBy { it.name }
}

/** Every span but the running one. */
class CleanseSpansSelector : MultiSpansSelector {
    override fun invoke(directory: SpansDirectory): List<Directory> = directory.getOldSessionDirectories()
}

/** Every span, the running one included. */
class ShutdownSpansSelector : MultiSpansSelector {
    override fun invoke(directory: SpansDirectory): List<Directory> =
        listOfNotNull(directory.getCurrentSessionDirectory()) + directory.getOldSessionDirectories()
}

/** Runs a file operation on the spans a selector picks in a spans directory. */
class SpanScope<out R>(private val block: (SpansDirectory) -> R?) {
    fun execute(directory: SpansDirectory?): R? = directory?.let(block)
}

class CreateSpanDirectory : FileOperation<Directory, Boolean> {
    override fun invoke(input: Directory): Boolean = input.exists() || input.mkdirsDefensive()
}

/** Deletes the directory with its content. */
class DeleteOperation : FileOperation<Directory, Boolean> {
    override fun invoke(input: Directory): Boolean = input.deleteRecursivelyDefensive()
}

/** Data written as JSON to a file. */
interface JsonSerializable {
    fun toJson(): JSONObject?
}

class WriteToFile<T : Directory>(private val selector: FileSelector<T>, private val data: JsonSerializable) :
    FileOperation<T, Unit> {
    override fun invoke(input: T) {
        val json = data.toJson() ?: return
        selector(input)?.apply { parentFile?.mkdirs() }?.writeText(json.toString())
    }
}
