/*
 * Tests the widget's refresh against a local DividendService that reads a temporary accounts file,
 * which each test fills through logIn. The clock is fixed and holdings are placed relative to
 * today, so the label text, the cached payers, the month pie and the next job's delay are all
 * known numbers. Most tests log in before creating the widget, so its first update already has a
 * login, and refreshedLabel then waits for the label to change. The last test creates the widget
 * first and lets the scheduled job do the refresh.
 */
package com.gartatra.stockdivwidget;

import static com.gartatra.stockdivwidget.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.threeten.bp.LocalDate;

import service.DividendService;

/**
 * The app reads the date through threetenbp; instrumenting it makes it read the device clock,
 * which each test sets to 10:00 on 15 June 2026. The refresh needs the time-zone data that
 * SDApplication loads at the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.threeten.bp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);
    private File accounts;
    private HttpsServer service;
    private LocalDate today;

    @Before
    public void setUp() throws Exception {
        SystemClock.setCurrentTimeMillis(ZonedDateTime.of(2026, 6, 15, 10, 0, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli());
        today = LocalDate.now();
        // The file stays empty until logIn writes it. The service re-reads the file on each
        // request, so rewriting it within a test changes the next answer.
        accounts = File.createTempFile("accounts", ".json");
        service = DividendService.start(accounts);
        // Opened here so logIn can store the email and settings before the widget first reads
        // them.
        Utils.getInstance().prefs = Utils.getInstance().getPrefs(app);
    }

    @After
    public void tearDown() {
        service.stop(0);
        accounts.delete();
    }

    /** Logs ann in, and has the service hold these holdings for her. */
    private void logIn(String... holdings) throws Exception {
        // The service looks up widget data by email alone, so only the email has to match the one
        // stored below.
        Files.writeString(accounts.toPath(), "{\"accounts\": [{\"email\": \"ann@example.com\", \"password\": \"pw\","
                + " \"settings\": {}, \"holdings\": [" + String.join(",", holdings) + "]}]}");
        Utils.getInstance().prefs.edit().putString("email", "ann@example.com")
                .putString("settings", "{\"portfoliosCurrency\": {\"All Portfolios\": \"EUR\"}}").commit();
    }

    /**
     * Builds one holding paid once a year, in payDay's month on payDay's day. previousDividend is
     * fixed at 0.8, so a dividend of 1.0 shows as +25.0% and 2.5 as +212.5%.
     */
    private static String holding(String ticker, int shares, double dividend, LocalDate payDay) {
        return "{\"ticker\": \"" + ticker + "\", \"shares\": " + shares + ", \"dividend\": " + dividend
                + ", \"previousDividend\": 0.8, \"months\": [" + payDay.getMonthValue() + "], \"day\": " + payDay.getDayOfMonth() + "}";
    }

    /**
     * The text is captured when this is called, so anything the update changed before then counts
     * as the starting text. If the refresh ends on that same text, waitFor runs to its limit and
     * this returns it unchanged.
     */
    private String refreshedLabel(int widgetId) throws InterruptedException {
        TextView label = widgets.getViewFor(widgetId).findViewById(R.id.widgetLabel);
        String before = label.getText().toString();
        waitFor(() -> !label.getText().toString().equals(before));
        return label.getText().toString();
    }

    private long pendingRefreshLatency() {
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(WidgetService.class.getName(), jobs.get(0).getService().getClassName());
        return jobs.get(0).getMinLatencyMillis();
    }

    /**
     * Returns the intent the click started, as Robolectric records it, or null if none was
     * started.
     */
    private Intent tap(int widgetId, int viewId) {
        View view = widgets.getViewFor(widgetId).findViewById(viewId);
        view.performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsTheNextDividendCachesThePayersAndDrawsTheMonthPie() throws Exception {
        // Today is 15 June. PAID fell on 5 June, so its 10 × 1.0 counts as received and its next
        // payment is a year away. NEXT on 25 June gives 30 × 1.0 still to come, and as the
        // earliest upcoming day it yields 10 days and €30.00.
        logIn(holding("PAID", 10, 1.0, today.withDayOfMonth(5)), holding("NEXT", 30, 1.0, today.plusDays(10)));
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);

        assertEquals(app.getString(R.string.in_x_days_you_get, 10, "€30.00"), refreshedLabel(widgetId));
        assertEquals(new JSONArray("[\"PAID !10.00 (+25.0%)\", \"NEXT !30.00 (+25.0%)\"]").toString(),
                new JSONArray(Utils.getInstance().prefs.getString("payers", "")).toString());
        // received 10 of 40: a quarter clockwise from the top in green, the rest in blue
        ImageView chart = widgets.getViewFor(widgetId).findViewById(R.id.ivMonthIncome);
        Bitmap pie = ((BitmapDrawable) chart.getDrawable()).getBitmap();
        // The centre is at 46, 46. A point 30 px right and 30 px up lies 45° clockwise from the
        // top, inside the received quarter (10 of 40 is 90°), and at about 42 px it is outside the
        // white hole. The points at 135° and 315° fall in the rest of the pie. The corner lies
        // outside the circle.
        assertEquals(Utils.getInstance().green, pie.getPixel(46 + 30, 46 - 30));
        assertEquals(Utils.getInstance().blue, pie.getPixel(46 + 30, 46 + 30));
        assertEquals(Utils.getInstance().blue, pie.getPixel(46 - 30, 46 - 30));
        assertEquals(Color.rgb(228, 237, 251), pie.getPixel(1, 1));
        // the next refresh is due at 00:00:01
        assertEquals((14 * 3600 + 1) * 1000, pendingRefreshLatency());
    }

    @Test
    public void saysTodayTomorrowOrNoIncome() throws Exception {
        // The payment of 4 × 2.5 = 10 falls today, which is not before today, so it is the next
        // payment, 0 days away.
        logIn(holding("NOW", 4, 2.5, today));
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        assertEquals(app.getString(R.string.today_dividend, "€10.00"), refreshedLabel(widgetId));

        logIn(holding("SOON", 2, 2.5, today.plusDays(1)));
        // onUpdate is called directly to run a second update for the same widget id, and the file
        // just written supplies its data.
        new WidgetProvider().onUpdate(app, manager, new int[] {widgetId});
        assertEquals(app.getString(R.string.tomorrow_dividend, "€5.00"), refreshedLabel(widgetId));

        // With no holdings, the service answers 0 for both the amount and the days.
        logIn();
        new WidgetProvider().onUpdate(app, manager, new int[] {widgetId});
        assertEquals(app.getString(R.string.sorry_no_income), refreshedLabel(widgetId));
    }

    @Test
    public void showsTheServiceErrorAndRetriesInAMinute() throws Exception {
        logIn();
        // The service finds no account for this email and answers with an error, whose text the
        // widget shows as it is.
        Utils.getInstance().prefs.edit().putString("email", "gone@example.com").commit();
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);

        assertEquals("Unknown account: please log in again", refreshedLabel(widgetId));
        assertEquals(60000, pendingRefreshLatency());
    }

    @Test
    public void withNobodyLoggedInAsksForALoginAndTheTapsLeadOn() {
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);

        TextView label = widgets.getViewFor(widgetId).findViewById(R.id.widgetLabel);
        assertEquals(app.getString(R.string.widget_reload), label.getText().toString());
        assertEquals(PayersList.class.getName(), tap(widgetId, R.id.widgetLabel).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), tap(widgetId, R.id.ivMonthIncome).getComponent().getClassName());
        // No launcher activity is registered for the package used in the next test, so the logo
        // opens the configure screen.
        assertEquals(MainActivity.class.getName(), tap(widgetId, R.id.ivLogo).getComponent().getClassName());
    }

    @Test
    public void logoOpensTheMainAppWhenItIsInstalled() throws Exception {
        ComponentName mainApp = new ComponentName("com.gartatra.stockdivm", "com.gartatra.stockdivm.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mainApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mainApp, launcher);
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);

        assertEquals(mainApp, tap(widgetId, R.id.ivLogo).getComponent());
    }

    @Test
    public void theScheduledJobRefreshesTheWidget() throws Exception {
        // The widget is created before logIn, so its first update has no login and shows
        // widget_reload. The job's refresh then reads the login.
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        logIn(holding("NEXT", 30, 1.0, today.plusDays(10)));

        Robolectric.setupService(WidgetService.class).onStartJob(null);
        assertEquals(app.getString(R.string.in_x_days_you_get, 10, "€30.00"), refreshedLabel(widgetId));
    }
}
