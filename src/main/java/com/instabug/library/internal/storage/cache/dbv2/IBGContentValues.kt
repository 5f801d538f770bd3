package com.instabug.library.internal.storage.cache.dbv2

import android.content.ContentValues

/** Column values for [IBGDbManager]. A value flagged as encrypted is stored plainly: this build has no encryption engine. */
class IBGContentValues {

    internal val contentValues = ContentValues()

    fun put(key: String, value: String?, isEncrypted: Boolean) {
        contentValues.put(key, value)
    }
}
