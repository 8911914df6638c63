/*
 * Sorts visible channel indices into five rank groups, keeping input order within each group.
 */
package com.dorbeto.tv;

import java.util.Locale;
import java.util.Set;

public final class ChannelOrder {
  public static boolean event(String n){
    String s=n.toLowerCase(Locale.ROOT);
    // A name matching any of these substrings, case-insensitively, counts as an event.
    return s.contains("no event")||s.contains("no-event")||s.contains("offline")||s.contains("coming soon")
        ||s.contains("nfhs")||s.contains(" vs.")||s.contains(" vs ")||s.contains("@ ")||s.startsWith("event:")
        ||s.contains("24/7 event");
  }

  // Stable grouping: favorites, recent, others, events, blocked.
  public static int[] order(int[] visible,String[] names,String[] keys,Set<String> favorites,
      Set<String> recent,Set<String> blocked){
    int[] out=new int[visible.length]; int n=0;
    // Makes one pass over visible per rank. Blocked outranks event, which outranks favorite and
    // recent, so a blocked favorite still lands last.
    for(int p=0;p<5;p++) for(int index:visible){
      int rank=blocked.contains(keys[index])?4:event(names[index])?3:
          favorites.contains(keys[index])?0:recent.contains(keys[index])?1:2;
      if(rank==p) out[n++]=index;
    }
    return out;
  }
}
