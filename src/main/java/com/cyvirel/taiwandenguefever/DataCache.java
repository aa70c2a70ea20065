/*
 * Holds static state for dengue case data that any part of the app can reach: the latest record
 * list, an update date taken from it, case totals, five map caches keyed by level, and references
 * to the download and JSON-parse tasks. tryStartUpdate checks the network and the busy state, then
 * either shows a confirmation dialog or calls startUpdate. startUpdate starts a JsonDownloadTask
 * only when forced, when no last-update preference is stored, or when AppUtil.isExpired reports it
 * older than 12 * 60. While either task reference is non-null, new updates are refused, and
 * setCaseTotal and clearCaches release that busy state. The getters for levels 3, 4 and 5 return
 * null whenever the level 1 map is absent, so level 1 gates them.
 */
package com.cyvirel.taiwandenguefever;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvirel.taiwandenguefever.data.IncidenceTask;
import com.cyvirel.taiwandenguefever.data.model.CaseRecord;
import com.cyvirel.taiwandenguefever.net.JsonDownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataCache {
    public static String updateDate = "";//資料更新日期

    private static List<CaseRecord> records;//最新的紀錄

    public static List<CaseRecord> getRecords() {
        return records;
    }

     public static IncidenceTask jsonProcessTask; //JSON解析工作
    /**
     * Per-level maps supplied from outside through the setters; there is no slot for a level 2.
     */
    private static HashMap<String, Map<String, ?>> typeCache0, typeCache1, typeCache3, typeCache4, typeCache5;

    public static JsonDownloadTask dataUpdateTask;  //檢查資料更新工作
    /**
     * Written by setCaseTotal and reset to 0 by clearCaches for dataType -1, 0 or 1.
     */
    private static int caseTotal = 0;
    /**
     * Reset together with caseTotal, for the same dataType values.
     */
    public static int listTotal = 0;

    public static int dataCount;

    //醫院資料, 地圖畫面關閉時清除
    public static HashMap<String, ArrayList<String>> data;

    /**
     * A dataType of -1 clears every level. A value of 0 or 1 also resets caseTotal and listTotal
     * to 0, while 3, 4 and 5 only drop their own map. Both task references are dropped on every
     * call, so the busy checks in startUpdate and tryStartUpdate pass afterwards.
     */
    public static synchronized void clearCaches(int dataType) {
        // Nulling the references does not cancel the running tasks; it only frees the busy checks.
        dataUpdateTask = null;
        jsonProcessTask = null;

        if (dataType == -1 || dataType == 0) {
            DataCache.caseTotal = 0;
            DataCache.listTotal = 0;
            // Calling clear() before dropping the map also empties it for any caller still holding
            // the reference it got from a getter.
            if (typeCache0 != null) {
                typeCache0.clear();
                typeCache0 = null;
            }
        }
        if (dataType == -1 || dataType == 1) {
            DataCache.caseTotal = 0;
            DataCache.listTotal = 0;
            if (typeCache1 != null) {
                typeCache1.clear();
                typeCache1 = null;
            }
        }
        if (dataType == -1 || dataType == 3) {
            if (typeCache3 != null) {
                typeCache3.clear();
                typeCache3 = null;
            }
        }
        if (dataType == -1 || dataType == 4) {
            if (typeCache4 != null) {
                typeCache4.clear();
                typeCache4 = null;
            }
        }
        if (dataType == -1 || dataType == 5) {
            if (typeCache5 != null) {
                typeCache5.clear();
                typeCache5 = null;
            }
        }
    }

    /**
     * The dialog text gets the stored last-update time appended when one exists. OK calls
     * startUpdate with force true, so the data's age is ignored. The neutral No button sends
     * message 7340049 only when a previous update time exists, so declining on first run leaves
     * the handler with no message.
     */
    private static void showUpdatePrompt(final Activity activity, final Handler hand) {
        String msg = activity.getString(R.string.str_update_message);
        final String lastUpdateTime = AppUtil.getPreference(activity, "TaiwanDengueFever_pref_json_last_updatetime", "");

        if (lastUpdateTime != null && !lastUpdateTime.isEmpty()) {
            msg += activity.getString(R.string.str_update_time) + " " + lastUpdateTime;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(msg);
        b.setPositiveButton(activity.getString(R.string.str_confirm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startUpdate(activity, hand, true);
            }
        });
        b.setNeutralButton(R.string.str_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (lastUpdateTime != null && !lastUpdateTime.isEmpty()) {
                    if (hand != null) {
                        Message m = new Message();
                        m.what = 7340049; //不需更新
                        hand.sendMessage(m);
                    }
                }

                dialog.dismiss();
            }
        });
        b.create().show();
    }

    /**
     * Example: force false and an empty preference make trim().isEmpty() true, so a download
     * starts as long as neither task slot is taken.
     */
    public static synchronized void startUpdate(Activity activity, Handler hand, boolean force) {
        String lastUpdate = AppUtil.getPreference(activity, "TaiwanDengueFever_pref_json_last_updatetime", "");

        if (force || lastUpdate.trim().isEmpty() || AppUtil.isExpired(lastUpdate, 12 * 60)) {
            // If either slot is taken, the request is only logged and the handler gets no message.
            if (dataUpdateTask == null && DataCache.jsonProcessTask == null) {
                dataUpdateTask = new JsonDownloadTask(activity, hand, "https://nidss.cdc.gov.tw/download/Dengue_Daily_last12m.json", false);
                dataUpdateTask.execute();
            } else {
                Log.d("TaiwanDengueFever", "busy! task_do_data_update != null || task_process_json_dengue_data!=null");
            }
        } else {
            // A null handler makes the skip silent.
            if (hand != null) {
                Message m = new Message();
                m.what = 7340049; //不需更新
                hand.sendMessage(m);
            }
        }
    }

    /**
     * Returns true only when the prompt dialog was shown. The direct startUpdate path returns
     * false even when a download started, as do the no-network and busy paths.
     */
    public static synchronized boolean tryStartUpdate(Activity activity, Handler hand, boolean promptEveryTime) {

        boolean hasNet = (AppUtil.isNetworkAvailable(activity));
        if (!hasNet) {
            AppUtil.showToast(activity, activity.getString(R.string.no_internet_connection));
            return false;
        }

        if (dataUpdateTask != null || DataCache.jsonProcessTask != null) {
            // The snackbar is anchored to the rel_all view of the calling activity.
            AppUtil.showSnackbar(activity, "busy! " + activity.getString(R.string.please_wait), activity.findViewById(R.id.rel_all));
            return false;
        } else {
            if (promptEveryTime) {
                showUpdatePrompt(activity, hand);
                return true;
            } else {
                startUpdate(activity, hand, false);
                return false;
            }
        }
    }

    //第一種階層
    public static synchronized void setTypeCache1(HashMap<String, Map<String, ?>> t) {
        DataCache.typeCache1 = t;
    }

    /**
     * The old list is cleared before the new one is stored, so anyone still holding it sees it
     * empty. updateDate comes from the first record's onset date; on null or empty input it keeps
     * its previous value, while records still becomes the given argument.
     */
    public static void setRecords(List<CaseRecord> records) {

        if (DataCache.records != null) {
            DataCache.records.clear();
            DataCache.records = null;
        }

        if (records != null && records.size() >= 1) {
            CaseRecord c = records.get(0);

            if (c.getOnsetDate() != null) {
                DataCache.updateDate = c.getOnsetDate();
            }
        }

        DataCache.records = records;
    }

    public static HashMap<String, Map<String, ?>> getTypeCache1() {

        return typeCache1;
    }

    /**
     * Also frees dataUpdateTask, so a new update can start once jsonProcessTask is null as well.
     */
    public static synchronized void setCaseTotal(int total) {
        caseTotal = total;
        dataUpdateTask = null;
    }

    //第三種階層
    public static synchronized void setTypeCache3(HashMap<String, Map<String, ?>> t) {
        DataCache.typeCache3 = t;
    }

    public static HashMap<String, Map<String, ?>> getTypeCache3() {
        //if there's no typeCache1 means no upper data,can't provide typeCache3
        if (typeCache1 == null) {
            return null;
        }

        return typeCache3;
    }

    //第四種階層
    public static synchronized void setTypeCache4(HashMap<String, Map<String, ?>> t) {
        DataCache.typeCache4 = t;
    }

    public static HashMap<String, Map<String, ?>> getTypeCache4() {
        //if there's no typeCache1 means no upper data,can't provide typeCache4
        if (typeCache1 == null) {
            return null;
        }

        return typeCache4;
    }

    //第五種階層
    public static synchronized void setTypeCache5(HashMap<String, Map<String, ?>> t) {
        DataCache.typeCache5 = t;
    }

    public static HashMap<String, Map<String, ?>> getTypeCache5() {
        //if there's no typeCache1 means no upper data,can't provide typeCache5
        if (typeCache1 == null) {
            return null;
        }

        return typeCache5;
    }

    //階層第零層 縣市鄉鎮病例數摘要
    public static synchronized void setTypeCache0(HashMap<String, Map<String, ?>> t) {
        DataCache.typeCache0 = t;
    }

    /**
     * Level 0 is not gated by level 1, unlike levels 3 to 5.
     */
    public static HashMap<String, Map<String, ?>> getTypeCache0() {
        return typeCache0;
    }


    public static int getCaseTotal() {
        return caseTotal;
    }
}
