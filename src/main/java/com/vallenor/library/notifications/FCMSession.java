package com.vallenor.library.notifications;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutionException;

/**
 * The push registration token of this install, the device id the Apps devices API knows it by.
 */
public final class FCMSession {
    private static final String TAG = "FCMSession";

    private FCMSession() {
    }

    /**
     * Blocks until the push service answers, so it must run off the main thread.
     *
     * @return the token, or null when the push service has none to give.
     */
    @Nullable
    @WorkerThread
    public static String getRegistrationToken(Context context) {
        try {
            return Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (ExecutionException e) {
            Log.w(TAG, "getRegistrationToken() no token", e);
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
