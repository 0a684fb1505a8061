/*
 * Parse push receiver that lets pushes through only while a Parse user is logged in. When a push
 * is opened, it brings the app's activity to the front with the push extras attached and records
 * the open in Parse analytics.
 */
package com.garverio.mobile;

import android.content.Context;
import android.content.Intent;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import org.json.JSONObject;

public class customParsePushBroadcastReceiver extends ParsePushBroadcastReceiver  {

    public customParsePushBroadcastReceiver(){
        super();
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {

        JSONObject pushData = getPushData(intent);
        pushData.optString("uri");

        // Starting from a receiver context needs FLAG_ACTIVITY_NEW_TASK, and REORDER_TO_FRONT
        // brings an existing instance forward instead of stacking another.
        Intent i = new Intent(context, getActivity(context, intent));
        i.putExtras(intent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ParseAnalytics.trackAppOpenedInBackground(intent);
        context.startActivity(i);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        final ParseUser user = ParseUser.getCurrentUser();
        if(user != null) {
            // With no current user the push is dropped before the base class can handle or show
            // it.
            super.onPushReceive(context, intent);
        }
    }
}
