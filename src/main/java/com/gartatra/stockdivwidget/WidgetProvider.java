/*
 * Keeps the home-screen widget showing the next expected dividend and a pie of this month's
 * received versus remaining income. A scheduled-update broadcast or a system update leads to
 * onUpdate. onUpdate builds views for every widget of this provider and wires their tap targets.
 * When an email is stored in the shared prefs, it also calls updateWidgetContent, which reads user
 * settings and requests today's widget data through Utils. In the callback the label is set,
 * payers are saved, the chart is drawn, the views are pushed and the next job is scheduled.
 */
package com.gartatra.stockdivwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction() != null) {
                // WidgetService sends this action, and the intent carries no widget ids, so they
                // are looked up for this provider's component.
                if (intent.getAction().equals(Utils.getInstance().ACTION_SCHEDULED_UPDATE)) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, WidgetProvider.class);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    //force all widget update
                    onUpdate(context, appWidgetManager, appWidgetIds);
                }
            }
        } catch (Exception e) {
        }
        // Exceptions above are swallowed so the standard widget broadcasts still reach the base
        // class, which dispatches them to onUpdate and the other callbacks.
        super.onReceive(context, intent);
    }

    private void updateWidgetContent(RemoteViews views, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        final String email = Utils.getInstance().prefs.getString("email", "");
        // With no email stored nothing is fetched; onUpdate already shows the reload text in that
        // case.
        if (! Objects.requireNonNull(email).isEmpty()) {
            // Held in an AtomicBoolean so the lambda below, which can only capture effectively
            // final locals, can flip it to request the error variant of the job.
            final AtomicBoolean scheduleJob = new AtomicBoolean(false);
            try {
                String settings = Utils.getInstance().prefs.getString("settings", "{}");
                JSONObject settingsJson = new JSONObject(Objects.requireNonNull(settings));
                // Empty settings get defaults. Only portfoliosCurrency is read later, and the
                // default map has no "All Portfolios" key, so the currency stays USD.
                if (settingsJson.toString().equals("{}")) {
                    settingsJson = new JSONObject("{dateFormat: \"yyyy-MM-dd\"," +
                            "defaultTax: 0, portfoliosCurrency: {}," +
                            "screenerFilters: []," +
                            "portfolioStructures: []," +
                            "lastFilter: \"\"," +
                            "lastStructure: \"\", " +
                            "portfolioGroups: [] }");
                }
                final JSONObject userSettings = settingsJson;
                // The date is always sent with the fixed yyyy-MM-dd pattern, independent of the
                // dateFormat value in the user's settings.
                Utils.getInstance().getWidgetData(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), context, response -> {
                    try {
                        JSONObject widgetData;
                        // Any response whose raw text contains "error" is parsed and its error
                        // field is thrown, so the catch below shows it as the label; otherwise the
                        // payload is read from "result".
                        if (response.contains("error")) {
                            throw new Exception(new JSONObject(response).getString("error"));
                        }
                        widgetData = new JSONObject(response).getJSONObject("result");
                        String userCurrency = "USD";
                        if (userSettings.has("portfoliosCurrency") && userSettings.getJSONObject("portfoliosCurrency").has("All Portfolios")) {
                            userCurrency = userSettings.getJSONObject("portfoliosCurrency").getString("All Portfolios");
                        }
                        // An amount of exactly 0 means no upcoming income. Otherwise 0 days reads
                        // as today and 1 as tomorrow, and any other count is formatted with its
                        // number, e.g. 5 days and 12.5 give in_x_days_you_get with 5 and 12.5
                        // formatted in the user currency.
                        if (widgetData.getDouble("nextDivAmount") == 0) {
                            views.setTextViewText(R.id.widgetLabel, context.getString(R.string.sorry_no_income));
                        } else {
                            if (widgetData.getInt("nextDivDays") == 0) {
                                views.setTextViewText(R.id.widgetLabel, context.getString(R.string.today_dividend, Utils.getInstance().formatCurrency(widgetData.getDouble("nextDivAmount"), userCurrency)));
                            } else {
                                if (widgetData.getInt("nextDivDays") == 1) {
                                    views.setTextViewText(R.id.widgetLabel, context.getString(R.string.tomorrow_dividend, Utils.getInstance().formatCurrency(widgetData.getDouble("nextDivAmount"), userCurrency)));
                                } else {
                                    views.setTextViewText(R.id.widgetLabel, context.getResources().getString(R.string.in_x_days_you_get,
                                            widgetData.getInt("nextDivDays"),
                                            Utils.getInstance().formatCurrency(widgetData.getDouble("nextDivAmount"), userCurrency)));
                                }
                            }
                        }
                        // The raw payers string replaces any previous value under "payers" in
                        // prefs.
                        SharedPreferences.Editor editor = Utils.getInstance().prefs.edit();
                        editor.putString("payers", widgetData.getString("payers"));
                        editor.apply();
                        createMonthChart(context, widgetData.getDouble("monthReceived"), widgetData.getDouble("monthRemain"), views);
                    } catch (Exception e) {
                        views.setTextViewText(R.id.widgetLabel, e.getMessage());
                        scheduleJob.set(true);
                    } finally {
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                        Utils.getInstance().scheduleJob(context, scheduleJob.get());
                    }
                });
            } catch (Exception e) {
                // Covers failures before the callback runs, such as unparsable stored settings or
                // getWidgetData throwing; the message becomes the label.
                views.setTextViewText(R.id.widgetLabel, e.getMessage());
                scheduleJob.set(true);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Declared outside the loop so the catch can label and push the views of the widget being
        // processed when the failure happened.
        RemoteViews views = null;

        try {
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            // The passed ids are replaced by a fresh lookup, so every widget of this provider is
            // refreshed whatever the caller sent.
            appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            for (int appWidgetId : appWidgetIds) {
                views = new RemoteViews(context.getPackageName(),
                        R.layout.widget_layout);

                // If the singleton has no prefs yet, they are loaded from this context before any
                // read.
                if (Utils.getInstance().prefs == null) {
                    Utils.getInstance().prefs = Utils.getInstance().getPrefs(context);
                }

                if (Utils.getInstance().prefs == null || "".equalsIgnoreCase(Utils.getInstance().prefs.getString("email", ""))) {
                    views.setTextViewText(R.id.widgetLabel, context.getString(R.string.widget_reload));
                } else {
                    updateWidgetContent(views, context, appWidgetManager, appWidgetId);
                }

                // Tapping the label opens PayersList and tapping the chart opens MainActivity;
                // both use request code 0 but target different activities, so they stay separate
                // PendingIntents.
                Intent payersIntent = new Intent(context, PayersList.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, payersIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.widgetLabel, pendingIntent);

                Intent mainIntent = new Intent(context, MainActivity.class);
                pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.ivMonthIncome, pendingIntent);

                // The logo opens the package com.gartatra.stockdivm when Utils reports it
                // installed, otherwise MainActivity. If getLaunchIntentForPackage returns null,
                // the logo gets no tap action.
                boolean isSDInstalled = Utils.getInstance().isSDInstalled(context.getPackageManager());
                if (isSDInstalled) {
                    mainIntent = context.getPackageManager().getLaunchIntentForPackage("com.gartatra.stockdivm");
                }
                if (mainIntent != null) {
                    pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
                    views.setOnClickPendingIntent(R.id.ivLogo, pendingIntent);
                }
                // With nobody logged in no callback pushes the views, so they are pushed here.
                if ("".equalsIgnoreCase(Utils.getInstance().prefs.getString("email", ""))) appWidgetManager.updateAppWidget(appWidgetId, views);

            }
        } catch (Exception e) {
            // The views of the widget being processed are labeled and pushed to every widget, and
            // the job is scheduled with the error variant so that the refresh is retried.
            if (views != null) {
                views.setTextViewText(R.id.widgetLabel, "error: " + e.getMessage());
                appWidgetManager.updateAppWidget(appWidgetIds, views);
            }
            Utils.getInstance().scheduleJob(context, true);
        }

    }

    /**
     * RemoteViews cannot host a chart view, so a PieChart is built off-screen without legend,
     * labels or touch handling, and its bitmap fills the ivMonthIncome image. For example, 30
     * received and 70 remaining give a green slice of 30% and a blue one of 70%.
     */
    private void createMonthChart(Context context, double totalReceived, double totalRemain, RemoteViews rv) {
        PieChart pieChart = new PieChart(context);

        pieChart.setNoDataText(context.getString(R.string.waiting_for_data));
        pieChart.setClickable(false);
        pieChart.setContextClickable(false);
        pieChart.getLegend().setEnabled(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setDrawEntryLabels(false);
        pieChart.setHighlightPerTapEnabled(false);

        pieChart.setDrawCenterText(true);
        pieChart.setCenterText(context.getString(R.string.monthly_first_letter));
        pieChart.setCenterTextSize(6);
        pieChart.setBackgroundColor(Color.rgb(228, 237, 251));

        ArrayList<PieEntry> yValues = new ArrayList<>();

        yValues.add(new PieEntry((float) totalReceived, context.getString(R.string.received)));
        yValues.add(new PieEntry((float) totalRemain, context.getString(R.string.remain)));

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Utils.getInstance().green);
        colors.add(Utils.getInstance().blue);

        PieDataSet dataSet = new PieDataSet(yValues, "");
        dataSet.setDrawValues(false);
        dataSet.setColors(colors);

        PieData pieData = new PieData(dataSet);
        pieData.setHighlightEnabled(true);

        pieChart.setData(pieData);
        // The chart is never attached to a window, so it is laid out by hand at 92 by 92 pixels;
        // without a size the bitmap would have no area.
        pieChart.layout(0, 0, 92, 92);

        pieChart.invalidate();
        rv.setImageViewBitmap(R.id.ivMonthIncome, pieChart.getChartBitmap());
    }

}
