/*
 * Indexes catalog names for search. Each name is normalized once, and two index orderings are
 * precomputed: alphabetical by normalized name, and newest first by timestamp. search walks the
 * chosen ordering and keeps entries that contain every query token.
 */
package com.dorbeto.tv;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

public final class CatalogIndex {
    private final String[] searchable;
    private final int[] original,alphabetical,newest;
    public CatalogIndex(String[] names,long[] addedAt){
        if(names.length!=addedAt.length)throw new IllegalArgumentException("Length mismatch");
        // order is Integer[] so that Arrays.sort can take a comparator; ties in both sorts fall
        // back to the original index.
        searchable=new String[names.length];original=new int[names.length];Integer[]order=new Integer[names.length];
        for(int i=0;i<names.length;i++){searchable[i]=normalize(names[i]);original[i]=i;order[i]=i;}
        Arrays.sort(order,(x,y)->{int c=searchable[x].compareTo(searchable[y]);return c==0?Integer.compare(x,y):c;});
        alphabetical=new int[original.length];for(int i=0;i<original.length;i++)alphabetical[i]=order[i];
        // Comparing y before x sorts newest first.
        Arrays.sort(order,(x,y)->{int c=Long.compare(addedAt[y],addedAt[x]);return c==0?Integer.compare(x,y):c;});
        newest=new int[original.length];for(int i=0;i<original.length;i++)newest[i]=order[i];
    }
    // Lowercases, strips combining marks and Arabic tatweel, and folds alef maksura into yeh.
    public static String normalize(String s){
        if(s==null)return "";s=Normalizer.normalize(s,Normalizer.Form.NFD).toLowerCase(Locale.ROOT);StringBuilder b=new StringBuilder(s.length());
        // NFD splits "é" into "e" plus a combining accent, and the accent is then skipped.
        for(int i=0;i<s.length();i++){char c=s.charAt(i);int type=Character.getType(c);if(type==Character.NON_SPACING_MARK||type==Character.COMBINING_SPACING_MARK||c=='\u0640')continue;b.append(c=='\u0649'?'\u064a':c);} return b.toString().trim();
    }
    public int[] search(String query,boolean[] allowed,int sort){
        // sort 1 selects alphabetical order, sort 2 selects newest first, and any other value
        // keeps input order. An empty query yields no tokens and matches every allowed entry.
        if(allowed!=null&&allowed.length!=searchable.length)throw new IllegalArgumentException("Length mismatch");String q=normalize(query);String[]tokens=q.isEmpty()?new String[0]:q.split("\\s+");int[]source=sort==1?alphabetical:sort==2?newest:original;int[]out=new int[searchable.length];int n=0;
        // An interrupt returns an empty array, not partial results.
        for(int index:source){if(Thread.currentThread().isInterrupted())return new int[0];if(allowed!=null&&!allowed[index])continue;boolean ok=true;for(String t:tokens)if(!searchable[index].contains(t)){ok=false;break;}if(ok)out[n++]=index;}
        return java.util.Arrays.copyOf(out,n);
    }
    /**
     * For example, position 58000 with duration 60000 is within 30000 of the end, so 0 is
     * returned; a duration of 0 or less skips the end checks.
     */
    public static int resumePosition(int position,int duration){if(position<5000)return 0;if(duration>0&&(duration-position<30000||position>=duration*.95))return 0;return position;}
}
