/*
 * Keeps banner display history in one private preference file: how many banners were shown on the
 * current local day, when the last one was shown, when each title and content pair was shown, and
 * the last click. checkFrequency reads the count and time that recordShow writes, and isSspShown
 * reads the times saveShownSsp writes. Writes use apply, so they reach storage in the background.
 */
package cn.jpush.android.display;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.util.CommonUtils;

/**
 * When banners were shown and clicked, kept in the app's preferences.
 */
public class InAppShowHistory {
    private static final String PREFS = "cn.jpush.android.inapp.history";
    private static final String SHOW_DAY = "show_day";
    private static final String SHOW_COUNT = "show_count";
    private static final String LAST_SHOW_TIME = "last_show_time";
    private static final String SSP_PREFIX = "ssp_";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String today() {
        // Local date in the US locale, e.g. 20240105, so the digits stay ASCII whatever the device
        // language.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static int todayShowCount(SharedPreferences prefs) {
        // The count belongs to the stored day, so on a new day it reads as 0 even before anything
        // is written.
        return today().equals(prefs.getString(SHOW_DAY, null)) ? prefs.getInt(SHOW_COUNT, 0) : 0;
    }

    /**
     * -1 when today's shows reached limitCount, -2 when the last show is less than limitIntervalMs
     * ago, else 0. A limit of 0 is off.
     */
    public static int checkFrequency(Context context, int limitCount, long limitIntervalMs) {
        SharedPreferences prefs = prefs(context);
        // The daily count is checked first: with limitCount 3 and three shows today this returns
        // -1 whatever the interval.
        if (limitCount > 0 && todayShowCount(prefs) >= limitCount) {
            return -1;
        }
        // With no show recorded the time reads 0, so the elapsed time is the whole current time
        // and passes any interval. A show 30 s ago with a 60000 ms interval returns -2.
        if (limitIntervalMs > 0 && System.currentTimeMillis() - prefs.getLong(LAST_SHOW_TIME, 0L) < limitIntervalMs) {
            return -2;
        }
        return 0;
    }

    public static void recordShow(Context context) {
        SharedPreferences prefs = prefs(context);
        // Day and count are written together, so the first show on a new day stores a count of 1.
        prefs.edit().putString(SHOW_DAY, today()).putInt(SHOW_COUNT, todayShowCount(prefs) + 1)
                .putLong(LAST_SHOW_TIME, System.currentTimeMillis()).apply();
    }

    public static void saveShownSsp(Context context, PushEntity entity) {
        // The key comes from the md5 of title and content joined, so banners with the same text
        // share one entry and a later show overwrites its time.
        prefs(context).edit().putLong(SSP_PREFIX + CommonUtils.md5(entity.inAppTitle + entity.inAppContent),
                System.currentTimeMillis()).apply();
    }

    /** Whether a banner of this md5 was shown within the last day. */
    public static boolean isSspShown(Context context, String md5) {
        long shownAt = prefs(context).getLong(SSP_PREFIX + md5, -1L);
        // The -1 default means never shown; a show exactly 24 h ago counts as not shown.
        return shownAt >= 0 && System.currentTimeMillis() - shownAt < DAY_MILLIS;
    }

    public static void recordClick(Context context, NotificationMessage message) {
        // Only the latest click is kept; each click overwrites the previous id and time.
        prefs(context).edit().putString("last_click_msg_id", message.msgId)
                .putLong("last_click_time", System.currentTimeMillis()).apply();
    }
}
