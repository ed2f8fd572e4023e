/*
 * Counts app usage per UTC day in a local UsageDay table, with one row per day and type, and sends
 * the counts through postAndroidUsage in batches. recordUsage adds to today's row and prunes rows
 * older than 90 days. uploadUsage folds the foreground time into minutes, posts every row grouped
 * by day with a sequence number and, on success, subtracts exactly what it sent. An upload starts
 * when the table reaches 50 rows, on the first checkDailyUsage of a UTC day, from
 * uploadPreviousDays when earlier days remain, or from flushUsage, and a static flag allows only
 * one upload in flight. The seq counter and the day markers live in the usage_queue shared
 * preferences.
 */
package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import llc.chinesepod.android.App;
import llc.chinesepod.android.api.ChinesePodAPIController;
import llc.chinesepod.android.db.DaoSession;
import llc.chinesepod.android.db.UsageDayDao;
import llc.chinesepod.android.db.model.UsageDay;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class UsageTracker {
    /**
     * Cached for the life of the process, and set to "" if the lookup throws; the upload leaves an
     * empty id out.
     */
    private static String androidIdCache;

    public static String getAndroidId(Context context) {
        if (androidIdCache == null) {
            try {
                // If this returns null, the cache stays null and the lookup is retried on the next
                // call.
                androidIdCache = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                androidIdCache = "";
            }
        }
        return androidIdCache;
    }

    /**
     * Rows whose day falls more than 90 days before today are deleted on every record.
     */
    private static final int DAYS_TO_KEEP = 90;
    private static final String TYPE_OPEN = "open";
    private static final String TYPE_MINS = "mins";
    /**
     * Row count at which recordUsage triggers an upload.
     */
    private static final int MAX_ROWS = 50;

    public static void recordCount(Context context, String type) {
        recordUsage(context, type, 1L);
    }

    /**
     * Adds amount to the row for today and this type, creating the row if it is absent. A zero or
     * negative amount, a missing DaoSession or any exception means nothing is recorded, silently.
     */
    public static void recordUsage(Context context, String type, long amount) {
        try {
            Context app = context.getApplicationContext();
            DaoSession session = getDaoSession(app);
            if (session == null || amount <= 0) return;

            int today = getTodayKey();
            UsageDayDao dao = session.getUsageDayDao();

            UsageDay row = findUsageDay(dao, today, type);
            if (row == null) {
                dao.insert(new UsageDay(null, today, type, amount, System.currentTimeMillis()));
            } else {
                row.setN(row.getN() + amount);
                row.setUpdatedAt(System.currentTimeMillis());
                dao.update(row);
            }

            // Pruning after every write keeps the table within the 90-day window even if uploads
            // keep failing.
            pruneOldDays(dao, getCutoffDay(today));

            // Reentry is harmless here, because uploadUsage sets its flag before calling back into
            // recordUsage, so the nested call returns at once.
            if (dao.count() >= MAX_ROWS) {
                uploadUsage(app);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds a date from the yyMMdd key: today/10000 is yy, (today/100)%100 is MM (made
     * zero-based for Calendar) and today%100 is dd, with the year taken to be in the 2000s.
     * Subtracting 90 days in UTC and formatting the result back gives a key that compares
     * numerically with stored days.
     */
    private static int getCutoffDay(int today) {
        java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(2000 + (today / 10000), (today / 100) % 100 - 1, today % 100);
        cal.add(java.util.Calendar.DATE, -DAYS_TO_KEEP);
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return Integer.parseInt(sdf.format(cal.getTime()));
    }

    /**
     * Set while an upload is pending, and reset on every response, failure or thrown exception.
     */
    private static boolean uploading = false;

    public static void uploadUsage(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = getPrefs(app);
        DaoSession session = getDaoSession(app);
        if (uploading || session == null) return;
        // Set before recordUsage runs below, so any nested upload attempt it triggers returns
        // immediately.
        uploading = true;

        // The day is marked as drained before sending, so checkDailyUsage does not try again that
        // day even if this upload fails.
        prefs.edit().putInt("last_drain_day", getTodayKey()).apply();

        try {
            UserPreferences userPrefs = new UserPreferences(app);
            long ms = userPrefs.getAppForegroundMillis();
            // Whole minutes move into the table and the remainder stays: 150000 ms records 2 mins
            // and keeps 30000.
            if (ms >= 60000) {
                userPrefs.setAppForegroundMillis(ms % 60000);
                recordUsage(app, TYPE_MINS, ms / 60000);
            }

            List<UsageDay> rows = session.getUsageDayDao()
                    .queryBuilder()
                    .orderAsc(UsageDayDao.Properties.Day)
                    .list();

            if (rows.isEmpty()) {
                uploading = false;
                return;
            }

            // Rows come sorted by day and the LinkedHashMap keeps that order, so days go out in
            // ascending order as objects such as {"d": day, "open": 1, "mins": 12}.
            Map<Integer, JsonObject> dayMap = new LinkedHashMap<>();
            Map<String, Long> snapshot = new LinkedHashMap<>();

            for (UsageDay row : rows) {
                JsonObject dayObj = dayMap.get(row.getDay());
                if (dayObj == null) {
                    dayObj = new JsonObject();
                    dayObj.addProperty("d", row.getDay());
                    dayMap.put(row.getDay(), dayObj);
                }
                dayObj.addProperty(row.getType(), row.getN());
                // Keeps the exact amounts sent, keyed as "day:type", for the subtraction after a
                // successful upload.
                snapshot.put(row.getDay() + ":" + row.getType(), row.getN());
            }

            // Starts at 1 and advances only after an accepted upload, so a retried batch is sent
            // with the same seq.
            long seq = prefs.getLong("seq", 1);

            JsonObject json = new JsonObject();
            json.addProperty("seq", seq);

            JsonArray daysArr = new JsonArray();
            for (JsonObject dayObj : dayMap.values()) {
                daysArr.add(dayObj);
            }
            json.add("days", daysArr);

            String id = getAndroidId(app);
            if (id != null && id.length() > 0) {
                json.addProperty("androidId", id);
            }

            // When the pending token is empty, it is filled from the active token before the
            // request is built.
            if (ApiConfig.pendingToken == null || ApiConfig.pendingToken.length() == 0) ApiConfig.pendingToken = new UserPreferences(app).getActiveToken();

            new ChinesePodAPIController<>().getCP()
                    .postAndroidUsage(json)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            uploading = false;
                            // A non-2xx status, an empty body or a body without success leaves the
                            // rows and seq unchanged for the next attempt.
                            if (!response.isSuccessful() || response.body() == null ||
                                    !response.body().has("success")) {
                                return;
                            }
                            prefs.edit().putLong("seq", seq + 1).apply();
                            // Subtract what was sent; counts added meanwhile stay queued
                            UsageDayDao dao = session.getUsageDayDao();
                            for (Map.Entry<String, Long> entry : snapshot.entrySet()) {
                                int colon = entry.getKey().indexOf(':');
                                int day = Integer.parseInt(entry.getKey().substring(0, colon));
                                String type = entry.getKey().substring(colon + 1);
                                UsageDay row = findUsageDay(dao, day, type);
                                if (row != null && row.getN() != null) {
                                    // A row sent with 5 that has since grown to 7 keeps 2, while a
                                    // row at or below the amount sent is deleted.
                                    if (row.getN() <= entry.getValue()) {
                                        dao.delete(row);
                                    } else {
                                        row.setN(row.getN() - entry.getValue());
                                        dao.update(row);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            uploading = false;
                        }
                    });
        } catch (Exception ignored) {
            uploading = false;
        }
    }

    /**
     * Uploads only when some row is from a day before today's key, so a table holding only today's
     * counts is left to grow.
     */
    public static void uploadPreviousDays(App app) {
        try {
            DaoSession session = getDaoSession(app);
            if (session == null) return;
            List<UsageDay> oldRows = session.getUsageDayDao()
                    .queryBuilder()
                    .where(UsageDayDao.Properties.Day.lt(getTodayKey()))
                    .list();
            if (!oldRows.isEmpty()) uploadUsage(app);
        } catch (Exception ignored) {}
    }

    public static void flushUsage(App app) {
        // Tries an upload straight away with whatever is queued, swallowing any error.
        try { uploadUsage(app); } catch (Exception ignored) {}
    }

    public static void checkDailyUsage(App app) {
        try {
            int today = getTodayKey();
            SharedPreferences prefs = getPrefs(app);

            // The first call of each UTC day records one open, and later calls that day skip it.
            if (prefs.getInt("last_open_day", 0) != today) {
                prefs.edit().putInt("last_open_day", today).apply();
                recordCount(app, TYPE_OPEN);
            }

            // Runs after the open count, so today's open is included when this is the day's first
            // drain.
            if (prefs.getInt("last_drain_day", 0) != today) {
                uploadUsage(app);
            }
        } catch (Exception ignored) {}
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("usage_queue", Context.MODE_PRIVATE);
    }

    /**
     * Returns the first match. recordUsage inserts only when no match exists, so one row per day
     * and type is expected.
     */
    private static UsageDay findUsageDay(UsageDayDao dao, int day, String type) {
        List<UsageDay> rows = dao.queryBuilder()
                .where(UsageDayDao.Properties.Day.eq(day),
                        UsageDayDao.Properties.Type.eq(type))
                .list();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Returns null when the application context is not App or the session cannot be obtained, and
     * callers then do nothing.
     */
    private static DaoSession getDaoSession(Context context) {
        try {
            return ((App) context.getApplicationContext()).getDaoSession();
        } catch (Exception e) {
            return null;
        }
    }

    // Today's UTC date as a yyMMdd number
    public static int getTodayKey() {
        // Parsing drops a leading zero of yy, but for the years 2000 to 2099 numeric order still
        // matches date order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Integer.parseInt(sdf.format(new Date()));
    }

    /**
     * Removes rows strictly earlier than cutoffDay in one transaction, keeping the cutoff day
     * itself.
     */
    private static void pruneOldDays(UsageDayDao dao, int cutoffDay) {
        List<UsageDay> old = dao.queryBuilder()
                .where(UsageDayDao.Properties.Day.lt(cutoffDay))
                .list();
        if (!old.isEmpty()) dao.deleteInTx(old);
    }
}
