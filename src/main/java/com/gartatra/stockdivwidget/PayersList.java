/*
 * Shows the stored payer list in a dialog-style window sized to 90% of the screen width, reading
 * everything from the shared encrypted prefs. Entries come from a JSON string array under
 * "payers"; when no email is stored, the only row is a reload hint instead. The currency symbol
 * for "All Portfolios" in the stored settings replaces each "!" in an entry, and the text color
 * follows the sign shown in parentheses. Any exception during setup is swallowed and leaves the
 * list with no adapter.
 */
package com.gartatra.stockdivwidget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class PayersList extends Activity {
    private void setWindowWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Multiplies before dividing so the integer result keeps precision; for example, 1080 px
        // gives 1080 * 90 / 100 = 972 px.
        lp.width = width * 90/100;
        getWindow().setAttributes(lp);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payers_list);
        setWindowWidth();

        ListView lvPayers = findViewById(R.id.lvPayers);
        ArrayAdapter arrayAdapter = null;
        try {
            if (Utils.getInstance().prefs == null) Utils.getInstance().prefs = Utils.getInstance().getPrefs(this);

            String error = Utils.getInstance().prefs == null || "".equalsIgnoreCase(Utils.getInstance().prefs.getString("email", "")) ?
                    getString(R.string.widget_reload) : "";
            ArrayList<String> payers;
            if (error.isEmpty()) {
                String pref = Utils.getInstance().prefs.getString("payers", "");
                Objects.requireNonNull(pref);
                payers = !pref.isEmpty() ?
                        new Gson().fromJson(pref,
                                new TypeToken<ArrayList<String>>(){}.getType()) : null;
                // A missing pref and an empty array both end in the same single placeholder row.
                if (payers == null || payers.size() == 0) {
                    payers = new ArrayList<>();
                    payers.add("No payers in sight");
                }
            } else {
                payers = new ArrayList<>();
                payers.add(error);
            }

            String settings = Utils.getInstance().prefs.getString("settings", "{}");
            Objects.requireNonNull(settings);
            JSONObject userSettings = new JSONObject(settings);
            // An empty stored settings object is replaced by a default one, whose empty
            // portfoliosCurrency makes the currency below fall back to USD.
            if (userSettings.toString().equals("{}")) userSettings = new JSONObject("{dateFormat: \"yyyy-MM-dd\"," +
                    "defaultTax: 0, portfoliosCurrency: {},screenerFilters: [],portfolioStructures: []," +
                    "lastFilter: \"\",lastStructure: \"\", portfolioGroups: [] }");
            String currency = userSettings.has("portfoliosCurrency") &&
                    userSettings.getJSONObject("portfoliosCurrency").has("All Portfolios") ?
                    userSettings.getJSONObject("portfoliosCurrency").getString("All Portfolios") : "USD";
            // Takes the first character of the formatted amount 1; for example, "$1.00" gives "$".
            String cSymbol = Utils.getInstance().formatCurrency(1, currency).substring(0, 1);

            arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, payers) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    // "(-" marks a negative change and is tested before the plain "(", since every
                    // negative entry also contains "(".
                    if (view.getText().toString().contains("(-"))
                        view.setTextColor(Utils.getInstance().red);
                    else if (view.getText().toString().contains("("))
                        view.setTextColor(Utils.getInstance().green);
                    else
                        view.setTextColor(Color.BLACK);
                    view.setTypeface(null, Typeface.BOLD);
                    view.setText(view.getText().toString().replace("!", cSymbol));
                    return view;
                }
            };
        }catch (Exception ignored) {}
        lvPayers.setAdapter(arrayAdapter);
        MaterialButton btnDismiss = findViewById(R.id.btnDismiss);
        btnDismiss.setOnClickListener(v -> finish());
    }
}
