/*
 * Handles a request to move one queue item, given by an item id, to a target position. It checks
 * the request first, and each early exit completes it through setResult with a status wrapped in
 * zzdo. Only the final path sends anything, passing the item id, an insert-before id and optional
 * custom data, and that path sets no result itself.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.Locale;

import org.json.JSONObject;

final class zzdc extends zzdp {
    final RemoteMediaPlayer i;

    final JSONObject h;

    final int g;

    final int f;

    zzdc(RemoteMediaPlayer mediaPlayer, GoogleApiClient apiClient, int itemId, int newIndex, JSONObject customData) {
        super(mediaPlayer, apiClient);
        this.i = mediaPlayer;
        this.f = itemId;
        this.g = newIndex;
        this.h = customData;
    }

    @Override
    protected final void zza(com.google.android.gms.cast.internal.zzw castClient) {
        // A lookup result of -1 ends the request with status 0, and nothing is sent.
        int index = RemoteMediaPlayer.a(i, f);
        zzdo result;
        if (index == -1) {
            Status status = new Status(0);
            result = new zzdo(this, status);
            setResult(result);
            return;
        }
        int newIndex = this.g;
        int newIdIndex = 0;
        // A negative target is rejected with status 2001 and a message naming the value. An
        // unchanged position succeeds at once without any call.
        if (newIndex < 0) {
            String message = String.format(Locale.ROOT, "Invalid request: Invalid newIndex %d.",
                    new Object[] { Integer.valueOf(this.g) });
            Status status = new Status(2001, message);
            result = new zzdo(this, status);
            setResult(result);
            return;
        }
        if (index == newIndex) {
            Status status = new Status(0);
            result = new zzdo(this, status);
            setResult(result);
            return;
        }
        MediaStatus mediaStatus = i.getMediaStatus();
        if (mediaStatus == null) {
            String message = String.format(Locale.ROOT, "Invalid request: Invalid MediaStatus", new Object[0]);
            Status status = new Status(2001, message);
            result = new zzdo(this, status);
            setResult(result);
            return;
        }
        int targetIndex = this.g;
        // Moving forward inserts before the item after the target position
        MediaQueueItem insertBeforeItem = mediaStatus.getQueueItem(targetIndex > index ? targetIndex + 1 : targetIndex);
        if (insertBeforeItem != null)
            newIdIndex = insertBeforeItem.getItemId();
        RemoteMediaPlayer.c(i).zzz(c(), new int[] { this.f }, newIdIndex,
                this.h);
    }
}
