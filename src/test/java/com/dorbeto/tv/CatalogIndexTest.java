/*
 * Checks CatalogIndex on four fixed names, each with a time value: word search with case and
 * accent folding, an optional mask, three sort modes, and the resume rule for playback positions.
 */
package com.dorbeto.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CatalogIndexTest {
    final CatalogIndex index = new CatalogIndex(new String[] {"Zebra Crossing", "Café Rivière", "ápple pie", "Crossing Zebra"}, new long[] {5, 9, 9, 1});

    @Test public void searchFoldsAccentsAndCaseAndNeedsEveryWord() {
        // Each query word must match, so zebra pie fails because no name has both words. An empty
        // query with a mask keeps only the rows the mask lets through.
        assertArrayEquals(new int[] {1}, index.search("CAFE riviere", null, 0));
        assertArrayEquals(new int[] {0, 3}, index.search("zebra crossing", null, 0));
        assertArrayEquals(new int[] {}, index.search("zebra pie", null, 0));
        assertArrayEquals(new int[] {3}, index.search("", new boolean[] {false, false, false, true}, 0));
    }

    @Test public void sortsByInputNameOrNewestWithStableTies() {
        assertArrayEquals(new int[] {0, 1, 2, 3}, index.search(" ", null, 0));
        // Mode 1 sorts by folded name (ápple before Café). Mode 2 sorts by the long value, largest
        // first, and keeps index 1 before 2 on the tie at 9.
        assertArrayEquals(new int[] {2, 1, 3, 0}, index.search("", null, 1));
        assertArrayEquals(new int[] {1, 2, 0, 3}, index.search("", null, 2));
    }

    @Test(expected = IllegalArgumentException.class) public void refusesAMaskOfAnotherLength() {
        index.search("", new boolean[1], 0);
    }

    @Test public void resumesOnlyBetweenTheStartAndTheEnd() {
        // 60000 of 600000 ms is kept. 4999 ms counts as the start, and 575000 of 600000 or 960000
        // of 1000000 count as the end, so all three give 0. With a length of 0, the 7000 stands.
        assertEquals(0, CatalogIndex.resumePosition(4999, 600000));
        assertEquals(60000, CatalogIndex.resumePosition(60000, 600000));
        assertEquals(0, CatalogIndex.resumePosition(575000, 600000));
        assertEquals(0, CatalogIndex.resumePosition(960000, 1000000));
        assertEquals(7000, CatalogIndex.resumePosition(7000, 0));
    }
}
