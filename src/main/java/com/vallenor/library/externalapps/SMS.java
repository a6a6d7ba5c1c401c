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
 * Text messages: opens the user's messaging app with a new message to the number.
 */
public class SMS {
	private static final String TAG = SMS.class.getSimpleName();

	private static final String[] PREFIXES = {"sms://", "sms:", "smsto://", "smsto:"};

	/**
	 * Turns a message link ("sms:+1 555 0100", "smsto://5550100") into the bare number; anything
	 * else is returned trimmed.
	 */
	@NonNull
	public static String normalizeUrl(@NonNull String url) {
		String trimmed = url.trim();
		String lower = trimmed.toLowerCase();
		for (String prefix : PREFIXES) {
			if (lower.startsWith(prefix)) {
				return Uri.decode(trimmed.substring(prefix.length())).trim();
			}
		}
		return trimmed;
	}

	/**
	 * @param number            the number, bare or as an sms: link; nothing happens when it is blank
	 * @param callerDescription what asked for the message (logged as the action)
	 * @param area              the area the number comes from, if any
	 */
	public static void sendSMS(@NonNull Activity activity, @Nullable String number, @NonNull String callerDescription, @Nullable AbstractArea area) {
		if (StringUtils.isBlank(number)) {
			return;
		}
		String phone = normalizeUrl(number);
		Stats.logAction(churchIdOf(activity, area), callerDescription, "SMS");
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone)));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "sendSMS() no messaging app for " + phone, e);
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
