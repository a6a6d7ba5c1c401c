package com.vallenor.library.externalapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.R;
import com.vallenor.library.analytics.Stats;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.util.StringUtils;

/**
 * E-mails: opens the user's mail app with a new message to the address.
 */
public class Email {
	private static final String TAG = Email.class.getSimpleName();

	/**
	 * Turns a mail link ("mailto:info@example.org", "mailto://…") into the address (with its
	 * "?subject=…" part, if any); anything else is returned trimmed.
	 */
	@Nullable
	public static String normalizeUrl(@Nullable String url) {
		if (url == null) {
			return null;
		}
		String trimmed = url.trim();
		String lower = trimmed.toLowerCase();
		if (lower.startsWith("mailto://")) {
			return trimmed.substring("mailto://".length());
		} else if (lower.startsWith("mailto:")) {
			return trimmed.substring("mailto:".length());
		}
		return trimmed;
	}

	/**
	 * @param email             the address, bare or as a mailto: link; nothing happens when it is blank
	 * @param subject           the subject to fill in, if any
	 * @param body              the text to fill in, if any
	 * @param callerDescription what asked for the e-mail (logged as the action)
	 * @param area              the area the address comes from, if any
	 */
	public static void sendEmail(@NonNull Activity activity, @Nullable String email, @Nullable String subject, @Nullable String body,
								 @NonNull String callerDescription, @Nullable AbstractArea area) {
		if (StringUtils.isBlank(email)) {
			return;
		}
		Stats.logAction(churchIdOf(activity, area), callerDescription, "Email");
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + normalizeUrl(email)));
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "sendEmail() no mail app for " + email, e);
			Toast.makeText(activity, R.string.external_action_not_available, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The church of the area, else the church shown by the activity.
	 */
	@Nullable
	private static String churchIdOf(@NonNull Activity activity, @Nullable AbstractArea area) {
		if (area != null) {
			return area.getChurch().getId();
		}
		if (activity instanceof LibAbstractActivity && ((LibAbstractActivity<?>) activity).getChurch() != null) {
			return ((LibAbstractActivity<?>) activity).getChurch().getId();
		}
		return null;
	}
}
