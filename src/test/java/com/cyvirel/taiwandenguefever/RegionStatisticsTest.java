/*
 * Checks the rows RegionStatistics builds from DataCache's caches. Each test fills a cache with
 * maps that use the data's own field names, builds the rows and reads each row's Title and data_
 * fields by position, with index 0 as the first row shown. It also checks the totals the class
 * leaves in DataCache.
 */
package com.cyvirel.taiwandenguefever;

import static org.junit.Assert.assertEquals;

import com.cyvirel.taiwandenguefever.data.RegionStatistics;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The rows RegionStatistics makes of the caches, for the chart and the lists. */
public class RegionStatisticsTest extends AppTestCase {

    /**
     * Builds one cache entry from alternating keys and values. An odd number of arguments throws
     * at the last index, and a key that is not a String fails the cast.
     */
    private static HashMap<String, Object> item(Object... keysAndValues) {
        HashMap<String, Object> item = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            item.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return item;
    }

    @Test
    public void rowsAreLargestFirstWithAPercentFromThreePercentOn() {
        HashMap<String, Integer> counts = new HashMap<>();
        counts.put("乙", 6);
        counts.put("丙", 5);
        counts.put("甲", 189);
        // The total is 200. 甲 has 189, which is 94.5%; 乙 has 6, exactly 3%, and keeps its percent;
        // 丙 has 5, which is 2.5% and gets none. Rows come largest first.
        HashMap<Integer, HashMap<String, String>> rows = new RegionStatistics(app).buildCountEntries(0, counts, "", "", 200);

        assertEquals("甲: 189 例 (94.5%)", rows.get(0).get("Title"));
        assertEquals("乙: 6 例 (3%)", rows.get(1).get("Title"));
        assertEquals("丙: 5 例", rows.get(2).get("Title"));
        assertEquals("乙", rows.get(1).get("data_county"));
        assertEquals(200, DataCache.getCaseTotal());
        // With a first argument of 1, the county 台南市 and a total of -1, the same count is titled
        // with no percent.
        assertEquals("甲: 189 例", new RegionStatistics(app).buildCountEntries(1, counts, "台南市", "", -1).get(0).get("Title"));
    }

    @Test
    public void monthsGroupAcrossTheYearAndAMonthListsItsDays() {
        HashMap<String, Map<String, ?>> byDate = new HashMap<>();
        byDate.put("2025/12/30", item("確定病例數", 1));
        byDate.put("2025/12/31", item("確定病例數", "2"));
        byDate.put("2026/01/02", item("確定病例數", 1));
        DataCache.setTypeCache1(byDate);
        RegionStatistics statistics = new RegionStatistics(app);

        // With -1 and 0 the rows are months. 2025/12 sums 1 + "2" = 3 of 4 cases, which is 75%.
        // 2026/01 follows, with its year and month in separate fields and an empty day.
        HashMap<Integer, HashMap<String, String>> months = statistics.getCountsByDate(-1, 0);
        assertEquals("2025/12: 3 例 (75%)", months.get(0).get("Title"));
        assertEquals(Arrays.asList("2026", "01", ""), Arrays.asList(months.get(1).get("date_year"), months.get(1).get("date_month"),
                months.get(1).get("date_day")));
        assertEquals(4, DataCache.getCaseTotal());

        // A year and a month list that month's days in date order, so 12/30 with 1 comes before
        // 12/31 with 2. That 2 is 66.7% of the month's 3, and listTotal holds the 3.
        HashMap<Integer, HashMap<String, String>> days = statistics.getCountsByDate(2025, 12);
        assertEquals(2, days.size());
        assertEquals("2025/12/31: 2 例 (66.7%)", days.get(1).get("Title"));
        assertEquals("31", days.get(1).get("date_day"));
        assertEquals(3, DataCache.listTotal);
    }

    @Test
    public void unnamedVillagesAreListedAsOtherWithTheirCoordinates() {
        HashMap<String, Map<String, ?>> byAddress = new HashMap<>();
        byAddress.put("台南市中西區其他", item("居住縣市", "台南市", "居住鄉鎮", "中西區", "居住村里", "其他",
                "確定病例數", "1", "7d", 1, "lati_y", "22.9920", "longi_x", "120.1970"));
        byAddress.put("台南市中西區赤嵌里", item("居住縣市", "台南市", "居住鄉鎮", "中西區", "居住村里", "赤嵌里",
                "確定病例數", "3", "7d", 0));
        DataCache.setTypeCache0(byAddress);
        RegionStatistics statistics = new RegionStatistics(app);

        HashMap<Integer, HashMap<String, String>> villages = statistics.getVillageCounts("台南市", "中西區");
        // 赤嵌里 with 3 comes first. 其他 with 1 of 4 comes second and carries its lati_y as data_lat,
        // while a village with no coordinates gets the text "null".
        assertEquals("其他: 1 例 (25%)", villages.get(1).get("Title"));
        assertEquals("22.9920", villages.get(1).get("data_lat"));
        assertEquals("null", villages.get(0).get("data_lat"));
        // With 7, the county sums the 7d values, 1 + 0, not the 4 confirmed cases.
        assertEquals("台南市: 1 例 (100%)", statistics.getCountyCounts(7).get(0).get("Title"));
    }

    @Test
    public void aTownOfADayListsItsVillages() {
        HashMap<String, Map<String, ?>> perVillage = new HashMap<>();
        perVillage.put("2026/08/03", item("台南市-東區-大學里", 2, "台南市-北區-大港里", 1, "高雄市-前鎮區-草衙里", 1));
        DataCache.setTypeCache1(new HashMap<>());
        DataCache.setTypeCache5(perVillage);

        // Only that day's 台南市-東區 entries count, so the 北區 and 高雄市 villages drop out. Titles here
        // carry neither 例 nor a percent.
        HashMap<Integer, HashMap<String, String>> rows = new RegionStatistics(app).getCountsByLocation(2026, 8, 3, "台南市", "東區");
        assertEquals(1, rows.size());
        assertEquals("大學里: 2", rows.get(0).get("Title"));
        assertEquals(Arrays.asList("台南市", "東區", "大學里"),
                Arrays.asList(rows.get(0).get("data_county"), rows.get(0).get("data_town"), rows.get(0).get("data_village")));
        assertEquals(2, DataCache.listTotal);
    }

    @Test
    public void aTownListsOnlyItsOwnVillagesNotThoseOfATownEndingInItsName() {
        HashMap<String, Map<String, ?>> byAddress = new HashMap<>();
        byAddress.put("台南市南區鹽埕里", item("居住縣市", "台南市", "居住鄉鎮", "南區", "居住村里", "鹽埕里", "確定病例數", "1"));
        byAddress.put("台南市安南區安慶里", item("居住縣市", "台南市", "居住鄉鎮", "安南區", "居住村里", "安慶里", "確定病例數", "1"));
        DataCache.setTypeCache0(byAddress);
        HashMap<String, Map<String, ?>> perVillage = new HashMap<>();
        perVillage.put("2026/08/03", item("台南市-南區-鹽埕里", 1, "台南市-安南區-安慶里", 1));
        DataCache.setTypeCache1(new HashMap<>());
        DataCache.setTypeCache5(perVillage);
        RegionStatistics statistics = new RegionStatistics(app);

        // The key 台南市安南區安慶里 and the key 台南市-安南區-安慶里 both contain 南區, so only a match on the whole
        // town name keeps 安慶里 out.
        HashMap<Integer, HashMap<String, String>> villages = statistics.getVillageCounts("台南市", "南區");
        assertEquals(1, villages.size());
        assertEquals("鹽埕里: 1 例 (100%)", villages.get(0).get("Title"));
        HashMap<Integer, HashMap<String, String>> ofADay = statistics.getCountsByLocation(2026, 8, 3, "台南市", "南區");
        assertEquals(1, ofADay.size());
        assertEquals("鹽埕里: 1", ofADay.get(0).get("Title"));
        assertEquals("安慶里: 1 例 (100%)", statistics.getVillageCounts("台南市", "安南區").get(0).get("Title"));
    }
}
