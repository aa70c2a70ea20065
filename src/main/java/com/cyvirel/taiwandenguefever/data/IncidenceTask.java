package com.cyvirel.taiwandenguefever.data;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvirel.taiwandenguefever.AppUtil;
import com.cyvirel.taiwandenguefever.DataCache;
import com.cyvirel.taiwandenguefever.data.model.CaseRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the saved case JSON, builds per-address and per-date aggregates, and reports progress and
 * results to the handler. Message codes are used as they stand.
 */
public class IncidenceTask extends AsyncTask<Void, Void, Boolean> {
    private HashMap<String, Map<String, Object>> byDate;
    private HashMap<String, Object> townCounts;
    private HashMap<String, Object> villageCounts;
    private HashMap<String, Object> neighborhoodCounts;
    private HashMap<String, Map<String, Object>> byAddress;
    private Activity activity;
    private Handler handler;
    private String json;

    private int addressCaseTotal = 0;
    private int dateCaseTotal = 0;

    public IncidenceTask(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        reset();
    }

    /**
     * Called from the constructor, so every task starts with empty maps and zero totals. It also
     * clears DataCache before new records are stored.
     */
    private void reset() {
        DataCache.clearCaches(-1);
        byAddress = new HashMap();
        byDate = new HashMap();
        townCounts = new HashMap();
        villageCounts = new HashMap();
        neighborhoodCounts = new HashMap();
        dateCaseTotal = 0;
        addressCaseTotal = 0;
    }

    /**
     * The first parameter is only null-checked. Counts go into townCounts, villageCounts and
     * neighborhoodCounts, each keyed by date and then by an address key. A missing date or city,
     * or n_cases <= 0, is logged and dropped.
     */
    private void addCount(HashMap<String, Object> byDate, String date_incidence, int n_cases, String city_str, String township_str, String village_str) {
        Integer i1;
        if (byDate == null || date_incidence == null || date_incidence.isEmpty() || date_incidence.contains("null") || city_str == null || city_str.isEmpty() || city_str.contains("null") || n_cases <= 0) {
            Log.e("TaiwanDengueFever", "error: date_incidence=" + date_incidence + ", str_address=" + city_str + township_str + village_str);
            return;
        }
        // For city "A", township "B" and village "C" on one date, n_cases is added under "A",
        // "A-B" and "A-B-C". A stored negative count is treated as 0 before adding.
        if (!this.townCounts.containsKey(date_incidence)) {
            HashMap<String, Object> m1 = new HashMap<>();
            m1.put(city_str, n_cases);
            this.townCounts.put(date_incidence, m1);
        } else {
            HashMap<String, Object> m2 = (HashMap) this.townCounts.get(date_incidence);
            if (!m2.containsKey(city_str)) {
                i1 = n_cases;
            } else {
                int c0 = ((Integer) m2.get(city_str)).intValue();
                if (c0 < 0) {
                    c0 = 0;
                }
                i1 = c0 + n_cases;
            }
            m2.put(city_str, i1);
        }
        String village_str3 = city_str + "-" + township_str;
        if (!this.villageCounts.containsKey(date_incidence)) {
            HashMap<String, Object> m3 = new HashMap<>();
            m3.put(village_str3, n_cases);
            this.villageCounts.put(date_incidence, m3);
        } else {
            HashMap<String, Object> m4 = (HashMap) this.villageCounts.get(date_incidence);
            if (!m4.containsKey(village_str3)) {
                i1 = n_cases;
            } else {
                int c1 = ((Integer) m4.get(village_str3)).intValue();
                if (c1 < 0) {
                    c1 = 0;
                }
                i1 = c1 + n_cases;
            }
            m4.put(village_str3, i1);
        }
        String village_str4 = city_str + "-" + township_str + "-" + village_str;
        if (!this.neighborhoodCounts.containsKey(date_incidence)) {
            HashMap<String, Object> m5 = new HashMap<>();
            m5.put(village_str4, n_cases);
            this.neighborhoodCounts.put(date_incidence, m5);
            // A freshly created date map already holds this count, so the update below must be
            // skipped.
            return;
        }
        HashMap<String, Object> m6 = (HashMap) this.neighborhoodCounts.get(date_incidence);
        if (!m6.containsKey(village_str4)) {
            i1 = n_cases;
        } else {
            int c2 = ((Integer) m6.get(village_str4)).intValue();
            int i = c2 < 0 ? 0 : c2;
            Integer i12 = n_cases;
            i1 = i + i12;
        }
        m6.put(village_str4, i1);
    }

    /**
     * Sums cases per incidence date into byDate and, through addCount, per address level. Returns
     * true only when byDate ends with at least one entry.
     */
    private boolean aggregateByDate(List<CaseRecord> recs) {
        if (recs == null) {
            return false;
        }
        for (int i = 0; i < recs.size(); i++) {
            CaseRecord rec = recs.get(i);
            String date_incidence = rec.getOnsetDate();
            if (date_incidence == null || date_incidence.isEmpty() || date_incidence.contains("null")) {
                Log.e("TaiwanDengueFever", "bypass bue to date_infection==null");
            } else if (rec.getConfirmedCount() != null && !rec.getConfirmedCount().isEmpty() && !rec.getConfirmedCount().contains("null")) {
                // A count that is not an integer throws NumberFormatException out of this loop.
                int n_cases = Integer.parseInt(rec.getConfirmedCount() + "");
                if (n_cases > 0) {
                    this.dateCaseTotal += n_cases;
                    // Posts the running total after each positive record as a progress update.
                    if (this.dateCaseTotal > 0 && this.handler != null) {
                        Message m1 = new Message();
                        m1.arg1 = this.dateCaseTotal;
                        m1.what = 7340545;
                        this.handler.sendMessage(m1);
                    }
                    // Appending "" turns a null city into "null", which addCount then rejects.
                    String city_str = rec.getResidenceCounty() + "";
                    String township_str = rec.getResidenceTown();
                    String village_str = "";
                    // The village stays empty when the township is missing. A null village becomes
                    // "null" after the append and is replaced by "其他".
                    if (township_str != null && !township_str.isEmpty() && !township_str.contains("null")) {
                        String village_str2 = rec.getResidenceVillage() + "";
                        if (village_str2 == null || village_str2.isEmpty() || village_str2.contains("null")) {
                            village_str = "其他";
                        } else {
                            village_str = village_str2;
                        }
                    }
                    // The first record for a date stores 確定病例數 as an Integer and sets 男/女 to 1/0,
                    // 0/1 or 0/0. Later records store the sum as a String, so readers must parse
                    // it through toString.
                    if (!this.byDate.containsKey(date_incidence)) {
                        HashMap<String, Object> m = new HashMap<>();
                        m.put("性別", rec.getGender());
                        m.put("確定病例數", Integer.valueOf(n_cases));
                        String sex_str = rec.getGender();
                        if (sex_str == null || !sex_str.equals("男")) {
                            String sex_str2 = rec.getGender();
                            if (sex_str2 == null || !sex_str2.equals("女")) {
                                m.put("男", 0);
                                m.put("女", 0);
                            } else {
                                m.put("男", 0);
                                m.put("女", 1);
                            }
                        } else {
                            m.put("男", 1);
                            m.put("女", 0);
                        }
                        addCount(m, date_incidence, n_cases, city_str, township_str, village_str);
                        this.byDate.put(date_incidence, m);
                    } else {
                        HashMap<String, Object> m0 = (HashMap<String, Object>) this.byDate.get(date_incidence);
                        int prevCases;
                        // Parsing through string concatenation reads both the Integer and the
                        // String form.
                        if (m0.get("確定病例數") == null || m0.get("確定病例數").toString().isEmpty()) {
                            prevCases = 0;
                        } else {
                            prevCases = Integer.parseInt(m0.get("確定病例數") + "");
                        }
                        m0.put("確定病例數", (prevCases + n_cases) + "");
                        int n_MALE = ((Integer) m0.get("男")).intValue();
                        int n_FEMALE = ((Integer) m0.get("女")).intValue();
                        String sex_str3 = rec.getGender();
                        if (sex_str3 == null || !sex_str3.equals("男")) {
                            String sex_str4 = rec.getGender();
                            // On later records, an unknown sex changes neither tally.
                            if (sex_str4 == null || !sex_str4.equals("女")) {
                                Log.e("TaiwanDengueFever", "error. sex unknown");
                            } else {
                                m0.put("女", n_FEMALE + 1);
                            }
                        } else {
                            m0.put("男", n_MALE + 1);
                        }
                        addCount(m0, date_incidence, n_cases, city_str, township_str, village_str);
                    }
                }
            }
        }
        if (this.byDate != null && this.byDate.size() >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Groups cases by city + township + village joined with no separator: "A", "B" and a missing
     * village give the key "AB其他". Records without a township are skipped. Returns true only when
     * byAddress has at least one entry.
     */
    private boolean aggregateByAddress(List<CaseRecord> recs) {
        String city_str;
        Integer i1;
        Integer i12;
        if (recs == null) {
            return false;
        }
        for (int i = 0; i < recs.size(); i++) {
            CaseRecord rec = recs.get(i);
            String city_str2 = rec.getResidenceCounty();
            if (city_str2 != null && !city_str2.isEmpty() && !city_str2.contains("null") && rec.getResidenceTown() != null && !rec.getResidenceTown().isEmpty() && !rec.getResidenceTown().contains("null")) {
                String str_address = city_str2 + rec.getResidenceTown();
                if (rec.getResidenceVillage() != null && !rec.getResidenceVillage().isEmpty() && !rec.getResidenceVillage().contains("null")) {
                    city_str = rec.getResidenceVillage();
                } else {
                    city_str = "其他";
                }
                String str_address2 = str_address + city_str;
                if (str_address2.trim().isEmpty()) {
                    Log.e("TaiwanDengueFever", "bypass bue to has data==null");
                } else if (!this.byAddress.containsKey(str_address2)) {
                    HashMap<String, Object> m = new HashMap<>();
                    m.put("居住縣市", rec.getResidenceCounty());
                    m.put("居住鄉鎮", rec.getResidenceTown());
                    if (rec.getResidenceVillage() == null || rec.getResidenceVillage().isEmpty() || rec.getResidenceVillage().contains("null")) {
                        m.put("居住村里", "其他");
                    } else {
                        m.put("居住村里", rec.getResidenceVillage());
                    }
                    m.put("性別", rec.getGender());
                    if (rec.getGender() != null && rec.getGender().equals("男")) {
                        m.put("男", 1);
                        m.put("女", 0);
                    } else if (rec.getGender() != null && rec.getGender().equals("女")) {
                        m.put("男", 0);
                        m.put("女", 1);
                    } else {
                        m.put("男", 0);
                        m.put("女", 0);
                        Log.e("TaiwanDengueFever", "sex error.");
                    }
                    // The first record's count is stored unchanged. If the count is absent, the
                    // entry is still created with 0 in its recency bucket.
                    m.put("確定病例數", rec.getConfirmedCount());
                    String str_cases = rec.getConfirmedCount() + "";
                    if (str_cases == null || str_cases.isEmpty() || str_cases.contains("null")) {
                        i1 = 0;
                    } else {
                        i1 = Integer.parseInt(str_cases);
                        this.addressCaseTotal += i1.intValue();
                        if (i1.intValue() > 0 && this.handler != null) {
                            Message m1 = new Message();
                            m1.arg1 = this.addressCaseTotal;
                            m1.what = 7340545;
                            this.handler.sendMessage(m1);
                        }
                    }
                    // Only the bucket matching the date receives the count, and a -1 bucket or a
                    // missing incidence date leaves all four at 0.
                    String str_incidence_date = rec.getOnsetDate();
                    if (str_incidence_date != null && !str_incidence_date.isEmpty() && !str_incidence_date.contains("null")) {
                        int n_days = DateUtils.recencyBucket(str_incidence_date);
                        if (n_days == 7) {
                            m.put("7d", i1);
                            m.put("1m", 0);
                            m.put("3m", 0);
                            m.put("6m", 0);
                        } else if (n_days == 71) {
                            m.put("7d", 0);
                            m.put("1m", i1);
                            m.put("3m", 0);
                            m.put("6m", 0);
                        } else if (n_days == 713) {
                            m.put("7d", 0);
                            m.put("1m", 0);
                            m.put("3m", i1);
                            m.put("6m", 0);
                        } else if (n_days == 7136) {
                            m.put("7d", 0);
                            m.put("1m", 0);
                            m.put("3m", 0);
                            m.put("6m", i1);
                        } else {
                            m.put("7d", 0);
                            m.put("1m", 0);
                            m.put("3m", 0);
                            m.put("6m", 0);
                        }
                    } else {
                        m.put("7d", 0);
                        m.put("1m", 0);
                        m.put("3m", 0);
                        m.put("6m", 0);
                    }
                    this.byAddress.put(str_address2, m);
                } else {
                    HashMap<String, Object> m2 = (HashMap<String, Object>) this.byAddress.get(str_address2);
                    if (rec.getConfirmedCount() != null) {
                        String str_cases2 = rec.getConfirmedCount() + "";
                        if (!str_cases2.isEmpty() && !str_cases2.contains("null")) {
                            int n_cases = Integer.parseInt(str_cases2);
                            // A later record with a non-positive count is skipped entirely,
                            // including its sex tally.
                            if (n_cases <= 0) {
                                continue;
                            } else {
                                this.addressCaseTotal += n_cases;
                                String str_prev = m2.get("確定病例數") + "";
                                if (str_prev != null && !str_prev.isEmpty() && !str_prev.contains("null")) {
                                    i12 = Integer.parseInt(m2.get("確定病例數") + "");
                                } else {
                                    i12 = 0;
                                }
                                m2.put("確定病例數", (i12.intValue() + n_cases) + "");
                                String str_incidence_date2 = rec.getOnsetDate();
                                if (str_incidence_date2 != null && !str_incidence_date2.isEmpty() && !str_incidence_date2.contains("null")) {
                                    int lastDay = Integer.parseInt(m2.get("7d") + "");
                                    int lastDay2 = Integer.parseInt(m2.get("1m") + "");
                                    int lastDay3 = Integer.parseInt(m2.get("3m") + "");
                                    int lastDay4 = Integer.parseInt(m2.get("6m") + "");
                                    // A -1 bucket adds the cases to 確定病例數 but to no recency key.
                                    int n_days2 = DateUtils.recencyBucket(str_incidence_date2);
                                    if (n_days2 == 7) {
                                        m2.put("7d", lastDay + n_cases);
                                    } else if (n_days2 == 71) {
                                        m2.put("1m", lastDay2 + n_cases);
                                    } else if (n_days2 == 713) {
                                        m2.put("3m", lastDay3 + n_cases);
                                    } else if (n_days2 == 7136) {
                                        m2.put("6m", lastDay4 + n_cases);
                                    }
                                }
                                int n_MALE = ((Integer) m2.get("男")).intValue();
                                int n_FEMALE = ((Integer) m2.get("女")).intValue();
                                if (rec.getGender() != null && rec.getGender().equals("男")) {
                                    m2.put("男", n_MALE + 1);
                                } else if (rec.getGender() != null && rec.getGender().equals("女")) {
                                    m2.put("女", n_FEMALE + 1);
                                } else {
                                    Log.e("TaiwanDengueFever", "error. sex unknown");
                                }
                                // Sent after each positive later record. The first record of an
                                // address posts its progress when its entry is created.
                                if (this.addressCaseTotal > 0 && this.handler != null) {
                                    Message m3 = new Message();
                                    m3.arg1 = this.addressCaseTotal;
                                    m3.what = 7340545;
                                    this.handler.sendMessage(m3);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (this.byAddress != null && this.byAddress.size() >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Posts a start message, loads the JSON, stores the records in DataCache, then aggregates by
     * address before by date. Any empty result returns false.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (this.handler != null) {
            // loading started
            Message m = new Message();
            m.what = 9437237;
            this.handler.sendMessage(m);
        }
        this.json = AppUtil.getPreference(this.activity, "TaiwanDengueFever_save_json", "");
        String str = this.json;
        if (str == null || str.trim().isEmpty()) {
            Log.e("TaiwanDengueFever", "json_raw_data == null.");
            // Only this failure path posts 152043537 with a reason text in obj.
            if (this.handler != null) {
                Message m2 = new Message();
                m2.what = 152043537;
                m2.obj = "fail: read_json file.";
                this.handler.sendMessage(m2);
            }
            return false;
        }
        Gson g1 = new Gson();
        List<CaseRecord> ar1 = (List<CaseRecord>) g1.fromJson(this.json, new TypeToken<List<CaseRecord>>() {
        }.getType());
        // An empty list returns false without a failure message.
        if (ar1 == null || ar1.size() <= 0) {
            return false;
        }
        DataCache.setRecords(ar1);
        if (!aggregateByAddress(ar1)) {
            return false;
        }
        if (!aggregateByDate(ar1)) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the UI thread after doInBackground. With a null handler nothing is posted. arg2
     * tells the receiver which map obj holds: 0 byAddress, 1 byDate, 3 townCounts, 4
     * villageCounts, 5 neighborhoodCounts.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (this.handler == null) {
            return;
        }
        if (result.booleanValue()) {
            // An empty address map posts 7340050 with arg1 1, but the date results are still sent.
            if (this.byAddress != null && this.byAddress.size() >= 1) {
                Message m1 = new Message();
                m1.arg1 = this.addressCaseTotal;
                m1.arg2 = 0;
                m1.what = 7340083;
                m1.obj = this.byAddress;
                this.handler.sendMessage(m1);
            } else {
                Message m12 = new Message();
                m12.arg1 = 1;
                m12.what = 7340050;
                this.handler.sendMessage(m12);
            }
            if (this.byDate != null && this.byDate.size() >= 1) {
                Message m13 = new Message();
                m13.arg1 = this.dateCaseTotal;
                m13.arg2 = 1;
                m13.what = 7340083;
                m13.obj = this.byDate;
                this.handler.sendMessage(m13);
                // Each finer level is posted only if the coarser one was; an empty level posts
                // 7340050 with arg1 1 and ends the chain.
                HashMap<String, Object> hashMap = this.townCounts;
                if (hashMap != null && hashMap.size() > 0) {
                    Message m14 = new Message();
                    m14.arg2 = 3;
                    m14.what = 7340083;
                    m14.obj = this.townCounts;
                    this.handler.sendMessage(m14);
                    HashMap<String, Object> hashMap2 = this.villageCounts;
                    if (hashMap2 != null && hashMap2.size() > 0) {
                        Message m15 = new Message();
                        m15.arg2 = 4;
                        m15.what = 7340083;
                        m15.obj = this.villageCounts;
                        this.handler.sendMessage(m15);
                        HashMap<String, Object> hashMap3 = this.neighborhoodCounts;
                        if (hashMap3 != null && hashMap3.size() > 0) {
                            Message m16 = new Message();
                            m16.arg2 = 5;
                            m16.what = 7340083;
                            m16.obj = this.neighborhoodCounts;
                            this.handler.sendMessage(m16);
                        } else {
                            Message m17 = new Message();
                            m17.arg1 = 1;
                            m17.what = 7340050;
                            this.handler.sendMessage(m17);
                        }
                    } else {
                        Message m18 = new Message();
                        m18.arg1 = 1;
                        m18.what = 7340050;
                        this.handler.sendMessage(m18);
                    }
                } else {
                    Message m111 = new Message();
                    m111.arg1 = 1;
                    m111.what = 7340050;
                    this.handler.sendMessage(m111);
                }
            } else {
                Message m19 = new Message();
                m19.arg1 = 1;
                m19.what = 7340050;
                this.handler.sendMessage(m19);
            }
        }
        // loading finished
        Message m110 = new Message();
        // Posted whether or not aggregation succeeded, so it always follows the start message when
        // a handler is set.
        m110.what = 9437238;
        this.handler.sendMessage(m110);
    }
}
