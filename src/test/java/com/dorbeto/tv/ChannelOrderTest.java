/*
 * Checks ChannelOrder's grouping of live channels and its name test for event channels.
 */
package com.dorbeto.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class ChannelOrderTest {
    @Test public void groupsFavoritesRecentOthersEventsThenFailedInInputOrder() {
        String[] names = {"News", "Event: Cup Final", "Movies", "Kids", "Music", "Lions vs Tigers"};
        String[] keys = {"a", "b", "c", "d", "e", "f"};
        Set<String> favorites = Set.of("d", "e"), recent = Set.of("c"), failed = Set.of("e");
        // Traced: Kids (d) is a favorite; Music (e) is one too but has failed, and failed channels
        // go last. Next come recent Movies, then other News, then the events Cup Final and Lions
        // vs Tigers in input order, then Music.
        assertArrayEquals(new int[] {3, 2, 0, 1, 5, 4}, ChannelOrder.order(new int[] {0, 1, 2, 3, 4, 5}, names, keys, favorites, recent, failed));
        // With no sets, News goes ahead of the vs event even though the input had it second.
        assertArrayEquals(new int[] {0, 5}, ChannelOrder.order(new int[] {5, 0}, names, keys, Collections.emptySet(), Collections.emptySet(), Collections.emptySet()));
    }

    @Test public void tellsEventChannelsByName() {
        assertTrue(ChannelOrder.event("NFHS Network 3"));
        assertTrue(ChannelOrder.event("Home @ Away"));
        assertTrue(ChannelOrder.event("24/7 Event Replays"));
        // A name merely starting with Event, as in Eventful, is not an event.
        assertFalse(ChannelOrder.event("Eventful News"));
    }
}
