package com.instabug.commons.snapshot

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

fun readSerializableAsAny(file: File): Any? = file.inputStream().use { ObjectInputStream(it).use { ois -> ois.readObject() } }

fun writeSerializable(file: File, value: Any) {
    ObjectOutputStream(file.outputStream()).use { it.writeObject(value as Serializable) }
}

/** Renames the file within its directory; the renamed file, or null when it couldn't be renamed. */
fun File.rename(newName: String): File? = File(parentFile, newName).takeIf { renameTo(it) }
