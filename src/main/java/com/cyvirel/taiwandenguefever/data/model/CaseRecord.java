/*
 * Holds one case row. Gson fills the public String fields from JSON keys, which are the Chinese
 * labels given in the SerializedName annotations. Every value stays text, counts and coordinates
 * included, and nothing here parses or checks it. The getters return fields as stored, and format
 * joins all of them into a multi-line text built from the same labels.
 */
package com.cyvirel.taiwandenguefever.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * There is no explicit constructor, so Gson creates instances through the implicit no-argument
 * one, which runs the field initializers, and then sets fields by key.
 */
public class CaseRecord {
    @SerializedName("發病日")
    public String onsetDate = "";
    @SerializedName("個案研判日")
    public String confirmDate;
    @SerializedName("通報日")
    public String reportDate;
    @SerializedName("性別")
    public String gender;
    @SerializedName("年齡層")
    public String ageGroup;
    @SerializedName("居住縣市")
    public String residenceCounty;
    @SerializedName("居住鄉鎮")
    public String residenceTown;
    @SerializedName("居住村里")
    public String residenceVillage;
    @SerializedName("最小統計區")
    public String minStatArea;
    @SerializedName("最小統計區中心點X")
    public String minAreaCenterX;
    @SerializedName("最小統計區中心點Y")
    public String minAreaCenterY;
    @SerializedName("一級統計區")
    public String level1Area;
    @SerializedName("二級統計區")
    public String level2Area;
    @SerializedName("感染縣市")
    public String infectionCounty;
    @SerializedName("感染鄉鎮")
    public String infectionTown;
    @SerializedName("感染村里")
    public String infectionVillage;
    @SerializedName("是否境外移入")
    public String imported;
    @SerializedName("感染國家")
    public String infectionCountry;
    @SerializedName("確定病例數")
    public String confirmedCount;
    @SerializedName("居住村里代碼")
    public String residenceVillageCode;
    @SerializedName("感染村里代碼")
    public String infectionVillageCode;
    @SerializedName("血清型")
    public String serotype;
    @SerializedName("內政部居住縣市代碼")
    public String moiResidenceCountyCode;
    @SerializedName("內政部居住鄉鎮代碼")
    public String moiResidenceTownCode;
    @SerializedName("內政部感染縣市代碼")
    public String moiInfectionCountyCode;
    @SerializedName("內政部感染鄉鎮代碼")
    public String moiInfectionTownCode;

    public String getAgeGroup() {
        return ageGroup;
    }

    public String getSerotype() {
        return serotype;
    }

    public String getConfirmedCount() {
        return confirmedCount;
    }

    public String getInfectionCountry() {
        return infectionCountry;
    }

    public String getInfectionCounty() {
        return infectionCounty;
    }

    public String getResidenceCounty() {
        return residenceCounty;
    }

    public String getConfirmDate() {
        return confirmDate;
    }

    public String getOnsetDate() {
        return onsetDate;
    }

    public String getReportDate() {
        return reportDate;
    }

    /**
     * Builds one line per field, in declaration order, as label, colon, space, value and newline.
     * String concatenation turns a null field into the word null, while the default onset date
     * prints nothing after its label. For example, an age group of X gives the line 年齡層: X
     * followed by a newline.
     */
    public String format() {
        String result = "";
        // Each label repeats its SerializedName key word for word, so renaming a key means
        // changing the label here as well for the text to match.
        result += "發病日" + ": ";
        result += getOnsetDate() + "\n";
        result += "個案研判日" + ": ";
        result += getConfirmDate() + "\n";
        result += "通報日" + ": ";
        result += getReportDate() + "\n";
        result += "性別" + ": ";
        result += getGender() + "\n";
        result += "年齡層" + ": ";
        result += getAgeGroup() + "\n";
        result += "居住縣市" + ": ";
        result += getResidenceCounty() + "\n";
        result += "居住鄉鎮" + ": ";
        result += getResidenceTown() + "\n";
        result += "居住村里" + ": ";
        result += getResidenceVillage() + "\n";
        result += "最小統計區" + ": ";
        result += getMinStatArea() + "\n";
        result += "最小統計區中心點X" + ": ";
        result += getMinAreaCenterX() + "\n";
        result += "最小統計區中心點Y" + ": ";
        result += getMinAreaCenterY() + "\n";
        result += "一級統計區" + ": ";
        result += getLevel1Area() + "\n";
        result += "二級統計區" + ": ";
        result += getLevel2Area() + "\n";
        result += "感染縣市" + ": ";
        result += getInfectionCounty() + "\n";
        result += "感染鄉鎮" + ": ";
        result += getInfectionTown() + "\n";
        result += "感染村里" + ": ";
        result += getInfectionVillage() + "\n";
        result += "是否境外移入" + ": ";
        result += getImported() + "\n";
        result += "感染國家" + ": ";
        result += getInfectionCountry() + "\n";
        result += "確定病例數" + ": ";
        result += getConfirmedCount() + "\n";
        result += "居住村里代碼" + ": ";
        result += getResidenceVillageCode() + "\n";
        result += "感染村里代碼" + ": ";
        result += getInfectionVillageCode() + "\n";
        result += "血清型" + ": ";
        result += getSerotype() + "\n";
        result += "內政部居住縣市代碼" + ": ";
        result += getMoiResidenceCountyCode() + "\n";
        result += "內政部居住鄉鎮代碼" + ": ";
        result += getMoiResidenceTownCode() + "\n";
        result += "內政部感染縣市代碼" + ": ";
        result += getMoiInfectionCountyCode() + "\n";
        result += "內政部感染鄉鎮代碼" + ": ";
        result += getMoiInfectionTownCode() + "\n";
        // The result is never null and always ends with the newline after the last code line.
        return result;
    }

    /**
     * These getters, like those above, return the stored reference unchanged, null included.
     * format calls them rather than reading the fields directly.
     */
    public String getMoiResidenceCountyCode() {
        return moiResidenceCountyCode;
    }

    public String getMoiInfectionCountyCode() {
        return moiInfectionCountyCode;
    }

    public String getMoiInfectionTownCode() {
        return moiInfectionTownCode;
    }

    public String getMoiResidenceTownCode() {
        return moiResidenceTownCode;
    }

    public String getInfectionVillageCode() {
        return infectionVillageCode;
    }

    public String getImported() {
        return imported;
    }

    public String getGender() {
        return gender;
    }

    public String getMinStatArea() {
        return minStatArea;
    }

    public String getLevel1Area() {
        return level1Area;
    }

    public String getLevel2Area() {
        return level2Area;
    }

    public String getMinAreaCenterX() {
        return minAreaCenterX;
    }

    public String getMinAreaCenterY() {
        return minAreaCenterY;
    }

    public String getResidenceTown() {
        return residenceTown;
    }

    public String getInfectionTown() {
        return infectionTown;
    }

    public String getResidenceVillage() {
        return residenceVillage;
    }

    public String getResidenceVillageCode() {
        return residenceVillageCode;
    }

    public String getInfectionVillage() {
        return infectionVillage;
    }
}
