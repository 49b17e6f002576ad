/*
 * Serves as the configuration screen for an app widget. It reads the widget ID from the launching
 * intent and validates an email and a twice-typed password. It then logs in and fetches user
 * settings through Utils, with each reply arriving in a nested callback. On success it stores the
 * credentials and settings in the shared encrypted prefs, relabels the widget, schedules the
 * update job and returns RESULT_OK with the widget ID. Any failure only writes a message into
 * tvPlans and leaves the screen open.
 */
package com.gartatra.stockdivwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    int appWidgetId;
    private TextView tvPlans;
    /**
     * Closes the soft keyboard using the focused view's window token; when nothing has focus, a
     * new View is created so there is still a view to ask for a token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that leaving the screen by any path other than a successful
        // save reports cancellation to the widget host, which then does not keep the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_main);
        Toolbar mTopToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mTopToolbar);
        // Prefs are opened lazily here since the widget host starts this screen before any update.
        try { if (Utils.getInstance().prefs == null) Utils.getInstance().prefs = Utils.getInstance().getPrefs(this); } catch (Exception ignored) {}
        Bundle extras = getIntent().getExtras();
        // Without extras, appWidgetId keeps its field default of 0.
        if (extras != null)
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        TextView tvInfo = findViewById(R.id.tvInfo);
        tvInfo.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.sampleapp.example"))));

        tvPlans = findViewById(R.id.tvPlans);
        EditText etEmail = findViewById(R.id.etEmail);
        EditText etPassword = findViewById(R.id.etPassword);
        EditText etCPassword = findViewById(R.id.etCPassword);
        MaterialButton btnSaveSettings = findViewById(R.id.btnSaveSettings);

        btnSaveSettings.setOnClickListener(v -> {
            tvPlans.setText(getString(R.string.please_wait));
            MainActivity.hideKeyboard(this);
            // The checks run in order and each failure returns early, so only the first problem is
            // shown; for example, a valid email with mismatched passwords shows missing_passwords.
            if (etEmail.getText().toString().isEmpty() ||
                    !Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString()).matches()) {
                tvPlans.setText(getString(R.string.invalid_email));
                return;
            }
            if (etPassword.getText().toString().isEmpty() || etCPassword.getText().toString().isEmpty() ||
                    !etCPassword.getText().toString().equals(etPassword.getText().toString())) {
                tvPlans.setText(getString(R.string.missing_passwords));
                return;
            }

            SharedPreferences.Editor editor = Utils.getInstance().prefs.edit();
            // The email is stored before login because PostRequester reads it back from the prefs
            // when it builds the request parameters.
            editor.putString("email", etEmail.getText().toString());editor.apply();
            Utils.getInstance().login(etPassword.getText().toString(), this, response -> {
                try {
                    JSONObject loginJson = new JSONObject(response);
                    if (loginJson.has("error")) {
                        tvPlans.setText(loginJson.getString("error"));
                        return;
                    } else if (!(loginJson.get("result") instanceof String) && !loginJson.getBoolean("result")) {
                        tvPlans.setText(getString(R.string.invalid_username_password));
                        return;
                    }
                    Utils.getInstance().getUserSettings(this, loginJson.getString("result"), settingsResponse -> {
                        try {
                            JSONObject settingsJson = new JSONObject(settingsResponse);
                            if (settingsJson.has("error")) {
                                tvPlans.setText(settingsJson.getString("error"));
                                return;
                            }

                            tvPlans.setText(getString(R.string.all_is_good));

                            if (!"".equals(Utils.getInstance().prefs.getString("email", ""))) {
                                SharedPreferences.Editor settingsEditor = Utils.getInstance().prefs.edit();
                                settingsEditor.putString("email", etEmail.getText().toString());
                                settingsEditor.putString("password", etPassword.getText().toString());
                                // The settings arrive as a JSON string inside result and are
                                // parsed and re-serialized, so a malformed value throws and shows
                                // server_down_maint instead of being saved.
                                settingsEditor.putString("settings", new JSONObject(settingsJson.getString("result")).toString());
                                settingsEditor.apply();
                            }

                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

                            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_layout);
                            views.setTextViewText(R.id.widgetLabel, getString(R.string.refresh_minute));
                            // The new label is visible right away, before the scheduled job first
                            // runs.
                            appWidgetManager.updateAppWidget(appWidgetId, views);

                            // Passing true sets a 60-second minimum delay instead of waiting until
                            // just after midnight.
                            Utils.getInstance().scheduleJob(MainActivity.this, true);

                            Intent resultValue = new Intent();
                            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            // Returning the same widget ID with RESULT_OK tells the host that
                            // configuration finished, so the widget is kept.
                            setResult(RESULT_OK, resultValue);
                            finish();
                        } catch (Exception jsonException) {tvPlans.setText(getString(R.string.server_down_maint));}
                    });
                } catch (Exception jsonException) {tvPlans.setText(getString(R.string.server_down_maint));}
            });
        });
    }
}
