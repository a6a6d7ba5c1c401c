package com.vallenor.library.model;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.vallenor.library.LibApplication;
import com.vallenor.library.util.ThemeHelper;
import com.vallenor.library.view.TextDrawable;

/**
 * An icon given as a glyph of an icon font (a FontAwesome code point such as 0xf017), drawn as a
 * TextDrawable.
 */
public class Icon {

    public enum TYPE {
        FONTAWESOME_FONT("fonts/FontAwesome.ttf");

        private final String fontAsset;
        private Typeface typeface;

        TYPE(String fontAsset) {
            this.fontAsset = fontAsset;
        }

        /**
         * The font is read from the assets once, on first use.
         */
        synchronized Typeface getTypeface() {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(LibApplication.getInstance().getAssets(), fontAsset);
            }
            return typeface;
        }
    }

    /**
     * The square box, in dp, an icon is drawn into for each place it appears.
     */
    public enum SIZE {
        ALERT_READ(12),
        PLAYER_BUTTON(24),
        FLOAT_ACTION_BUTTON(24),
        MENU_ITEM(24),
        ACTIVITY_ICON(28),
        PAGELAYOUT_LISTVIEW(30),
        PAGELAYOUT_STACKED_THIRD(36),
        PAGELAYOUT_STACKED_HALF(48),
        PAGELAYOUT_STACKED_FULL(64),
        PAGELAYOUT_STACKED_FEATURE(80);

        private final int dp;

        SIZE(int dp) {
            this.dp = dp;
        }

        public int getPixels() {
            return Math.round(ThemeHelper.dipToPixels(dp));
        }
    }

    private final TYPE type;
    private final int code;

    public Icon(@NonNull TYPE type, int code) {
        this.type = type;
        this.code = code;
    }

    /**
     * The glyph in black; callers tint it with a colour filter.
     */
    @NonNull
    public Drawable getDrawable(@NonNull SIZE size) {
        return getDrawable(size, Color.BLACK);
    }

    @NonNull
    public Drawable getDrawable(@NonNull SIZE size, int color) {
        int px = size.getPixels();
        return new TextDrawable(new String(Character.toChars(code)), px, px, type.getTypeface(), color);
    }

    /**
     * Shows this icon on an action bar item, in the colour that contrasts with the church's nav
     * bar.
     */
    public void setAsMenuIcon(@NonNull Church church, @NonNull MenuItem item) {
        item.setIcon(getDrawable(SIZE.MENU_ITEM, church.getNavBarComplementaryColor()));
    }
}
