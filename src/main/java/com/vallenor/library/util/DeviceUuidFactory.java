package com.vallenor.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A random identifier of this installation, made once and kept in the app's preferences, so it
 * stays the same across launches (and changes only when the app data is cleared).
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final Context context;
    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        this.context = context.getApplicationContext();
        synchronized (DeviceUuidFactory.class) {
            SharedPreferences prefs = this.context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id != null) {
                uuid = UUID.fromString(id);
            } else {
                uuid = UUID.randomUUID();
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }

    /**
     * HMAC-SHA256 of the identifier, keyed with the app's package name, as lower-case hex. Lets the
     * server tell installations apart without receiving the identifier itself.
     */
    public String getDeviceUuidHashWithHmac256() {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(context.getPackageName().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal(uuid.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 not available", e);
        }
    }
}
