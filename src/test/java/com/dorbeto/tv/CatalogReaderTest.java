/*
 * Checks CatalogReader in both directions: reading a JSON array stream into rows that keep only
 * known fields, and writing rows back so they read the same way.
 */
package com.dorbeto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogReaderTest {
    /**
     * Wraps a JSON string as a UTF-8 byte stream for the reader.
     */
    static InputStream text(String json) { return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)); }

    @Test public void keepsKnownScalarFieldsAsText() throws Exception {
        // Of six fields, three remain: name stays, the number stream_id becomes the text 12, and
        // the boolean num stays true. The null cover, the object plot and the unknown secret are
        // dropped.
        JSONObject row = CatalogReader.read(text("[{\"name\":\"A\",\"stream_id\":12,\"cover\":null,\"plot\":{\"x\":1},\"secret\":\"s\",\"num\":true}]")).getJSONObject(0);
        assertEquals("12", row.get("stream_id"));
        assertEquals(true, row.get("num"));
        assertEquals(3, row.length());
    }

    @Test public void refusesTrailingDataAndOversizedCatalogs() throws Exception {
        // Anything after the closing bracket is an error rather than being ignored.
        try { CatalogReader.read(text("[] []")); fail(); } catch (IOException expected) { }
        byte[] row = "{},".getBytes(StandardCharsets.UTF_8);
        // 500000 copies of {} are streamed without building one big string; with the final {} they
        // make 500001 rows, which the reader must refuse as too large.
        InputStream rows = new SequenceInputStream(Collections.enumeration(Collections.nCopies(500000, row).stream().map(ByteArrayInputStream::new).collect(java.util.stream.Collectors.toList())));
        try { CatalogReader.read(new SequenceInputStream(new SequenceInputStream(text("["), rows), text("{}]"))); fail(); } catch (IOException expected) { }
    }

    @Test public void writesOnlyObjectsAndKnownFields() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Non-object entries (a string and a number) are skipped and the unknown extra field is
        // dropped on write, so reading back yields one row with only name.
        CatalogReader.write(out, new JSONArray().put("skip").put(new JSONObject().put("name", "B").put("extra", 1)).put(3));
        JSONArray back = CatalogReader.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, back.length());
        assertEquals("B", back.getJSONObject(0).getString("name"));
        assertFalse(back.getJSONObject(0).has("extra"));
    }
}
