/*
 * Shows the settings screen by inflating the preferences XML into a PreferenceActivity, which
 * saves changes to the same default shared preferences that AppUtil reads.
 */
package com.cyvirel.taiwandenguefever;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 設定畫面, 內容來自 res/xml/preferences.xml.
 */
public class PreferencesFromXml extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
