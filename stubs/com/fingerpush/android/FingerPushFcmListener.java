/*
 * Stand-in for the FingerPush SDK (the client of a push server that cannot be reached here):
 * hands a Firebase message's data to onMessage as a Bundle with "data."-prefixed keys.
 */
package com.fingerpush.android;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public abstract class FingerPushFcmListener extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString("data." + entry.getKey(), entry.getValue());
        }
        onMessage(getApplicationContext(), bundle);
    }

    public abstract void onMessage(Context context, Bundle bundle);
}
