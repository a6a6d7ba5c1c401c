/*
 * STAND-IN for the platform's push service in tests: Firebase's token comes from Google's servers
 * through Play services, which a test has not, so this shadow gives the install a fixed token.
 */
package com.vallenor.library;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    public static final String TOKEN = "test-push-token";

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
