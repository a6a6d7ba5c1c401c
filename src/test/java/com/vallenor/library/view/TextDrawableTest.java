/*
 * Robolectric tests of TextDrawable drawn with native graphics, so pixels can be read back from a
 * real bitmap. One test draws two letters on a background into a 100 by 100 bitmap and finds the
 * bounding box of the white text pixels to check that it is centred. Another checks that a tint
 * list sets the paint colour by state. A third draws a small drawable into a larger bitmap to show
 * that the background stays inside the drawable's box.
 */
package com.vallenor.library.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class) // a plain drawable: no app start needed
public class TextDrawableTest {

    @Test
    public void drawsInitialsCenteredOnTheBackground() {
        // The drawable's 100 matches the bitmap's side, which the centre of 50 checked below
        // relies on.
        TextDrawable drawable = new TextDrawable("JD", 40f, 100, Typeface.DEFAULT_BOLD, Color.WHITE, Color.BLUE);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));

        // A corner pixel lies outside the glyphs, so it shows the background colour.
        assertEquals(Color.BLUE, bitmap.getPixel(2, 2));
        // The bounds start inverted (left 100, right -1), so the first white pixel sets all four.
        // If none is found they stay inverted and the check below fails.
        int left = 100, right = -1, top = 100, bottom = -1;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                // Only exactly white pixels count; edge pixels blended with blue are left out.
                if (bitmap.getPixel(x, y) == Color.WHITE) {
                    left = Math.min(left, x); right = Math.max(right, x);
                    top = Math.min(top, y); bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue("no text drawn", right > left && bottom > top);
        // the glyphs' box is centred in the drawable's box
        assertTrue(Math.abs((left + right) / 2f - 50) <= 3);
        assertTrue(Math.abs((top + bottom) / 2f - 50) <= 3);
    }

    @Test
    public void tintListColoursTheTextByStateAndFallsBackToItsDefault() {
        TextDrawable drawable = new TextDrawable("A", 20f, 40, null, Color.BLACK);
        ColorStateList tint = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {android.R.attr.state_pressed}},
                new int[]{Color.RED, Color.GREEN});
        drawable.setTintList(tint);

        // Pressed matches the second entry, green, and setState returns true because the colour
        // changed.
        assertTrue(drawable.setState(new int[]{android.R.attr.state_pressed}));
        assertEquals(Color.GREEN, drawable.getPaint().getColor());
        // a state the list does not name takes the list's default colour
        assertTrue(drawable.setState(new int[]{android.R.attr.state_enabled}));
        assertEquals(tint.getDefaultColor(), drawable.getPaint().getColor());
    }

    @Test
    public void theBackgroundFillsOnlyTheDrawablesBox() {
        TextDrawable drawable = new TextDrawable("A", 20f, 40, null, Color.WHITE, Color.BLUE);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));

        assertEquals(Color.BLUE, bitmap.getPixel(2, 2));
        // Point (70, 70) lies outside the drawable's box, so the bitmap keeps its transparent
        // starting value there, while (2, 2) inside is blue.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(70, 70));
    }
}
