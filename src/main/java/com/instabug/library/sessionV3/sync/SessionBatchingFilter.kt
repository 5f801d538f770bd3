package com.instabug.library.sessionV3.sync

/** Of the finished sessions' ids, those whose data a part declares ready to be sent now. */
typealias SessionBatchingFilter = (List<String>) -> List<String>

/** All sessions may be sent. */
val allFilter: SessionBatchingFilter = { it }

/** No session may be sent yet: the part still has data to link to them. */
val noneFilter: SessionBatchingFilter = { emptyList() }
