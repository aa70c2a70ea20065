/*
 * Copies a set of map entries into a new list and sorts it, leaving the input set untouched. One
 * order puts the largest counts first with the name as tie-breaker; the other sorts by key text
 * ascending. Null keys sort first in both orders.
 */
package com.cyvirel.taiwandenguefever.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Puts RegionStatistics' name-to-count and date-to-count entries in the order their rows show.
 */
public class EntrySorter {

    //病例數多的在前, 同數時依名稱
    public static List<Map.Entry<String, Integer>> sortCountEntries(Set<Map.Entry<String, Integer>> entries) {
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(entries);
        // reversed applies only to the count comparison, so ties still go by name ascending. For
        // example, (A,3),(B,5),(C,3) becomes B, A, C. The counts must not be null.
        sorted.sort(Comparator.comparing((Map.Entry<String, Integer> e) -> e.getValue()).reversed()
                .thenComparing(Map.Entry::getKey, Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return sorted;
    }

    //依日期先後; yyyy/MM 與 yyyy/MM/dd 皆補零, 依文字排序即為日期順序
    public static List<Map.Entry<String, Integer>> sortDateEntries(Set<Map.Entry<String, Integer>> entries) {
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(entries);
        // A yyyy/MM key is a prefix of the yyyy/MM/dd keys of its days, so a month key sorts just
        // before its own days.
        sorted.sort(Map.Entry.comparingByKey(Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return sorted;
    }
}
