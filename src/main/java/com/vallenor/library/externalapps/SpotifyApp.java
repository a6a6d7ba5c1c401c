/*
 * Describes the Spotify app as an ExternalApp that accepts both its own scheme and
 * open.spotify.com web links.
 */
package com.vallenor.library.externalapps;

import com.vallenor.library.R;

public class SpotifyApp extends ExternalApp {
	public static final String APP_ID = "SPOTIFY";
	private static final String APP_NAME = "Spotify";
	private static final String APP_SCHEME = "spotify://";
	private static final String[] ACCEPTED_URLS = new String[] { "https://open.spotify.com/" };
	private static final String EXTERNAL_APP_PACKAGE = "com.spotify.music";

	public SpotifyApp() {
		super(APP_ID, APP_NAME);
		scheme = APP_SCHEME;
		appPackage = EXTERNAL_APP_PACKAGE;
		failureInstructionsMessage = context.getString(R.string.dialog_download_spotify_message);

		acceptedURLs = ACCEPTED_URLS;
	}

	/**
	 * Only the scheme form passes here; web links accepted by isValidUrl are not accepted by this
	 * check.
	 */
	public static boolean isValidSpotifyUrl(String url) {
		return url.startsWith(APP_SCHEME);
	}
}
