/*
 * Reads a JSON array of catalog objects into a JSONArray and writes such an array back out as
 * compact JSON. Both directions keep only the names in FIELDS. Reading keeps only string, number
 * and boolean values, and stores numbers as text. Writing copies whatever value a kept field
 * holds.
 */
package com.dorbeto.tv;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogReader {
    // Only these catalog fields are kept when reading and writing.
    static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "name", "stream_id", "series_id", "container_extension",
            "added", "last_modified",
            "category_id", "stream_icon", "cover", "cover_big", "plot", "rating",
            "rating_5based", "releaseDate", "year", "num", "epg_channel_id"
    ));

    /**
     * The reader streams tokens rather than parsing the whole text at once. The input must be a
     * single top-level array of objects, or JsonReader throws.
     */
    static JSONArray read(InputStream stream) throws Exception {
        JSONArray rows = new JSONArray();
        try (JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"))) {
            reader.beginArray();
            while (reader.hasNext()) {
                // The size cap is checked before each element, so the 500,001st object raises the
                // IOException.
                if (rows.length() >= 500000) throw new IOException("Catalog exceeds supported size");
                JSONObject row = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    JsonToken value = reader.peek();
                    if (!FIELDS.contains(name)) {
                        // Unknown names are skipped along with their whole value, including any
                        // nested arrays or objects.
                        reader.skipValue();
                    } else if (value == JsonToken.STRING || value == JsonToken.NUMBER) {
                        // nextString also accepts number tokens, so 42 is stored as the string
                        // "42".
                        row.put(name, reader.nextString());
                    } else if (value == JsonToken.BOOLEAN) {
                        row.put(name, reader.nextBoolean());
                    } else {
                        // Kept names whose value is null, an array or an object are dropped.
                        reader.skipValue();
                    }
                }
                reader.endObject();
                rows.put(row);
            }
            reader.endArray();
            // Anything other than end of input after the closing bracket is rejected.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Unexpected catalog data");
        }
        return rows;
    }

    /**
     * Non-object entries are skipped. Fields come out in HashSet iteration order, not input order.
     * The writer is only flushed, never closed, so the stream stays open for the caller.
     */
    static void write(OutputStream output, JSONArray rows) throws Exception {
        Writer writer = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
        writer.write('[');
        boolean first = true;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject source = rows.optJSONObject(index);
            if (source == null) continue;
            JSONObject trimmed = new JSONObject();
            for (String field : FIELDS) if (source.has(field)) trimmed.put(field, source.opt(field));
            // The comma goes before every object except the first one written, so skipped entries
            // leave no stray commas.
            if (!first) writer.write(',');
            writer.write(trimmed.toString());
            first = false;
        }
        writer.write(']');
        writer.flush();
    }
}
