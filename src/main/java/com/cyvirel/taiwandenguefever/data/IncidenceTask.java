/*
 * Loads the saved case-record JSON in the background and aggregates it into maps for the UI.
 * doInBackground reads the preference, parses it with Gson into CaseRecord objects and stores them
 * in DataCache. It then runs aggregateByAddress and aggregateByDate, and aggregateByDate calls
 * addCount for each accepted record to fill the county, town and village maps. Both aggregators
 * post running case totals to the handler as they go. onPostExecute then sends the non-empty maps
 * in a fixed order, tagged by arg2, followed by a finishing message. All aggregation state lives
 * in instance fields, and an AsyncTask instance can only be executed once.
 */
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

public class IncidenceTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Maps an onset date string to a per-day map holding gender counts under 男 and 女 and the case
     * total under 確定病例數.
     */
    private HashMap<String, Map<String, Object>> byDate;
    /**
     * Maps an onset date to a map from county name to summed case count. townCounts and
     * villageCounts have the same shape, with county-town and county-town-village keys joined by
     * hyphens.
     */
    private HashMap<String, Object> countyCounts;
    private HashMap<String, Object> townCounts;
    private HashMap<String, Object> villageCounts;
    /**
     * Maps county, town and village names, concatenated with no separator, to a place map. Each
     * place holds the names, gender counts, total cases and the 7d, 1m, 3m and 6m recency counts.
     */
    private HashMap<String, Map<String, Object>> byAddress;
    private Activity activity;
    private Handler handler;
    private String json;

    /**
     * Running case totals, sent as arg1 in progress messages and again with the final byAddress
     * and byDate messages.
     */
    private int addressCaseTotal = 0;
    private int dateCaseTotal = 0;

    public IncidenceTask(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        // reset runs on the constructing thread, so the shared caches are cleared before
        // doInBackground starts.
        reset();
    }

    private void reset() {
        DataCache.clearCaches(-1);
        byAddress = new HashMap<>();
        byDate = new HashMap<>();
        countyCounts = new HashMap<>();
        townCounts = new HashMap<>();
        villageCounts = new HashMap<>();
        dateCaseTotal = 0;
        addressCaseTotal = 0;
    }

    /**
     * The first parameter is only null-checked. Counts go into countyCounts, townCounts and
     * villageCounts, each keyed by date and then by an address key. A missing date or city,
     * or n_cases <= 0, is logged and dropped.
     */
    private void addCount(HashMap<String, Object> byDate, String date_incidence, int n_cases, String city_str, String township_str, String village_str) {
        Integer sum;
        if (byDate == null || date_incidence == null || date_incidence.isEmpty() || date_incidence.contains("null") || city_str == null || city_str.isEmpty() || city_str.contains("null") || n_cases <= 0) {
            Log.e("TaiwanDengueFever", "error: date_incidence=" + date_incidence + ", str_address=" + city_str + township_str + village_str);
            return;
        }
        // Each of the three levels follows the same pattern. It creates the date's map with this
        // record's count, or adds to an existing entry, treating a stored negative value as 0. Two
        // records on the same date for county A with 2 and 3 cases leave countyCounts[date][A] at
        // 5.
        if (!this.countyCounts.containsKey(date_incidence)) {
            HashMap<String, Object> dateCounts = new HashMap<>();
            dateCounts.put(city_str, n_cases);
            this.countyCounts.put(date_incidence, dateCounts);
        } else {
            HashMap<String, Object> dateCounts = (HashMap<String, Object>) this.countyCounts.get(date_incidence);
            if (!dateCounts.containsKey(city_str)) {
                sum = n_cases;
            } else {
                int stored = (Integer) dateCounts.get(city_str);
                if (stored < 0) {
                    stored = 0;
                }
                sum = stored + n_cases;
            }
            dateCounts.put(city_str, sum);
        }
        // A null township is concatenated as text. With city A the key becomes A-null, and the
        // village key becomes A-null-, because aggregateByDate leaves village_str empty in that
        // case.
        String town_key = city_str + "-" + township_str;
        if (!this.townCounts.containsKey(date_incidence)) {
            HashMap<String, Object> dateCounts = new HashMap<>();
            dateCounts.put(town_key, n_cases);
            this.townCounts.put(date_incidence, dateCounts);
        } else {
            HashMap<String, Object> dateCounts = (HashMap<String, Object>) this.townCounts.get(date_incidence);
            if (!dateCounts.containsKey(town_key)) {
                sum = n_cases;
            } else {
                int stored = (Integer) dateCounts.get(town_key);
                if (stored < 0) {
                    stored = 0;
                }
                sum = stored + n_cases;
            }
            dateCounts.put(town_key, sum);
        }
        String village_key = city_str + "-" + township_str + "-" + village_str;
        if (!this.villageCounts.containsKey(date_incidence)) {
            HashMap<String, Object> dateCounts = new HashMap<>();
            dateCounts.put(village_key, n_cases);
            this.villageCounts.put(date_incidence, dateCounts);
            // Returning here skips the merge below, which applies only when the date already has a
            // village map.
            return;
        }
        HashMap<String, Object> dateCounts = (HashMap<String, Object>) this.villageCounts.get(date_incidence);
        if (!dateCounts.containsKey(village_key)) {
            sum = n_cases;
        } else {
            int stored = (Integer) dateCounts.get(village_key);
            sum = (stored < 0 ? 0 : stored) + n_cases;
        }
        dateCounts.put(village_key, sum);
    }

    /**
     * Walks every record and skips those without a usable onset date or confirmed count, or with a
     * non-positive count. The rest are merged into byDate and, through addCount, into the three
     * address-level maps. Returns true when at least one date was recorded. A non-numeric count
     * makes parseInt throw NumberFormatException.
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
                int n_cases = Integer.parseInt(rec.getConfirmedCount() + "");
                if (n_cases > 0) {
                    this.dateCaseTotal += n_cases;
                    // Every accepted record posts the running total, so the receiver can show
                    // progress.
                    if (this.dateCaseTotal > 0 && this.handler != null) {
                        Message msg = new Message();
                        msg.arg1 = this.dateCaseTotal;
                        msg.what = 7340545;
                        this.handler.sendMessage(msg);
                    }
                    // Concatenating with an empty string turns a null county into the text null,
                    // which addCount then rejects. Such records still count in byDate but not in
                    // the address maps.
                    String city_str = rec.getResidenceCounty() + "";
                    String township_str = rec.getResidenceTown();
                    String village_str = "";
                    // A village is looked up only when a township exists. A missing village
                    // becomes 其他, while a missing township leaves the village empty.
                    if (township_str != null && !township_str.isEmpty() && !township_str.contains("null")) {
                        String village = rec.getResidenceVillage() + "";
                        if (village == null || village.isEmpty() || village.contains("null")) {
                            village_str = "其他";
                        } else {
                            village_str = village;
                        }
                    }
                    // The first record for a date sets 男 and 女 to 1 or 0, and later records add 1
                    // per record, so these count records rather than cases. A record whose gender
                    // is neither value leaves both at 0.
                    if (!this.byDate.containsKey(date_incidence)) {
                        HashMap<String, Object> day = new HashMap<>();
                        day.put("性別", rec.getGender());
                        day.put("確定病例數", n_cases);
                        String sex = rec.getGender();
                        if (sex == null || !sex.equals("男")) {
                            if (sex == null || !sex.equals("女")) {
                                day.put("男", 0);
                                day.put("女", 0);
                            } else {
                                day.put("男", 0);
                                day.put("女", 1);
                            }
                        } else {
                            day.put("男", 1);
                            day.put("女", 0);
                        }
                        addCount(day, date_incidence, n_cases, city_str, township_str, village_str);
                        this.byDate.put(date_incidence, day);
                    } else {
                        HashMap<String, Object> day = (HashMap<String, Object>) this.byDate.get(date_incidence);
                        int prevCases;
                        // After the first merge the total is stored as a string. Reading it
                        // through + "" and parseInt therefore handles both the first Integer value
                        // and later strings; for example, 2 cases then 3 cases on one date give
                        // "5".
                        if (day.get("確定病例數") == null || day.get("確定病例數").toString().isEmpty()) {
                            prevCases = 0;
                        } else {
                            prevCases = Integer.parseInt(day.get("確定病例數") + "");
                        }
                        day.put("確定病例數", (prevCases + n_cases) + "");
                        int n_MALE = (Integer) day.get("男");
                        int n_FEMALE = (Integer) day.get("女");
                        String sex = rec.getGender();
                        if (sex == null || !sex.equals("男")) {
                            if (sex == null || !sex.equals("女")) {
                                Log.e("TaiwanDengueFever", "error. sex unknown");
                            } else {
                                day.put("女", n_FEMALE + 1);
                            }
                        } else {
                            day.put("男", n_MALE + 1);
                        }
                        addCount(day, date_incidence, n_cases, city_str, township_str, village_str);
                    }
                }
            }
        }
        // A date is never added when all of its records are rejected, so input where every count
        // is non-positive returns false.
        if (this.byDate != null && this.byDate.size() >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Groups records by residence address and skips any without a usable county or town. A new key
     * creates a place map seeded from the record. An existing key adds the record's positive count
     * to the total, to its recency bucket and to one gender counter. Returns true when at least
     * one address was recorded.
     */
    private boolean aggregateByAddress(List<CaseRecord> recs) {
        String village_str;
        Integer cases;
        Integer prevCases;
        if (recs == null) {
            return false;
        }
        for (int i = 0; i < recs.size(); i++) {
            CaseRecord rec = recs.get(i);
            String county_str = rec.getResidenceCounty();
            if (county_str != null && !county_str.isEmpty() && !county_str.contains("null") && rec.getResidenceTown() != null && !rec.getResidenceTown().isEmpty() && !rec.getResidenceTown().contains("null")) {
                String str_address = county_str + rec.getResidenceTown();
                if (rec.getResidenceVillage() != null && !rec.getResidenceVillage().isEmpty() && !rec.getResidenceVillage().contains("null")) {
                    village_str = rec.getResidenceVillage();
                } else {
                    village_str = "其他";
                }
                // No separator is used, so the key is just the three names joined. A blank village
                // has already become 其他, so county A and town B with no village give AB其他.
                String address_key = str_address + village_str;
                if (address_key.trim().isEmpty()) {
                    Log.e("TaiwanDengueFever", "bypass bue to has data==null");
                } else if (!this.byAddress.containsKey(address_key)) {
                    HashMap<String, Object> place = new HashMap<>();
                    place.put("居住縣市", rec.getResidenceCounty());
                    place.put("居住鄉鎮", rec.getResidenceTown());
                    if (rec.getResidenceVillage() == null || rec.getResidenceVillage().isEmpty() || rec.getResidenceVillage().contains("null")) {
                        place.put("居住村里", "其他");
                    } else {
                        place.put("居住村里", rec.getResidenceVillage());
                    }
                    place.put("性別", rec.getGender());
                    if (rec.getGender() != null && rec.getGender().equals("男")) {
                        place.put("男", 1);
                        place.put("女", 0);
                    } else if (rec.getGender() != null && rec.getGender().equals("女")) {
                        place.put("男", 0);
                        place.put("女", 1);
                    } else {
                        place.put("男", 0);
                        place.put("女", 0);
                        Log.e("TaiwanDengueFever", "sex error.");
                    }
                    // The raw count value is stored as-is here, while later merges replace it with
                    // a string sum.
                    place.put("確定病例數", rec.getConfirmedCount());
                    // A null count becomes the text null and is caught by the contains check,
                    // leaving cases at 0. The total is updated for any parsed value, but progress
                    // is posted only for a positive one.
                    String str_cases = rec.getConfirmedCount() + "";
                    if (str_cases == null || str_cases.isEmpty() || str_cases.contains("null")) {
                        cases = 0;
                    } else {
                        cases = Integer.parseInt(str_cases);
                        this.addressCaseTotal += cases;
                        if (cases > 0 && this.handler != null) {
                            Message msg = new Message();
                            msg.arg1 = this.addressCaseTotal;
                            msg.what = 7340545;
                            this.handler.sendMessage(msg);
                        }
                    }
                    // Only the bucket matching the date receives the count, and a -1 bucket or a
                    // missing incidence date leaves all four at 0.
                    String str_incidence_date = rec.getOnsetDate();
                    if (str_incidence_date != null && !str_incidence_date.isEmpty() && !str_incidence_date.contains("null")) {
                        int bucket = DateUtils.recencyBucket(str_incidence_date);
                        if (bucket == 7) {
                            place.put("7d", cases);
                            place.put("1m", 0);
                            place.put("3m", 0);
                            place.put("6m", 0);
                        } else if (bucket == 71) {
                            place.put("7d", 0);
                            place.put("1m", cases);
                            place.put("3m", 0);
                            place.put("6m", 0);
                        } else if (bucket == 713) {
                            place.put("7d", 0);
                            place.put("1m", 0);
                            place.put("3m", cases);
                            place.put("6m", 0);
                        } else if (bucket == 7136) {
                            place.put("7d", 0);
                            place.put("1m", 0);
                            place.put("3m", 0);
                            place.put("6m", cases);
                        } else {
                            place.put("7d", 0);
                            place.put("1m", 0);
                            place.put("3m", 0);
                            place.put("6m", 0);
                        }
                    } else {
                        place.put("7d", 0);
                        place.put("1m", 0);
                        place.put("3m", 0);
                        place.put("6m", 0);
                    }
                    this.byAddress.put(address_key, place);
                } else {
                    HashMap<String, Object> place = (HashMap<String, Object>) this.byAddress.get(address_key);
                    // Non-positive counts skip the rest of this record through continue, so they
                    // change neither totals, buckets nor gender counts.
                    if (rec.getConfirmedCount() != null) {
                        String str_cases = rec.getConfirmedCount() + "";
                        if (!str_cases.isEmpty() && !str_cases.contains("null")) {
                            int n_cases = Integer.parseInt(str_cases);
                            if (n_cases <= 0) {
                                continue;
                            } else {
                                this.addressCaseTotal += n_cases;
                                String str_prev = place.get("確定病例數") + "";
                                if (str_prev != null && !str_prev.isEmpty() && !str_prev.contains("null")) {
                                    prevCases = Integer.parseInt(place.get("確定病例數") + "");
                                } else {
                                    prevCases = 0;
                                }
                                place.put("確定病例數", (prevCases + n_cases) + "");
                                String str_incidence_date = rec.getOnsetDate();
                                // A missing onset date, or a bucket of -1, adds nothing to the
                                // four recency counts, though the total still grows. For example,
                                // an existing place with 7d=2 that receives 3 cases from last week
                                // ends with 7d=5.
                                if (str_incidence_date != null && !str_incidence_date.isEmpty() && !str_incidence_date.contains("null")) {
                                    int count_7d = Integer.parseInt(place.get("7d") + "");
                                    int count_1m = Integer.parseInt(place.get("1m") + "");
                                    int count_3m = Integer.parseInt(place.get("3m") + "");
                                    int count_6m = Integer.parseInt(place.get("6m") + "");
                                    int bucket = DateUtils.recencyBucket(str_incidence_date);
                                    if (bucket == 7) {
                                        place.put("7d", count_7d + n_cases);
                                    } else if (bucket == 71) {
                                        place.put("1m", count_1m + n_cases);
                                    } else if (bucket == 713) {
                                        place.put("3m", count_3m + n_cases);
                                    } else if (bucket == 7136) {
                                        place.put("6m", count_6m + n_cases);
                                    }
                                }
                                // Gender counters go up by one per record, whatever its case
                                // count.
                                int n_MALE = (Integer) place.get("男");
                                int n_FEMALE = (Integer) place.get("女");
                                if (rec.getGender() != null && rec.getGender().equals("男")) {
                                    place.put("男", n_MALE + 1);
                                } else if (rec.getGender() != null && rec.getGender().equals("女")) {
                                    place.put("女", n_FEMALE + 1);
                                } else {
                                    Log.e("TaiwanDengueFever", "error. sex unknown");
                                }
                                if (this.addressCaseTotal > 0 && this.handler != null) {
                                    Message msg = new Message();
                                    msg.arg1 = this.addressCaseTotal;
                                    msg.what = 7340545;
                                    this.handler.sendMessage(msg);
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

    @Override
    protected Boolean doInBackground(Void... params) {
        if (this.handler != null) {
            // loading started
            Message msg = new Message();
            msg.what = 9437237;
            this.handler.sendMessage(msg);
        }
        this.json = AppUtil.getPreference(this.activity, "TaiwanDengueFever_save_json", "");
        // An empty preference, which is the default, posts a failure message with a text reason in
        // obj before returning false.
        if (this.json == null || this.json.trim().isEmpty()) {
            Log.e("TaiwanDengueFever", "json_raw_data == null.");
            if (this.handler != null) {
                Message msg = new Message();
                msg.what = 152043537;
                msg.obj = "fail: read_json file.";
                this.handler.sendMessage(msg);
            }
            return false;
        }
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // CaseRecord objects rather than generic maps.
        List<CaseRecord> records = new Gson().fromJson(this.json, new TypeToken<List<CaseRecord>>() {
        }.getType());
        if (records == null || records.size() <= 0) {
            return false;
        }
        DataCache.setRecords(records);
        if (!aggregateByAddress(records)) {
            return false;
        }
        if (!aggregateByDate(records)) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the UI thread after doInBackground. With a null handler nothing is posted. arg2
     * tells the receiver which map obj holds: 0 byAddress, 1 byDate, 3 countyCounts, 4
     * townCounts, 5 villageCounts.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (this.handler == null) {
            return;
        }
        // When result is false, only the finishing message below is sent. Otherwise the date,
        // county, town and village messages are nested. An empty level sends one 7340050 message
        // with arg1 1 and suppresses every level below it.
        if (result) {
            if (this.byAddress != null && this.byAddress.size() >= 1) {
                Message addressMsg = new Message();
                addressMsg.arg1 = this.addressCaseTotal;
                addressMsg.arg2 = 0;
                addressMsg.what = 7340083;
                addressMsg.obj = this.byAddress;
                this.handler.sendMessage(addressMsg);
            } else {
                Message noDataMsg = new Message();
                noDataMsg.arg1 = 1;
                noDataMsg.what = 7340050;
                this.handler.sendMessage(noDataMsg);
            }
            if (this.byDate != null && this.byDate.size() >= 1) {
                Message dateMsg = new Message();
                dateMsg.arg1 = this.dateCaseTotal;
                dateMsg.arg2 = 1;
                dateMsg.what = 7340083;
                dateMsg.obj = this.byDate;
                this.handler.sendMessage(dateMsg);
                // addCount can drop records whose county is missing, so byDate may be non-empty
                // while countyCounts is empty.
                if (this.countyCounts != null && this.countyCounts.size() > 0) {
                    Message countyMsg = new Message();
                    countyMsg.arg2 = 3;
                    countyMsg.what = 7340083;
                    countyMsg.obj = this.countyCounts;
                    this.handler.sendMessage(countyMsg);
                    if (this.townCounts != null && this.townCounts.size() > 0) {
                        Message townMsg = new Message();
                        townMsg.arg2 = 4;
                        townMsg.what = 7340083;
                        townMsg.obj = this.townCounts;
                        this.handler.sendMessage(townMsg);
                        if (this.villageCounts != null && this.villageCounts.size() > 0) {
                            Message villageMsg = new Message();
                            villageMsg.arg2 = 5;
                            villageMsg.what = 7340083;
                            villageMsg.obj = this.villageCounts;
                            this.handler.sendMessage(villageMsg);
                        } else {
                            Message noDataMsg = new Message();
                            noDataMsg.arg1 = 1;
                            noDataMsg.what = 7340050;
                            this.handler.sendMessage(noDataMsg);
                        }
                    } else {
                        Message noDataMsg = new Message();
                        noDataMsg.arg1 = 1;
                        noDataMsg.what = 7340050;
                        this.handler.sendMessage(noDataMsg);
                    }
                } else {
                    Message noDataMsg = new Message();
                    noDataMsg.arg1 = 1;
                    noDataMsg.what = 7340050;
                    this.handler.sendMessage(noDataMsg);
                }
            } else {
                Message noDataMsg = new Message();
                noDataMsg.arg1 = 1;
                noDataMsg.what = 7340050;
                this.handler.sendMessage(noDataMsg);
            }
        }
        // loading finished
        Message doneMsg = new Message();
        doneMsg.what = 9437238;
        this.handler.sendMessage(doneMsg);
    }
}
