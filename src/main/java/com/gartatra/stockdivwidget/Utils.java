/*
 * Keeps one process-wide instance that holds the encrypted prefs handle shared by the activities
 * and the request code, plus the colors used for list text. Its request methods build a parameter
 * map and hand it to PostRequester, which sends it and calls back with the body. It also formats
 * currency amounts, checks whether another package is installed and enabled, and schedules
 * WidgetService through JobScheduler.
 */
package com.gartatra.stockdivwidget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

public class Utils {
    private static final Utils ourInstance = new Utils();
    public final String ACTION_SCHEDULED_UPDATE = "SCHEDULED_UPDATE";
    /**
     * Stays null until an activity assigns it from getPrefs; the activities check for null and
     * open it themselves.
     */
    public SharedPreferences prefs;
    final int blue = Color.rgb(84, 129, 230);
    final int green = Color.rgb(89, 156, 60);
    final int red = Color.rgb(229, 100, 100);

    public static Utils getInstance() {
        return ourInstance;
    }

    private Utils() { }

    void getWidgetData(String clientTime, Context context, PostRequesterResponse postRequesterResponse) {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("clientTime", clientTime);
        postData.put("token","x");
        new PostRequester(PostRequester.Command.getWidgetData, postData, context, postRequesterResponse);
    }

    void getUserSettings(Context context, String token, PostRequesterResponse postRequesterResponse) {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("token", token);
        new PostRequester(PostRequester.Command.getUserSettings, postData, context, postRequesterResponse);
    }

    void login(String password, Context context, PostRequesterResponse postRequesterResponse) {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("password", password);
        postData.put("token","x");
        new PostRequester(PostRequester.Command.login, postData, context, postRequesterResponse);
    }

    /**
     * Encrypted prefs file "gartatra"; key creation or file opening can throw, so callers catch.
     */
    SharedPreferences getPrefs(Context context) throws Exception {
        MasterKey masterKey = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(
                context,
                "gartatra",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * Caps output at two decimal places; an empty code falls back to USD, and Currency.getInstance
     * throws on a code it does not recognize.
     */
    String formatCurrency(double amount, String currency){
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setMaximumFractionDigits(2);
        format.setCurrency(Currency.getInstance(currency.isEmpty() ? "USD" : currency));
        return format.format(amount);
    }

    /**
     * Returns the package's enabled flag, or false when the package is not installed.
     */
    boolean isSDInstalled(PackageManager pm) {
        try {
            ApplicationInfo info = pm.getApplicationInfo("com.gartatra.stockdivm", 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {return false;}
    }

    void scheduleJob(Context context, boolean immediately) {
        ComponentName serviceComponent = new ComponentName(context, WidgetService.class);
        // Every call uses job ID 0, so a new schedule replaces any pending job with that ID
        // instead of adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        if (!immediately) {
            // Delay until 00:00:01 tomorrow; for example, at 22:30:00 that is 1 h 30 min 1 s, or
            // 5,401,000 ms.
            long timeAvailable = LocalDateTime.now().until(LocalDateTime.now().withHour(0).withMinute(0).withSecond(1).plusDays(1), ChronoUnit.MILLIS);
            builder.setMinimumLatency(timeAvailable);
        }
        else
            builder.setMinimumLatency(60000);

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }
}
