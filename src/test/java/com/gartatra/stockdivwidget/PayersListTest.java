/*
 * Checks the payers screen, which lists the rows cached under "payers" in the app's preferences.
 * Each '!' becomes the symbol of the All Portfolios currency. A row with a rise is green, a fall
 * red and no change black. When no email is stored, the list holds one row asking to reload.
 */
package com.gartatra.stockdivwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayersListTest {
    @Before
    public void openPrefs() throws Exception {
        // The preferences are opened before the screen starts, so the test can write the values
        // the screen will read.
        Utils.getInstance().prefs = Utils.getInstance().getPrefs(RuntimeEnvironment.getApplication());
    }

    private static TextView row(PayersList activity, int position) {
        ListView list = activity.findViewById(R.id.lvPayers);
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsCachedPayersInTheirColoursWithTheCurrencySymbol() {
        // commit writes synchronously, so the values are in place before the activity reads them.
        // With EUR, "KO !61.20 (+5.2%)" is shown as "KO €61.20 (+5.2%)".
        Utils.getInstance().prefs.edit().putString("email", "ann@example.com")
                .putString("settings", "{\"portfoliosCurrency\": {\"All Portfolios\": \"EUR\"}}")
                .putString("payers", "[\"KO !61.20 (+5.2%)\", \"O !23.72 (-1.9%)\", \"JNJ !49.60\"]").commit();
        PayersList activity = Robolectric.setupActivity(PayersList.class);

        assertEquals(3, ((ListView) activity.findViewById(R.id.lvPayers)).getAdapter().getCount());
        assertEquals("KO €61.20 (+5.2%)", row(activity, 0).getText().toString());
        assertEquals(Utils.getInstance().green, row(activity, 0).getCurrentTextColor());
        assertEquals("O €23.72 (-1.9%)", row(activity, 1).getText().toString());
        assertEquals(Utils.getInstance().red, row(activity, 1).getCurrentTextColor());
        assertEquals("JNJ €49.60", row(activity, 2).getText().toString());
        assertEquals(Color.BLACK, row(activity, 2).getCurrentTextColor());

        activity.findViewById(R.id.btnDismiss).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForANewLoginWhenNobodyIsLoggedIn() {
        PayersList activity = Robolectric.setupActivity(PayersList.class);

        // This test stores nothing, so no email is found and the single reload row replaces the
        // list.
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvPayers)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.widget_reload), row(activity, 0).getText().toString());
    }
}
