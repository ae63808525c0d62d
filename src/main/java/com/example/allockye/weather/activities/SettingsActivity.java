/*
 * Hosts a preference screen built from R.xml.preferences, whose feedback entry opens
 * FeedbackDialog with this fragment as its target. When the dialog returns RESULT_OK,
 * onActivityResult posts the sender and message to /feedback on the server from the server
 * setting. The post runs in an AsyncTask, and a toast then tells whether the server answered 200.
 */
package com.example.allockye.weather.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import com.example.allockye.weather.R;
import com.example.allockye.weather.Settings;
import com.example.allockye.weather.Utils;
import com.example.allockye.weather.dialogs.FeedbackDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The units of Settings.Params, and the feedback that FeedbackDialog collects.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // it, so adding it again would give a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Request code that marks the dialog's result as feedback.
         */
        private static final int REQUEST_FEEDBACK = 0;
        private static final String DIALOG_FEEDBACK = "DialogFeedback";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // Expects the preferences XML to hold a preference with the key feedback.
            findPreference("feedback").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            FeedbackDialog dialog = new FeedbackDialog();
                            // The target fragment lets the dialog deliver its result to
                            // onActivityResult here.
                            dialog.setTargetFragment(SettingsFragment.this, REQUEST_FEEDBACK);
                            dialog.show(getFragmentManager(), DIALOG_FEEDBACK);
                            return true;
                        }
                    });
        }

        /**
         * Sends the feedback off the main thread to the server of the server setting; without
         * one it is not sent.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any other request, or a cancelled dialog, sends nothing.
            if (requestCode != REQUEST_FEEDBACK || resultCode != Activity.RESULT_OK) {
                return;
            }
            // LinkedHashMap keeps sender before message in insertion order.
            final Map<String, Object> params = new LinkedHashMap<>();
            params.put("sender", data.getStringExtra(FeedbackDialog.ARG_SENDER));
            params.put("message", data.getStringExtra(FeedbackDialog.ARG_MESSAGE));
            final String server = Settings.getServer(getContext());
            // The toast uses the application context, which outlives the fragment, since the
            // fragment may be gone when the task ends.
            final Context context = getContext().getApplicationContext();

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // A null server, any response other than 200 or any exception counts as
                        // not sent.
                        return server != null
                                && Utils.sendPOST(server + "/feedback", params) == 200;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean sent) {
                    // onPostExecute runs on the main thread, where a toast must be shown.
                    Toast.makeText(context,
                            sent ? R.string.feedback_sent : R.string.feedback_not_sent,
                            Toast.LENGTH_SHORT).show();
                }
            }.execute();
        }
    }
}
