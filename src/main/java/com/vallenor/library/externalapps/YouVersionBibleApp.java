/*
 * Describes the YouVersion Bible app as an ExternalApp, and looks up the instance a church holds
 * under this app's id.
 */
package com.vallenor.library.externalapps;

import com.vallenor.library.R;
import com.vallenor.library.model.Church;

public class YouVersionBibleApp extends ExternalApp {
	public static final String APP_ID = "YOUVERSION";
	private static final String APP_NAME = "YouVersion Bible";
	/**
	 * The scheme includes the bible path, so isValidUrl needs URLs that start with this full
	 * string.
	 */
	private static final String EXTERNAL_APP_SCHEMA = "youversion://bible";
	private static final String EXTERNAL_APP_PACKAGE = "com.sirma.mobile.bible.android";

	public YouVersionBibleApp() {
		super(APP_ID, APP_NAME);
		scheme = EXTERNAL_APP_SCHEMA;
		appPackage = EXTERNAL_APP_PACKAGE;
		failureInstructionsMessage = context.getString(R.string.dialog_download_youversion_message);
	}

	public static YouVersionBibleApp getExternalApp(Church church) {
		// The cast succeeds only if the object stored under APP_ID is a YouVersionBibleApp; a null
		// lookup result is returned as null.
		return (YouVersionBibleApp) church.getExternalApp(APP_ID);
	}
}
