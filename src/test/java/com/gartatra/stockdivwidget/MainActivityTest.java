/*
 * Tests the widget's configure screen against a local DividendService. Each test adds a widget,
 * opens the screen for that widget's id and drives the login form through save. A successful login
 * must close the screen with RESULT_OK and the widget id, store the email, password and the
 * service's settings in the preferences, set the widget label and leave one WidgetService job due
 * in a minute. A failure must show its message and keep the screen open. waitFor is shared with
 * the other test files and with HomeScreen.
 */
package com.gartatra.stockdivwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import service.DividendService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private HttpsServer service;
    private int widgetId;
    private MainActivity activity;

    /** Volley answers on the main looper: run it until the condition holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s in all,
        // then returns without failing, so a condition that never holds shows up only in the
        // caller's asserts. The sleep gives Volley's network thread time to post its answer.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void addWidget() throws Exception {
        // Each test starts its own server on the same fixed port, so the stop in stopService is
        // needed before the next test can bind it.
        service = DividendService.start(new File("stubs/accounts.json"));
        // Drops any preferences object Utils already holds, so creating the widget opens them
        // afresh.
        Utils.getInstance().prefs = null;
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        Utils.getInstance().prefs = null; // a new process: the host starts this screen before any update
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
    }

    @After
    public void stopService() {
        service.stop(0);
    }

    private String save(String email, String password, String passwordAgain) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.etEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.etCPassword)).setText(passwordAgain);
        activity.findViewById(R.id.btnSaveSettings).performClick();
        TextView tvPlans = activity.findViewById(R.id.tvPlans);
        // Returns once the screen is closing or its message has moved off the wait text, so on
        // success the returned text need not be final.
        waitFor(() -> activity.isFinishing() || !tvPlans.getText().toString().equals(activity.getString(R.string.please_wait)));
        return tvPlans.getText().toString();
    }

    @Test
    public void logsInStoresTheSettingsAndSchedulesTheRefresh() throws Exception {
        save("ann@example.com", "dividends4ever", "dividends4ever");
        // save can return on an intermediate message, and the checks below need the screen closed,
        // so this waits for that as well.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        SharedPreferences stored = Utils.getInstance().getPrefs(app);
        assertEquals("ann@example.com", stored.getString("email", ""));
        assertEquals("dividends4ever", stored.getString("password", ""));
        JSONObject settings = new JSONObject(stored.getString("settings", "{}"));
        assertEquals("EUR", settings.getJSONObject("portfoliosCurrency").getString("All Portfolios"));
        TextView label = widgets.getViewFor(widgetId).findViewById(R.id.widgetLabel);
        assertEquals(app.getString(R.string.refresh_minute), label.getText().toString());
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(WidgetService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(60000, jobs.get(0).getMinLatencyMillis());
    }

    @Test
    public void showsWhyTheLoginFailed() throws Exception {
        assertEquals(app.getString(R.string.invalid_email), save("ann.example.com", "a", "a"));
        assertEquals(app.getString(R.string.missing_passwords), save("ann@example.com", "a", "b"));
        assertEquals(app.getString(R.string.invalid_username_password), save("ann@example.com", "wrong", "wrong"));
        service.stop(0);
        // With the server stopped, the request fails inside Volley, and the message shown begins
        // with the Volley error's class name.
        assertTrue(save("ann@example.com", "dividends4ever", "dividends4ever").startsWith("com.android.volley."));
        // An activity also reports RESULT_CANCELED when setResult is never called, so this shows
        // that none of the four failures set RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void infoOpensTheServiceSite() {
        activity.findViewById(R.id.tvInfo).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.sampleapp.example", started.getDataString());
    }
}
