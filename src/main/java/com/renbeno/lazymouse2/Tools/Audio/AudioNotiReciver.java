/*
 * Records toggles sent by the audio notification as booleans in the default shared preferences.
 * onReceive reads the action and a state extra, logs both, and writes record_key for the record
 * action and cancel_key for any other action.
 */
package com.renbeno.lazymouse2.Tools.Audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renbeno.lazymouse2.Helper;

public class AudioNotiReciver extends BroadcastReceiver {

    public static final String RECORD_ACTION = "record_action";
    public static final String CANCEL_ACTION = "cancel_action";
    public static final String STATE_KEY = "state_key";
    private static final String TAG = "AudioReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without the extra stores false.
        boolean state = intent.getBooleanExtra(STATE_KEY, false);
        Helper.log(Log.INFO, TAG, "Action: " + action);
        Helper.log(Log.INFO, TAG, "State: " + state);
        // Anything other than the record action, not only the cancel action, lands in cancel_key.
        if (action.equals(RECORD_ACTION))
            changeRecordState(context, state);
        else
            changeCancelState(context, state);
    }

    private void changeRecordState(Context context, boolean state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("record_key", state);
        // apply commits to memory at once and writes to disk in the background.
        editor.apply();
    }

    private void changeCancelState(Context context, boolean state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("cancel_key", state);
        editor.apply();
    }
}
