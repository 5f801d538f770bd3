package com.instabug.library.internal.storage.cache.dbv2

/** A bound where argument. An argument flagged as encrypted is bound plainly: this build has no encryption engine. */
class IBGWhereArg(val value: String, val isEncrypted: Boolean)
