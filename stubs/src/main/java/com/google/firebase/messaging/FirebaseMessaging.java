/*
 * STAND-IN for Firebase Messaging's registration token (com.google.firebase:firebase-messaging),
 * which is not available in this build. It keeps the real API shape that the app uses
 * (FirebaseMessaging.getInstance().getToken() giving a Task<String>), but this install never has
 * a push token: the task completes at once with a null result. Drop this class when the real
 * library is on the class path.
 */
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    @NonNull
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * No push service here, so there is no token: the result is null.
     */
    @NonNull
    public Task<String> getToken() {
        return Tasks.forResult(null);
    }
}
