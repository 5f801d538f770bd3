/*
 * Keeps a list of Cacheable models in one file under the app cache dir, one JSON text per line.
 * putValues rewrites the whole file, and getValues rebuilds each model through the type's
 * no-argument constructor and fromJson. Both methods synchronize on the instance, so one instance
 * never reads its file while writing it.
 */
package com.instabug.library.internal.storage.cache;

import android.content.Context;

import com.instabug.library.util.InstabugSDKLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of models kept in a file of the app's cache dir, one JSON text a line.
 */
public class OnDiskCache<V extends Cacheable> {

    private final String id;
    private final File file;
    private final Class<V> type;

    public OnDiskCache(Context context, String id, String fileName, Class<V> type) {
        this.id = id;
        this.file = new File(context.getCacheDir(), fileName);
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public File getFile() {
        return file;
    }

    /** The stored models; a line that can't be read is passed over. */
    public synchronized List<V> getValues() {
        List<V> values = new ArrayList<>();
        // A missing file gives an empty list, not an error.
        if (!file.exists()) return values;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                try {
                    // V needs a no-argument constructor reachable by reflection; without one every
                    // line is skipped and logged.
                    V value = type.getDeclaredConstructor().newInstance();
                    value.fromJson(line);
                    values.add(value);
                } catch (Exception e) {
                    InstabugSDKLogger.e("IBG-Core", "Skipping an unreadable entry of cache " + id, e);
                }
            }
        } catch (IOException e) {
            InstabugSDKLogger.e("IBG-Core", "Couldn't read cache " + id, e);
        }
        return values;
    }

    /** Replaces the stored models with these. */
    public synchronized void putValues(List<V> values) throws Exception {
        // FileWriter without append truncates first, so the new list replaces the old one; a throw
        // midway leaves only the lines written so far.
        try (Writer writer = new FileWriter(file)) {
            for (V value : values) {
                // JSON escapes newlines inside strings, so raw newlines are only layout
                // whitespace; turning them into spaces keeps each model on one line.
                writer.write(value.toJson().replace('\n', ' '));
                writer.write('\n');
            }
        }
    }
}
