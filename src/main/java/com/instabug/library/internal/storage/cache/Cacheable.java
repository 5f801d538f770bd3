package com.instabug.library.internal.storage.cache;

import org.json.JSONException;

/** A model that is kept as JSON text. */
public interface Cacheable {
    String toJson() throws JSONException;

    void fromJson(String json) throws JSONException;
}
