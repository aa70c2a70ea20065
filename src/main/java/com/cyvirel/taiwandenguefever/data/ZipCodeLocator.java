/*
 * Loads the zip_u file once into a static map shared by every instance. Coordinates are looked up
 * by county, town and village names joined without separators. The constructor fills the map only
 * while it is still null, and findCoordinates returns two coordinate columns of the matched row.
 */
package com.cyvirel.taiwandenguefever.data;

import android.app.Activity;

import com.cyvirel.taiwandenguefever.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ZipCodeLocator {
    /**
     * Stays null when the file text is empty, so a later constructor tries loading again.
     */
    private static HashMap<String, ArrayList<String>> zipCodeMap;

    public ZipCodeLocator(Activity activity) {
        String fileName;
        String content;
        ArrayList<String> zipCodeList;
        String[] column;
        String strKey;
        String strCountytown;

        if (zipCodeMap != null) return;
        fileName = "zip_u";
        content = AppUtil.readFileText(activity, fileName, true);
        if (content == null || content.trim().isEmpty()) return;
        zipCodeList = new ArrayList<>(Arrays.asList(content.split("\n")));
        zipCodeMap = new HashMap<>();

        // Every line is parsed, the first one included, since no header is skipped.
        for (int i = 0; i < zipCodeList.size(); i++) {
            column = zipCodeList.get(i).split(",");

            ArrayList<String> row = new ArrayList<>(Arrays.asList(column));

            if (column.length <= 0
                    || column[0] == null) {
                continue;
            }

            strKey = column[0];
            strCountytown = "";
            // A line "A,B,C,..." is stored under "AB" and "ABC". "AB" keeps the first such row, so
            // a town lookup returns its first village's row.
            if (column.length >= 3) {
                if (column[1] != null) {
                    // county + town
                    strCountytown = column[0] + column[1];
                    strKey = strCountytown;
                }
                if (column[2] != null) {
                    // county + town + village
                    strKey += column[2];
                }
            }

            if (zipCodeMap.get(strKey) == null) {
                if (!zipCodeMap.containsKey(strCountytown)) {
                    // county + town
                    zipCodeMap.put(strCountytown, row);
                }
                if (!zipCodeMap.containsKey(strKey)) {
                    // county + town + village
                    zipCodeMap.put(strKey, row);
                }
            }
        }
    }

    public String[] findCoordinates(String key) {
        if (key == null || zipCodeMap == null) return null;
        // The matched row must have at least five columns for the reads below.
        ArrayList<String> zipCodeStringList = zipCodeMap.get(key);

        if (zipCodeStringList == null) {
            return null;
        }
        // The result is {latitude, longitude}, taken from columns 4 and 3: zip_u holds the
        // longitude in column 3 and the latitude in column 4.
        String[] dataSet = {zipCodeStringList.get(4), zipCodeStringList.get(3)};

        if (dataSet[0] != null && dataSet[1] != null) {
            return dataSet;
        }
        return null;
    }

    /**
     * A null town or village counts as empty, so ("A", "B", null) looks up "AB", the town-level
     * entry.
     */
    public String[] findCoordinatesByParts(String county, String town, String village) {
        if (county == null) return null;
        return findCoordinates(county + (town == null ? "" : town) + (village == null ? "" : village));
    }
}
