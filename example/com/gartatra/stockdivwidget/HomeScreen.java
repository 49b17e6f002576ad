/*
 * Walks through the app as a user would, inside Robolectric and against a local DividendService.
 * It adds a widget, logs in on the widget's configure screen, runs the scheduled job and opens the
 * payers screen, printing what each step shows. One label view, taken from the widget host at the
 * start, is read throughout, so the code relies on the host applying each update to that same
 * view.
 */
package com.gartatra.stockdivwidget;

import static com.gartatra.stockdivwidget.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import service.DividendService;

/**
 * Example, not part of the test run: plays the phone's home screen for the app, with the service
 * stand-in serving the accounts file given as -Daccounts (stubs/accounts.json by default). It adds
 * a widget, logs in on the configure screen with -Demail and -Dpassword, runs the scheduled
 * refresh and opens the payers list from the widget's label, printing what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    @Test
    public void run() throws Exception {
        HttpsServer service = DividendService.start(new File(System.getProperty("accounts", "stubs/accounts.json")));
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        TextView label = widgets.getViewFor(widgetId).findViewById(R.id.widgetLabel);

        MainActivity configure = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        ((EditText) configure.findViewById(R.id.etEmail)).setText(System.getProperty("email", ""));
        ((EditText) configure.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
        ((EditText) configure.findViewById(R.id.etCPassword)).setText(System.getProperty("password", ""));
        configure.findViewById(R.id.btnSaveSettings).performClick();
        TextView message = configure.findViewById(R.id.tvPlans);
        // Because && binds tighter than ||, the wait ends when the screen closes or when its
        // message is neither the wait text nor the all-is-good text. waitFor also returns after
        // about 10 s if neither happens, so the printout may show an unfinished state.
        waitFor(() -> configure.isFinishing() || !message.getText().toString().equals(app.getString(R.string.please_wait))
                && !message.getText().toString().equals(app.getString(R.string.all_is_good)));
        System.out.println("Configure screen: " + message.getText());
        System.out.println("Widget: " + label.getText());

        String before = label.getText().toString();
        // The job is started directly with null parameters. The text is captured first because the
        // wait below ends only on a change, so a refresh that ends on the same text lasts the
        // whole wait.
        Robolectric.setupService(WidgetService.class).onStartJob(null);
        waitFor(() -> !label.getText().toString().equals(before));
        System.out.println("Widget after the scheduled refresh: " + label.getText());

        label.performClick();
        // Clicking the label only records the intent it starts, so the payers screen is built by
        // hand from that recorded intent.
        PayersList payers = Robolectric.buildActivity(PayersList.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView rows = payers.findViewById(R.id.lvPayers);
        ListAdapter adapter = rows.getAdapter();
        System.out.println("Payers list:");
        // A null adapter prints no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            System.out.println("  " + ((TextView) adapter.getView(i, null, rows)).getText());
        service.stop(0);
    }
}
