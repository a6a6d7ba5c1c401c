package com.vallenor.library;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Server addresses and screen measures of the app. The server base address is the string
 * resource config_server_url (ending in "/").
 */
public class Config {

    /** Banners are shown at the full width of the screen, 8:3 (the church banner images' ratio). */
    private static final int BANNER_RATIO_WIDTH = 8;
    private static final int BANNER_RATIO_HEIGHT = 3;

    private final String serverUrl;

    public Config(@NonNull Context context) {
        String url = context.getString(R.string.config_server_url);
        serverUrl = url.endsWith("/") ? url : url + "/";
    }

    /**
     * Address of the church document: {base}churches/{churchId}.xml.
     */
    @NonNull
    public String getChurchInfoUrl(@NonNull String churchId) {
        return serverUrl + "churches/" + churchId + ".xml";
    }

    /**
     * Width in pixels of a banner: the width of the screen.
     */
    public static int getBannerViewWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Height in pixels of a banner shown at {@link #getBannerViewWidth(Context)}.
     */
    public static int getBannerViewHeight(Context context) {
        return getBannerViewWidth(context) * BANNER_RATIO_HEIGHT / BANNER_RATIO_WIDTH;
    }
}
