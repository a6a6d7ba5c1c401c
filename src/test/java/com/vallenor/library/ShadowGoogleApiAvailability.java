/*
 * STAND-IN for the host's Google Play services: Robolectric's own Play services shadows are not
 * served for Robolectric 4.18, so this shadow answers GoogleApiAvailability's availability check
 * (available unless a test says otherwise).
 */
package com.vallenor.library;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static int availability = ConnectionResult.SUCCESS;

    public static void setAvailability(int result) {
        availability = result;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    @Resetter
    public static void reset() {
        availability = ConnectionResult.SUCCESS;
    }
}
