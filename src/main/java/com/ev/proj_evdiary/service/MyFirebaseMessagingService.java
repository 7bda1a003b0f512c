/*
 * Receives Firebase Cloud Messaging callbacks and turns them into local broadcasts. A new token is
 * saved in the private "ah_firebase" preferences under "regId" and announced as
 * "registrationComplete". Each incoming message has its "message" data value sent on as a
 * "pushNotification" broadcast.
 */
package com.ev.proj_evdiary.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit();
        editor.putString("regId", token);
        // commit writes synchronously, so the token is already stored when any receiver of the
        // broadcast reads it.
        editor.commit();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("message", remoteMessage.getData().get("message"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }
}
