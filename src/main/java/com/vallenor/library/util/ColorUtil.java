package com.vallenor.library.util;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import org.w3c.dom.Element;

/**
 * Colour helpers for the church theme colours.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Perceived darkness of a colour, 0 (white) to 1 (black), from the usual luma weights.
     */
    private static double darkness(@ColorInt int color) {
        return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /**
     * True when white text reads better than black text on this colour.
     */
    public static boolean isDarkColor(@ColorInt int color) {
        return darkness(color) >= 0.5;
    }

    /**
     * A stricter test than {@link #isDarkColor}: true only for clearly dark colours, those that
     * stay dark after being lightened a little (used for the system bars).
     */
    public static boolean isDarkerColor(@ColorInt int color) {
        return darkness(color) >= 0.7;
    }

    /**
     * Blends the colour toward white by fraction (0 = unchanged, 1 = white). Alpha is kept.
     */
    @ColorInt
    public static int lighten(@ColorInt int color, float fraction) {
        int blended = ColorUtils.blendARGB(color, Color.WHITE, clamp(fraction));
        return ColorUtils.setAlphaComponent(blended, Color.alpha(color));
    }

    /**
     * Keeps fraction of the colour's brightness (1 = unchanged, 0 = black), so darken(c, 0.8f) is
     * 20% darker. Alpha is kept.
     */
    @ColorInt
    public static int darken(@ColorInt int color, float fraction) {
        int blended = ColorUtils.blendARGB(Color.BLACK, color, clamp(fraction));
        return ColorUtils.setAlphaComponent(blended, Color.alpha(color));
    }

    /**
     * The colour with the given opacity, 0 (transparent) to 1 (opaque).
     */
    @ColorInt
    public static int setAlpha(@ColorInt int color, float alpha) {
        return ColorUtils.setAlphaComponent(color, Math.round(clamp(alpha) * 255));
    }

    /**
     * Reads a hex colour attribute of a church XML element: "#RRGGBB", "#AARRGGBB", "#RGB", with
     * or without the "#". A missing, blank or malformed value gives the colour resource
     * defaultColor.
     */
    @ColorInt
    public static int decodeHexColor(Context context, Element e, String attribute, @ColorRes int defaultColor) {
        String value = e.getAttribute(attribute).trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        if (value.length() == 3) {
            value = new String(new char[]{value.charAt(0), value.charAt(0), value.charAt(1), value.charAt(1),
                    value.charAt(2), value.charAt(2)});
        }
        if (value.length() == 6 || value.length() == 8) {
            try {
                long parsed = Long.parseLong(value, 16);
                return value.length() == 6 ? (int) (0xFF000000L | parsed) : (int) parsed;
            } catch (NumberFormatException ignored) {
                // falls back to the default below
            }
        }
        return ContextCompat.getColor(context, defaultColor);
    }

    private static float clamp(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
