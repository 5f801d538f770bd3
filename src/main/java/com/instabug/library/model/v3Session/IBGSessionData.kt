package com.instabug.library.model.v3Session

import org.json.JSONObject

/** A part's data for one session, sent with it under the part's [featureKey]. */
data class IBGSessionData(val featureKey: String, val featureData: JSONObject)
