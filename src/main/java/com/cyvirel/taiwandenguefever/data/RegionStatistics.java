/*
 * getCountyCounts, getTownCounts and getVillageCounts sum cache0 records by county, town or
 * village. They pass the sums to buildCountEntries, which orders them with EntrySorter, builds
 * titles with percentages and attaches location fields. getCountsByDate groups cache1 records by
 * month or by day and formats its own rows. getCountsByLocation reads a per-date count map from
 * cache 3, 4 or 5, depending on which of county and town are given. Every listing writes
 * DataCache.listTotal and some also set the case total, so the last call made decides which
 * listing these totals describe.
 */
package com.cyvirel.taiwandenguefever.data;

import android.content.Context;
import android.util.Log;

import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.R;
import com.cyvirel.taiwandenguefever.util.EntrySorter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the cached case tables in DataCache into list rows keyed 0, 1, 2 and so on in display
 * order. Each row is a map of string fields such as "Title" and "data_value". A method returns
 * null when the cache it reads is missing. Each one also overwrites DataCache.listTotal with the
 * sum of the counts it listed.
 */
public class RegionStatistics {

    /**
     * Used only for resource lookups: the "other" and case labels and the county name array.
     */
    private Context context;
    /**
     * Prints percentages with at most one decimal and no trailing zero, so 6.0 prints as "6" and
     * 2.5 as "2.5".
     */
    private DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");
    /**
     * Pads month and day to two digits so location lookups match yyyy/MM/dd keys; for example 9
     * becomes "09".
     */
    private DecimalFormat twoDigitFormat = new DecimalFormat("00");

    public RegionStatistics(Context context) {
        this.context = context;
    }

    /**
     * Rows follow the order EntrySorter.sortCountEntries returns. Level 0 fills data_county from
     * each key, 1 fills data_town, and 2 fills data_village plus data_lat and data_long from
     * cache0. Any other level gets only Title and data_value. total is the percentage divisor, and
     * a total of zero or less leaves percentages off.
     */
    public HashMap<Integer, HashMap<String, String>> buildCountEntries(
            int level,
            HashMap<String, Integer> countMap,
            String county,
            String town,
            int total) {
        List<Map.Entry<String, Integer>> sortedEntries = EntrySorter.sortCountEntries(countMap.entrySet());
        HashMap<Integer, HashMap<String, String>> entries = new HashMap<>();

        int sortedTotal = 0;
        int entryIndex = 0;
        for (Map.Entry<String, Integer> entry : sortedEntries) {
            String key = entry.getKey();
            // Only the title uses the "other" label. The data_* fields below still take the raw
            // key, so a null key is stored as the text "null".
            if (key == null || key.isEmpty() || key.contains("null")) {
                key = context.getString(R.string.other);
            }

            int count = entry.getValue();
            sortedTotal += count;

            String titleText = key + ": " + count + " " + context.getString(R.string.str_case);
            if (total > 0) {
                // count * 100 is an int product before the float division. For example, 12 of 200
                // gives 6.0 and the title ends with " (6%)". 5 of 200 gives 2.5, which is under
                // the 3% cutoff, so no percentage is shown.
                float percent = (count * 100) / (float)total;
                if (percent >= 3) {
                    titleText += " (" + oneDecimalFormat.format(percent) + "%)";
                }
            }

            HashMap<String, String> item = new HashMap<>();
            item.put("Title", titleText);
            item.put("data_value", "" + count);

            switch (level) {
                case 0:     // counties
                    item.put("data_county", "" + entry.getKey());
                    item.put("data_town", "");
                    item.put("data_village", "");
                    break;
                case 1:     // towns
                    item.put("data_county", county);
                    item.put("data_town", "" + entry.getKey());
                    item.put("data_village", "");
                    break;
                case 2:     // villages
                    item.put("data_county", county);
                    item.put("data_town", town);

                    String s = "" + entry.getKey();
                    item.put("data_village", s);

                    // A missing cache0 makes the whole call return null, even after earlier rows
                    // were built.
                    HashMap<String, Map<String, ?>> cache0 = DataCache.getTypeCache0();
                    if (cache0 == null) {
                        return null;
                    }

                    // cache0 is keyed by county, town and village joined with no separator. A
                    // village key that is empty or holds "null" is looked up under the 其他 village
                    // instead.
                    String addr = county + town;
                    if (s != null && !s.isEmpty() && !s.contains("null")) {
                        addr += s;
                    } else {
                        addr += "其他";
                    }

                    Map<String, ?> data = cache0.get(addr);
                    // Without a cache0 record the row gets empty coordinates; otherwise lati_y and
                    // longi_x are copied as text.
                    if (data == null) {
                        item.put("data_lat", "");
                        item.put("data_long", "");
                    } else {
                        String lat = "" + data.get("lati_y");
                        String lng = "" + data.get("longi_x");
                        item.put("data_lat", lat);
                        item.put("data_long", lng);
                    }
                    break;
            }
            entries.put(entryIndex++, item);
        }

        // Only the county level updates the case total, while every level overwrites
        // listTotal.
        if (level == 0) {
            DataCache.setCaseTotal(sortedTotal);
        }
        DataCache.listTotal = sortedTotal;

        return entries;
    }

    /**
     * dataPeriod selects which cache0 fields are added. 7 uses 7d, 1 adds 7d and 1m, 3 also adds
     * 3m, 6 also adds 6m, and any other value uses 確定病例數. For example, a record with 7d=2, 1m=3
     * and 3m=1 counts 5 for period 1 and 6 for period 3.
     */
    public HashMap<Integer, HashMap<String, String>> getCountyCounts(int dataPeriod) {
        // get cache0
        HashMap<String, Map<String, ?>> cache0 = DataCache.getTypeCache0();
        if (cache0 == null) return null;

        HashMap<String, Integer> countyMap = new HashMap<>();
        String[] countyNames = context.getResources().getStringArray(
                R.array.county_name_define_in_json_dengue);
        // Seeding every configured county with 0 makes counties without cases still appear as
        // zero-count rows.
        for (int i = 0; i < countyNames.length; i++) {
            String name = countyNames[i];
            countyMap.put(name, 0);     // initialize to 0.
        }

        // calculating counts of different period of data
        int total = 0;

        int count;
        Set<Map.Entry<String, Map<String, ?>>> entries = cache0.entrySet();
        for (Map.Entry<String, Map<String, ?>> entry : entries) {
            String key = entry.getKey();
            Map<String, ?> item = entry.getValue();
            if (key == null || item == null || item.isEmpty()) {
                Log.e("TaiwanDengueFever", "bypass! item == null || item.isEmpty().");
                continue;
            }

            switch (dataPeriod) {
                case 7:
                    count = Integer.parseInt("" + item.get("7d"));
                    break;
                case 1:
                    count = Integer.parseInt("" + item.get("7d")) + Integer.parseInt("" + item.get("1m"));
                    break;
                case 3:
                    count = Integer.parseInt("" + item.get("7d"))
                            + Integer.parseInt("" + item.get("1m"))
                            + Integer.parseInt("" + item.get("3m"));
                    break;
                case 6:
                    count = Integer.parseInt("" + item.get("7d"))
                            + Integer.parseInt("" + item.get("1m"))
                            + Integer.parseInt("" + item.get("3m"))
                            + Integer.parseInt("" + item.get("6m"));
                    break;
                default:
                    count = Integer.parseInt("" + item.get("確定病例數"));
                    break;
            }

            // Zero-count records are skipped before any county matching.
            if (count <= 0) continue;

            // checking out which county of this item
            for (int i = 0; i < countyNames.length; i++) {
                String countyName = countyNames[i];
                String ctName = "" + item.get("居住縣市");
                if (ctName != null && !ctName.contains("null") && ctName.equals(countyName)) {
                    int num = countyMap.get(countyName);
                    countyMap.put(countyName, num + count);
                    total += count;
                    break;
                }
            }
        }

        // convert them from HashMap<String, Integer> into HashMap<Integer, HashMap<String, String>>
        return buildCountEntries(0, countyMap, "", "", total);
    }

    /**
     * Groups cache1 counts by date. With year <= 0 every record is included; otherwise a record's
     * key must have that year and its month must equal month. month 1 to 12 keeps day keys
     * (yyyy/MM/dd), and other values merge records into yyyy/MM rows ordered by
     * EntrySorter.sortDateEntries.
     */
    public HashMap<Integer, HashMap<String, String>> getCountsByDate(int year, int month) {
        // get cache1
        HashMap<String, Map<String, ?>> cache1 = DataCache.getTypeCache1();
        if (cache1 == null) {
            Log.e("TaiwanDengueFever", "d==null");
            return null;
        }

        // re-build count map
        HashMap<String, Integer> dateMap = new HashMap<>();

        // date format: yyyy/MM/dd
        int total = 0;
        Set<Map.Entry<String, Map<String, ?>>> entries = cache1.entrySet();
        for (Map.Entry<String, Map<String, ?>> entry : entries) {
            if (entry == null) {
                Log.e("TaiwanDengueFever", "bypass! entry == null");
                continue;
            }

            String key = entry.getKey();
            if (key == null) {
                Log.e("TaiwanDengueFever", "bypass! KEY == null");
                continue;
            }

            Map<String, ?> item = entry.getValue();
            if (item == null) {
                Log.e("TaiwanDengueFever", "bypass! item == null");
                continue;
            }

            int count = Integer.parseInt("" + item.get("確定病例數"));
            if (count <= 0) continue;

            if (key.isEmpty() || key.contains("null")) {
                Log.e("TaiwanDengueFever", "error! wrong key(date)=" + key);
                continue;
            }

            boolean found = false;
            // d1 is the last '/' and tmpd2 the first. Equal positions mean the key has at most one
            // '/' and cannot give a year and month, so the record is logged as not found.
            int d1 = key.lastIndexOf('/');

            int tmpd2 = key.indexOf('/');
            if (d1 != tmpd2) {
                // For "2015/09/03" this gives yStr "2015" and mStr "09".
                String yStr = key.substring(0, tmpd2);
                String mStr = key.substring(tmpd2 + 1, d1);

                int y = Integer.parseInt(yStr);
                int m = Integer.parseInt(mStr);

                if (year > 0 && !(year == y && month >= 0 && month <= 12 && month == m)) {
                    continue; // bypass
                }

                // init date string (show with year)
                // eg. yyyy/mm/dd
                String dateStr = key.substring(0, d1);
                // Without a month from 1 to 12, "2015/09/03" is stored under "2015/09" so the
                // month's days merge. With month 9 the key stays "2015/09/03".
                if (month >= 1 && month <= 12) {
                    dateStr += key.substring(d1);
                }

                // calculate date count
                Integer num;
                // The first record for a date starts its sum, and later records add to it.
                if (dateMap.get(dateStr) == null) {
                    num = count;
                } else {
                    int i = dateMap.get(dateStr);
                    if (i > 0) {
                        num = i + count;
                    } else {
                        continue;   // maybe data error
                    }
                }

                dateMap.put(dateStr, num);
                total += count;
                found = true;
            }

            if (!found) {
                Log.e("TaiwanDengueFever", "error! wrong date=" + key + ", last == first.");
            }
        }

        // sorting date map
        List<Map.Entry<String, Integer>> sortedEntries = EntrySorter.sortDateEntries(dateMap.entrySet());
        HashMap<Integer, HashMap<String, String>> dateEntries = new HashMap<>();

        int sortedTotal = 0;
        int entryIndex = 0;
        for (Map.Entry<String, Integer> mapEntry : sortedEntries) {
            String dateStr = mapEntry.getKey();
            if (dateStr == null || dateStr.isEmpty() || dateStr.contains("null")) {
                dateStr = context.getString(R.string.other);
            }

            int count = mapEntry.getValue();
            sortedTotal += count;

            String titleText = dateStr + ": " + count + " " + context.getString(R.string.str_case);
            if (total > 0) {
                // Rows here show a percentage from 1% up, a lower cutoff than the 3% in
                // buildCountEntries. For example, 3 of 200 cases gives 1.5 and " (1.5%)".
                float percent = (float)(count * 100) / total;
                if (percent >= 1) {
                    titleText += " (" + oneDecimalFormat.format(percent) + "%)";
                }
            }
            String val_year, val_month, val_date;
            // A yyyy/MM row has a single '/', so d1 equals d2, while a yyyy/MM/dd row has two.
            int d1 = dateStr.indexOf('/');
            int d2 = dateStr.lastIndexOf('/');

            // get year
            val_year = dateStr.substring(0, d1);

            // get month
            if (d2 < 0 || d1 == d2) {
                val_month = dateStr.substring(d1 + 1);
            } else {
                val_month = dateStr.substring(d1 + 1, d2);
            }

            // Months outside 1 to 12 are blanked rather than rejected, so the row is still listed.
            if (val_month != null && !val_month.isEmpty() && !val_month.contains("null")) {
                int m = Integer.parseInt(val_month);
                if (m < 1 || m > 12) {
                    val_month = "";
                }
            }

            // with a month selected, entries without a day part are skipped
            if (month > 0 && (d2 < 0 || d1 == d2)) {
                continue;
            }

            // get date: a month row (yyyy/MM) has no day part
            val_date = (d2 < 0 || d1 == d2) ? "" : dateStr.substring(d2 + 1);
            // Days outside 1 to 31 are blanked the same way; "2015/09/03" gives date_day "03".
            if (val_date != null && !val_date.isEmpty() && !val_date.contains("null")) {
                int d = Integer.parseInt(val_date);
                if (d < 1 || d > 31) {
                    val_date = "";
                }
            }

            HashMap<String, String> item = new HashMap<>();
            item.put("Title", titleText);
            item.put("data_value", "" + count);
            item.put("date_year", val_year);
            item.put("date_month", val_month);
            item.put("date_day", val_date);

            dateEntries.put(entryIndex++, item);
        }

        // return date-map
        DataCache.listTotal = sortedTotal;
        // The case total is updated only for a whole-year listing.
        if (month <= 0) {
            DataCache.setCaseTotal(sortedTotal);
        }

        return dateEntries;
    }

    /**
     * Lists one day's counts from a per-date cache chosen by the filters given. No county uses
     * cache3 with a row per county, and a county alone uses cache4 with a row per town. A county
     * and a town use cache5 with a row per village. Each cache maps a yyyy/MM/dd key to a
     * name-to-count map, with names at levels 4 and 5 hyphen-joined as county-town or
     * county-town-village. Returns null when the cache or the date is missing.
     */
    public HashMap<Integer, HashMap<String, String>> getCountsByLocation(int year, int month, int day,
                                                                        final String county,
                                                                        final String town) {
        // get cache
        String county_ = county;
        String town_ = town;
        int level = 3;
        if (county == null || county.equals("") || county.isEmpty()) {
            county_ = "";
            town_ = "";
        } else {
            level = 4;
            if (town == null || town.equals("") || town.isEmpty()) {
                town_ = "";
            } else {
                level = 5;
            }
        }

        HashMap<String, Map<String, ?>> c;
        switch (level) {
            case 3:     // only search for day, to show the data by county
                c = DataCache.getTypeCache3();
                break;
            case 4:     // search for day + county then show the data by town
                c = DataCache.getTypeCache4();
                break;
            case 5:     // search for day + county + town then show the data by village
                c = DataCache.getTypeCache5();
                break;
            default:
                Log.e("TaiwanDengueFever", "error! level.");
                return null;
        }
        if (c == null || c.size() <= 0) {
            return null;
        }

        // Year 2015, month 9 and day 3 give "2015/09/03".
        String tmpDateStr = year + "/"
                        + twoDigitFormat.format(month) + "/"
                        + twoDigitFormat.format(day);


        // Values of the chosen cache must be name-to-count maps; this unchecked cast does not
        // verify the key and value types.
        HashMap<String, Integer> sub = (HashMap<String, Integer>) c.get(tmpDateStr);
        if (sub == null) {
            Log.e("TaiwanDengueFever", "no this data in " + tmpDateStr);
            return null;
        }

        List<Map.Entry<String, Integer>> sortedEntries = EntrySorter.sortCountEntries(sub.entrySet());
        HashMap<Integer, HashMap<String, String>> entries = new HashMap<>();

        int total = 0;
        int entryIndex = 0;
        String tmpCounty = county_;
        String tmpTown = town_;
        String tmpVillage = "";
        for (Map.Entry<String, Integer> entry : sortedEntries) {
            if (entry == null) {
                Log.e("TaiwanDengueFever", "bypass! entry == null");
                continue;
            }

            String key = entry.getKey();
            if (key == null) {
                Log.e("TaiwanDengueFever", "bypass! KEY == null");
                continue;
            }

            if (level >= 4) {
                // The county filter uses contains; the town must equal the key's town part, so
                // 南區 does not take in 安南區's villages.
                if (!key.contains(county)) {
                    Log.d("TaiwanDengueFever", "bypass " + key);
                    continue;
                }
                if (level >= 5) {
                    // The split limit of 3 leaves any further hyphens inside the village part.
                    if (!key.split("-", 3)[1].equals(town)) {
                        Log.d("TaiwanDengueFever", "bypass " + key);
                        continue;
                    }
                }
            }

            int termCount = entry.getValue();
            total += termCount;

            String termKey = entry.getKey();

            // At level 3 the key is the county itself; at levels 4 and 5 data_county stays the
            // county argument.
            if (level == 3) {
                // fill county
                tmpCounty = termKey;
            }
            if (level >= 4) {
                // fill county and town
                termKey = termKey.substring(termKey.indexOf("-") + 1);
                if (level >= 5) {
                    // fill town and village
                    tmpTown = termKey.substring(0, termKey.indexOf("-"));
                    termKey = termKey.substring(termKey.indexOf("-") + 1);
                    tmpVillage = termKey;
                } else {
                    tmpTown = termKey;
                }
            }

            // Unlike the other listings, these titles carry no case label and no percentage.
            String titleText = termKey + ": " + termCount;

            HashMap<String, String> item = new HashMap<>();
            item.put("Title", titleText);
            item.put("data_value", "" + termCount);
            item.put("date_year", "" + year);
            item.put("date_month", "" + month);
            item.put("date_day", "" + day);
            item.put("data_county", tmpCounty);
            item.put("data_town", tmpTown);
            item.put("data_village", tmpVillage);

            entries.put(entryIndex++, item);
        }

        DataCache.listTotal = total;
        // The case total changes only when month is 0 or below; a lookup with a real month sets
        // listTotal alone.
        if (month <= 0) {
            DataCache.setCaseTotal(total);
        }

        return entries;
    }

    /**
     * Sums cache0 confirmed counts per town for records whose 居住縣市 contains countyName, so a
     * partial name also matches. A record without a usable 居住鄉鎮 is grouped under an empty town
     * name, which buildCountEntries titles with the "other" label.
     */
    public HashMap<Integer, HashMap<String, String>> getTownCounts(String countyName) {
        // check input
        if (countyName == null || countyName.isEmpty()) return null;

        // get cache0
        HashMap<String, Map<String, ?>> cache0 = DataCache.getTypeCache0();
        if (cache0 == null) return null;

        String townStr;
        HashMap<String, Integer> townMap = new HashMap<>();

        int total = 0;
        int count = 0;
        Set<Map.Entry<String, Map<String, ?>>> entries = cache0.entrySet();
        for (Map.Entry<String, Map<String, ?>> entry : entries) {
            String key = entry.getKey();
            Map<String, ?> item = entry.getValue();
            if (key == null || item == null || item.isEmpty()) {
                Log.e("TaiwanDengueFever", "bypass! item == null || item.isEmpty().");
                continue;
            }

            count = Integer.parseInt("" + item.get("確定病例數"));
            if (count <= 0) continue;

            // checking out which county of this item
            String ctName = "" + item.get("居住縣市");
            if (ctName == null || ctName.contains("null")) continue;

            if (!ctName.contains(countyName)) continue;

            // find town name str, if null then reset by the county name
            townStr = "";
            if (item.containsKey("居住鄉鎮") && !("" + item.get("居住鄉鎮")).contains("null")) {
                townStr = "" + item.get("居住鄉鎮");
            }
            if (townStr == null || townStr.contains("null")) {
                townStr = countyName;
            }

            // re-mapping every item int town-map
            if (townMap.get(townStr) == null) {
                townMap.put(townStr, count);
            } else {
                int num = townMap.get(townStr);
                if (num > 0) {
                    townMap.put(townStr, num + count);
                }
            }
            // A total of 0 is passed on as -1; either way buildCountEntries prints no percentages.
            total += count;
        }

        // convert them from HashMap<String, Integer> into HashMap<Integer, HashMap<String, String>>
        // put in to sub-county-entries
        return buildCountEntries(1, townMap, countyName, "", (total > 0) ? total : -1);
    }

    /**
     * Sums cases per village within one county and town. Both names must be non-empty; the county
     * matches with contains, the town exactly.
     */
    public HashMap<Integer, HashMap<String, String>> getVillageCounts(String countyName, String townName) {
        // check input
        if (countyName == null
                || countyName.isEmpty()
                || townName == null
                || townName.isEmpty()) {
            return null;
        }

        // get cache0
        HashMap<String, Map<String, ?>> cache0 = DataCache.getTypeCache0();
        if (cache0 == null) return null;

        String villageStr;
        HashMap<String, Integer> villageMap = new HashMap<>();

        int total = 0, count;
        Set<Map.Entry<String, Map<String, ?>>> entries = cache0.entrySet();
        for (Map.Entry<String, Map<String, ?>> entry : entries) {
            String key = entry.getKey();
            Map<String, ?> item = entry.getValue();
            if (key == null || item == null || item.isEmpty()) {
                Log.e("TaiwanDengueFever", "bypass! item == null || item.isEmpty().");
                continue;
            }

            count = Integer.parseInt("" + item.get("確定病例數"));
            if (count <= 0) continue;

            // checking out which county of this item
            String ctName = "" + item.get("居住縣市");
            if (ctName == null || ctName.contains("null")) continue;

            // check out is it wanted?
            if (!ctName.contains(countyName)) continue;

            // re-check if it's a wanted
            ctName = "" + item.get("居住鄉鎮");
            if (ctName == null || ctName.contains("null")) continue;

            if (!ctName.equals(townName)) continue;

            // find village name str, if null then reset by "其他"
            villageStr = "其他";
            // Empty, missing or "null" village values are grouped under 其他, the same name
            // buildCountEntries uses when it looks up coordinates for such a row.
            if (item.containsKey("居住村里") && !("" + item.get("居住村里")).isEmpty()
                    && !("" + item.get("居住村里")).contains("null")) {
                villageStr = "" + item.get("居住村里");
            }
            if (villageStr == null || villageStr.contains("null")) {
                villageStr = townName;
            }

            // re-mapping every item int village-map
            if (villageMap.get(villageStr) == null) {
                villageMap.put(villageStr, count);
            } else {
                int num = villageMap.get(villageStr);
                if (num > 0) {
                    villageMap.put(villageStr, num + count);
                }
            }
            total += count;
        }

        // total is passed unchanged, so a zero total gives titles without percentages.
        return buildCountEntries(2, villageMap, countyName, townName, total);
    }
}
