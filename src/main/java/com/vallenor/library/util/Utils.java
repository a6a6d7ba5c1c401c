package com.vallenor.library.util;

import android.os.Bundle;
import android.text.Spanned;
import android.util.Patterns;

import androidx.core.text.HtmlCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Small helpers shared by the notification code and the forms.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * True for a syntactically valid e-mail address.
     */
    public static boolean isEmailValid(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * HTML text (as sent in alert messages) turned into styled text.
     */
    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The extras of an intent as JSON, so they can be kept in preferences. Strings, numbers and
     * booleans are kept, nested bundles become objects, arrays of strings become arrays; other
     * values are stored as their text. A null bundle gives an empty object.
     */
    public static JSONObject toJSON(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) {
            return json;
        }
        try {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value == null) {
                    continue;
                }
                if (value instanceof Bundle) {
                    json.put(key, toJSON((Bundle) value));
                } else if (value instanceof String[]) {
                    JSONArray array = new JSONArray();
                    for (String s : (String[]) value) {
                        array.put(s);
                    }
                    json.put(key, array);
                } else if (value instanceof String || value instanceof Boolean || value instanceof Integer
                        || value instanceof Long || value instanceof Double) {
                    json.put(key, value);
                } else {
                    json.put(key, value.toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * The reverse of {@link #toJSON(Bundle)}: objects become nested bundles, arrays become string
     * arrays, whole numbers become ints (longs when too large), other numbers doubles.
     */
    public static Bundle fromJSON(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, fromJSON((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                String[] strings = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    strings[i] = array.optString(i);
                }
                bundle.putStringArray(key, strings);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }
}
