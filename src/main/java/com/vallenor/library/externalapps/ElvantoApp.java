/*
 * Describes the Elvanto app as an ExternalApp with a fixed id, name, URL scheme, store package and
 * install-instructions message.
 */
package com.vallenor.library.externalapps;

import com.vallenor.library.R;

public class ElvantoApp extends ExternalApp {
	public static final String APP_ID = "ELVANTO";
	private static final String APP_NAME = "Elvanto";
	private static final String EXTERNAL_APP_SCHEMA = "elvanto://";
	private static final String EXTERNAL_APP_PACKAGE = "com.elvanto.elvanto";

	public ElvantoApp() {
		super(APP_ID, APP_NAME);
		scheme = EXTERNAL_APP_SCHEMA;
		appPackage = EXTERNAL_APP_PACKAGE;
		// The inherited context field is set by its initializer before this constructor body runs,
		// so it can be used here.
		failureInstructionsMessage = context.getString(R.string.dialog_download_elvanto_message);
	}

	/**
	 * Only the scheme prefix is checked; no other URL forms are accepted.
	 */
	public static boolean isValidElvantoUrl(String url) {
		return url.startsWith(EXTERNAL_APP_SCHEMA);
	}
}
