/*
 * Describes a third-party app that is launched through a URL scheme, with a fallback dialog that
 * sends the user to the store listing when the launch fails. isValidUrl and normalizeUrl share the
 * same prefix rules: a URL already starting with the scheme is taken as is, and one starting with
 * an accepted prefix is rewritten onto the scheme. openApp normalizes the URL, tries
 * DeviceUtil.launchNativeApp, and shows the dialog only when that returns false. Subclasses fill
 * in the scheme, package and message in their constructors, while parseJSON builds instances from
 * JSON configuration, using church defaults for the optional texts.
 */
package com.vallenor.library.externalapps;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.model.Church;
import com.vallenor.library.util.DeviceUtil;
import com.vallenor.library.util.StringUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalApp {
	private static final String TAG = ExternalApp.class.getSimpleName();
	/**
	 * Initialized before any constructor body runs, so the constructor and subclass constructors
	 * can read strings through it.
	 */
	@NonNull protected final LibApplication context = LibApplication.getInstance();
	@NonNull protected final String id;
	@NonNull protected final String name;
	@NonNull protected String scheme;
	@NonNull protected String appPackage;
	/**
	 * Extra URL prefixes that normalizeUrl maps onto the scheme; when null, only URLs starting
	 * with the scheme match.
	 */
	protected String[] acceptedURLs;
	protected String closeButtonTitle;
	protected String downloadButtonTitle;
	protected String failureInstructionsMessage;

	public void openApp(@NonNull LibAbstractActivity activity) {
		// The bare scheme starts with itself, so normalizeUrl returns it unchanged.
		openApp(activity, getScheme());
	}

	public void openApp(@NonNull LibAbstractActivity activity, @NonNull String url) {
		if (!DeviceUtil.launchNativeApp(activity, Uri.parse(normalizeUrl(url)))) {
			activity.showDialog(new MaterialAlertDialogBuilder(activity)
					.setTitle(getFailureInstructionsTitle())
					.setMessage(getFailureInstructionsMessage())
					.setPositiveButton(getDownloadButtonTitle(), (dialog, which) -> DeviceUtil.openStore(activity, getAppPackage()))
					.setNegativeButton(getCloseButtonTitle(), null)
			);
		}
	}

	public ExternalApp(@NonNull String id, @NonNull String name) {
		this.id = id;
		this.name = name;

		// These defaults stay in place unless parseJSON finds values to override them.
		closeButtonTitle = context.getString(R.string.cancel);
		downloadButtonTitle = context.getString(R.string.external_apps_download_button_default_title);
	}

	public String[] getAcceptedURLs() {
		return acceptedURLs;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public String getCloseButtonTitle() {
		return closeButtonTitle;
	}

	public String getDownloadButtonTitle() {
		return downloadButtonTitle;
	}

	public String getFailureInstructionsMessage() {
		// The message holds positional placeholders: argument 1 is the store name and argument 2
		// is the app name, matching what setFailureInstructionsMessage produces.
		return String.format(failureInstructionsMessage, "Play Store", name);
	}

	public String getFailureInstructionsTitle() {
		return context.getString(R.string.external_apps_instructions_title, name);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getScheme() {
		return scheme;
	}

	public boolean isValidUrl(String url) {
		if (url == null) {
			return false;
		}
		// The scheme is tried before the accepted prefixes, and the first match wins.
		if (url.startsWith(scheme)) {
			return true;
		}

		if (acceptedURLs != null) {
			for (String acceptedURL : acceptedURLs) {
				if (url.startsWith(acceptedURL)) {
					return true;
				}
			}
		}

		return false;
	}

	public String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		if (url.startsWith(scheme)) {
			return url;
		}

		if (acceptedURLs != null) {
			for (String acceptedURL : acceptedURLs) {
				if (url.startsWith(acceptedURL)) {
					return scheme + url.substring(acceptedURL.length());
				}
			}
		}

		// A URL that matches neither the scheme nor any accepted prefix yields null.
		return null;
	}

	public void setFailureInstructionsMessage(String message) {
		// Example: "Get %%appname%% from %%storename%%" becomes "Get %2$s from %1$s", which
		// getFailureInstructionsMessage later formats as "Get Spotify from Play Store".
		failureInstructionsMessage = message.replace("%%storename%%", "%1$s").replace("%%appname%%", "%2$s");
	}

	public static ExternalApp parseJSON(@NonNull Church church, @NonNull JSONObject externalAppJSON) {
		try {
			// getString throws a JSONException when any of these four keys is missing; the catch
			// below turns that into a null result.
			String id = externalAppJSON.getString("id");
			String name = externalAppJSON.getString("appName");
			String scheme = externalAppJSON.getString("appScheme");
			String appPackage = externalAppJSON.getString("androidAppPackage");

			// A blank package returns null without throwing, so an app that cannot be installed
			// from a store is never built.
			if (StringUtils.isNotBlank(appPackage)) {
				ExternalApp externalApp = new ExternalApp(id, name);
				// optString falls back to the church default only when the key is absent; a null
				// default leaves the value null, and the checks below then keep the constructor
				// defaults.
				String closeButtonTitle = externalAppJSON.optString("closeBtnTitle", church.getDefaultCloseBtnTitle());
				String downloadButtonTitle = externalAppJSON.optString("downloadBtnTitle", church.getDefaultDownloadBtnTitle());
				String failureInstructionsMessage = externalAppJSON.optString("failureInstructionsMessage", church.getDefaultFailureInstructionsMessage());
				JSONArray acceptedURLs = externalAppJSON.optJSONArray("acceptedURLs");

				externalApp.scheme = scheme;
				externalApp.appPackage = appPackage;
				if (closeButtonTitle != null) {
					externalApp.closeButtonTitle = closeButtonTitle;
				}
				if (downloadButtonTitle != null) {
					externalApp.downloadButtonTitle = downloadButtonTitle;
				}
				if (failureInstructionsMessage != null) {
					externalApp.setFailureInstructionsMessage(failureInstructionsMessage);
				}
				// An empty array leaves acceptedURLs null, so only the scheme will match.
				if (acceptedURLs != null && acceptedURLs.length() > 0) {
					List<String> acceptedURLsList = new ArrayList<>();
					for (int i = 0; i < acceptedURLs.length(); i++) {
						acceptedURLsList.add(acceptedURLs.getString(i));
					}
					externalApp.acceptedURLs = acceptedURLsList.toArray(new String[0]);
				}

				return externalApp;
			}
		} catch (Exception e) {
			// Any failure while parsing is logged as a warning and the method returns null instead
			// of throwing.
			Log.w(TAG, e);
		}
		return null;
	}
}
