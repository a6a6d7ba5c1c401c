package com.vallenor.library.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.AnyRes;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.model.Church;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import javax.annotation.Nullable;

/**
 * Applies the current church's colors to views. Most instance methods read the church from the
 * activity and do nothing when it is null.
 */
public class ThemeHelper {
	private static final boolean DEBUG = false;
	private static final String TAG = "ThemeHelper";

	private final LibAbstractActivity<?> activity;

	/**
	 * These are created on first use and then shared. Their corner radii are read only once.
	 */
	private static CenterCrop centerCropTransformation;
	private static RoundedCorners bigRoundCornersTransformation;
	private static RoundedCorners smallRoundedCornersTransformation;

	/**
	 * Converts a DIP value to pixels.
	 *
	 * @param value DIP value
	 * @return DIP value in pixels
	 */
	public static float dipToPixels(float value) {
		// For example, at density 2.0, 16 dip gives 32 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				LibApplication.getInstance().getResources().getDisplayMetrics());
	}

	/**
	 * Retrieve the transformation for making an image have large rounded corners
	 */
	public static RoundedCorners getBigRoundedCornersTransformation() {
		if (bigRoundCornersTransformation==null) {
			bigRoundCornersTransformation = new RoundedCorners(LibApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.home_activity_card_radius));
		}
		return bigRoundCornersTransformation;
	}

	/**
	 * Retrieve the CenterCrop transformation
	 */
	public static CenterCrop getCenterCropTransformation() {
		if (centerCropTransformation==null) {
			centerCropTransformation = new CenterCrop();
		}
		return centerCropTransformation;
	}

	public static @AnyRes
	int getResIdFromAttribute(final Context context, final @AttrRes int attr) {
		// 0 means "no attribute". 0 is also returned when the attribute doesn't resolve.
		if (attr == 0) {
			return 0;
		}
		final TypedValue typedvalueattr = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, typedvalueattr, true)) {
			// This is 0 when the attribute resolves to a literal value rather than to a resource.
			return typedvalueattr.resourceId;
		}
		return 0;
	}

	/**
	 * Grab a value from the current theme
	 */
	public static int getSizeAttribute(Context context, int attributeRes) {
		TypedValue typedvalueattr = new TypedValue ();
		int[] attribute = new int[] { attributeRes };
		TypedArray array = context.obtainStyledAttributes(typedvalueattr.data, attribute);
		// Index 0 is used because the array asks for just one attribute.
		int attributeIndex = 0;
		// -1 is returned when the attribute has no dimension.
		int size = array.getDimensionPixelSize(attributeIndex, -1);
		// The TypedArray is pooled and must not be read after recycle().
		array.recycle();
		return size;
	}

	/**
	 * Retrieve the transformation for making an image have small rounded corners
	 */
	public static RoundedCorners getSmallRoundedCornersTransformation() {
		if (smallRoundedCornersTransformation==null) {
			smallRoundedCornersTransformation = new RoundedCorners(LibApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.pagelayout_vertical_image_radius));
		}
		return smallRoundedCornersTransformation;
	}

	/**
	 * @return the theme's dimension attribute in pixels, or 0 if it cannot be resolved
	 */
	public static @AnyRes
	int getThemeSizeAttribute(final Context context, final @AttrRes int attr) {
		if (attr == 0) {
			return 0;
		}
		final TypedValue typedvalueattr = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, typedvalueattr, true)) {
			// The result is rounded, and any non-zero value gives at least 1 px. For example, 8 dp
			// at density 1.5 gives 12 px.
			return TypedValue.complexToDimensionPixelSize(typedvalueattr.data,
					context.getResources().getDisplayMetrics());
		}
		return 0;
	}

	/**
	 * Set the tab layout to the church theme
	 *
	 * @param church the church
	 * @param tabLayout the tab layout to set
	 */
	public static void setTabLayoutChurchTheme(@NonNull Church church, @NonNull Resources resources, @NonNull TabLayout tabLayout) {
		// State lists match in order and the first match wins. The empty set matches every state,
		// so it must stay last.
		int[][] tabTextColorStates = new int[][] {
				new int[] { android.R.attr.state_selected }, // Selected
				new int[] {} // Unselected (anything other than selected)
		};
		int[] colors = new int[] {
				church.getThemeColor(), // Selected theme color
				ResourcesCompat.getColor(resources, R.color.groups_gray, null) // Unselected gray
		};
		ColorStateList tabTextColors = new ColorStateList(tabTextColorStates, colors);
		tabLayout.setTabTextColors(tabTextColors);
		tabLayout.setSelectedTabIndicatorColor(church.getThemeColor());
	}

	/**
	 * Converts SP sizes to pixels
	 */
	public static float spToPixels(float value) {
		// Sp also scales with the user's font size. For example, 14 sp at density 2 with font
		// scale 1.3 gives 36.4 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
				LibApplication.getInstance().getResources().getDisplayMetrics());
	}

	public ThemeHelper(@NonNull LibAbstractActivity<?> activity) {
		this.activity = activity;
	}

	/**
	 * getButton returns null until the dialog has been shown, so call this afterwards.
	 */
	public void setAlertDialogTheme(AlertDialog alertDialog) {
		View buttonParent = null;
		Church church = activity.getChurch();
		if (church != null) {
			Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null) {
				setChurchButtonInverseTheme(button);
				buttonParent = (View) button.getParent();
			}

			Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			if (neutralButton != null) {
				buttonParent = (View) neutralButton.getParent();

				neutralButton.setTextColor(church.getThemeColor());
				if (neutralButton instanceof MaterialButton) {
					( (MaterialButton) neutralButton ).setStrokeColor(ColorStateList.valueOf(church.getThemeColor()));
				}

				ColorStateList buttonStateList = ColorStateList.valueOf(church.getThemeComplementaryColor());
				ViewCompat.setBackgroundTintList(neutralButton, buttonStateList);
			}

			Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (negativeButton != null) {
				// Every non-null button overwrites buttonParent, so the last one found decides
				// which bar gets collapsed.
				buttonParent = (View) negativeButton.getParent();
			}
		}

		// Collapse invisible children of the button bar
		if (buttonParent != null) {
			ViewGroup buttonParentView = (ViewGroup) buttonParent;
			for (int i = 0; i < buttonParentView.getChildCount(); i++) {
				View child = buttonParentView.getChildAt(i);
				// INVISIBLE children still take up space in the bar. GONE ones do not.
				if (child.getVisibility() == View.INVISIBLE) {
					child.setVisibility(View.GONE);
				}
			}
		}
	}

	public void setBackgroundShadowedColor(int color, Button... buttons) {
		int backTint = 0;
		int foreground = 0;
		// The tint is 80% the color and 20% white (for dark colors) or black. For example, if
		// 0xFF0000FF is judged dark, the tint is 0xFF3333FF.
		backTint = ColorUtils.blendARGB(ColorUtil.isDarkColor(color) ? Color.WHITE : Color.BLACK,
				color, 0.8f);
		foreground = ColorUtil.isDarkColor(color) ? Color.WHITE : Color.BLACK;
		for (TextView button : buttons) {
			ColorStateList buttonStateList = ColorStateList.valueOf(backTint);
			ViewCompat.setBackgroundTintList(button,buttonStateList);
			button.setTextColor(foreground);
		}
	}

	public void setBackgroundShadowedColor(ImageView... buttons) {
		Church church = activity.getChurch();
		if (church != null) {
			for (ImageView button : buttons) {
				ViewCompat.setBackgroundTintList(button,church.getThemeSelector());
				button.setColorFilter(church.getThemeComplementaryColorFilter());
			}
		}
	}

	/**
	 * Apply the church theme color filter to a set of image buttons
	 *
	 * @param buttons the buttons to set in an array
	 */
	public void setChurchButtonTheme(ImageView... buttons) {
		Church church = activity.getChurch();
		if (church != null) {
			for (ImageView button : buttons) {
				button.setColorFilter(church.getThemeColorFilter());
			}
		}
	}

	/**
	 * Apply the dialog button colors to a set of buttons
	 *
	 * @param buttons the buttons to set in an array
	 */
	public void setChurchButtonTheme(TextView... buttons) {
		if (activity.getChurch() != null) {
			int foregroundColor = activity.getResources().getColor(R.color.dialog_button_foreground, null);
			ColorFilter colorFilter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
			ColorStateList backgroundStateList = ColorStateList.valueOf(activity.getResources()
					.getColor(R.color.dialog_button_background, null));
			for (TextView button : buttons) {
				setButtonTheme(button, foregroundColor, colorFilter, backgroundStateList);
			}
		}
	}

	/**
	 * Set the background and text color of a button to a given theme color
	 *
	 * @param button the button to theme
	 * @param themeColor the theme color to set these elements to
	 */
	public void setButtonTheme(@NonNull TextView button, int themeColor, @Nullable ColorFilter colorFilter, @Nullable ColorStateList resourceState) {
		// Apply background color, if supplied
		button.setTextColor(themeColor);
		if (resourceState != null) {
			ViewCompat.setBackgroundTintList(button, resourceState);
			if ( button instanceof MaterialButton ) {
				( (MaterialButton) button ).setStrokeColor(resourceState);
			}
		}


		// Apply the color filter to change the color of icons in the buttons
		if (colorFilter != null) {
			// Padding is saved first and put back after the compound drawables are set again, so
			// the button keeps its spacing.
			int left = button.getPaddingLeft();
			int top = button.getPaddingTop();
			int right = button.getPaddingRight();
			int bottom = button.getPaddingBottom();
			Drawable[] drawables = button.getCompoundDrawables();
			boolean changed = false;
			for (Drawable drawable : drawables)
				if (drawable != null) {
					changed = true;
					drawable.setColorFilter(colorFilter);
				}
			// The drawables are only set again if at least one of them exists. The order is left,
			// top, right, bottom.
			if (changed)
				button.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
			button.setPadding(left, top, right, bottom);
		}

		// Set the MaterialButton icon color
		if (button instanceof MaterialButton) {
			MaterialButton materialButton = (MaterialButton) button;
			materialButton.setIconTint(ColorStateList.valueOf(themeColor));
			materialButton.setTextColor(themeColor);

			// The ripple uses the theme color lightened by .4.
			ColorStateList rippleColorStateList = ColorStateList.valueOf(ColorUtil.lighten(themeColor,.4f));
			materialButton.setRippleColor(rippleColorStateList);
		}
	}

	/**
	 * Apply a set of buttons to be themed to the current church information
	 *
	 * @param buttons the buttons to set in an array
	 */
	public void setChurchButtonInverseTheme(TextView... buttons) {
		Church church = activity.getChurch();
		// A null varargs array is accepted and ignored.
		if (church != null && buttons != null) {
			for (TextView button: buttons) {
				// Get the colors/selectors for this button
				setButtonTheme(button, church.getThemeComplementaryColor(), church.getThemeComplementaryColorFilter(), church.getThemeSelector());
			}
		}
	}

	public void setChurchInputLayoutThemeColor(TextInputLayout... textInputLayouts) {
		Church church = activity.getChurch();
		if (church!=null) {
			ColorStateList strokeStateList;
			// Focused boxes get the theme color and all other states get gray. The catch-all entry
			// stays last.
			int[][] colorStateListStates = new int[][] {
					new int[]{android.R.attr.state_focused},
					new int[]{}
			};

			int[] colorStateListColors = new int[]{
					church.getThemeColor(),
					ResourcesCompat.getColor(activity.getResources(), R.color.groups_gray, null)
			};

			for (TextInputLayout textInputLayout : textInputLayouts) {
				textInputLayout.setHintTextColor(church.getThemeSelector());
				strokeStateList = new ColorStateList(colorStateListStates, colorStateListColors);
				textInputLayout.setBoxStrokeColorStateList(strokeStateList);
			}
		}
	}

	/**
	 * Apply a set of TextView's to be themed to the current church information
	 *
	 * @param themeables the themeables to set in an array
	 */
	public void setChurchThemeColor(TextView... themeables) {
		Church church = activity.getChurch();
		if (church != null) {
			for (TextView themeable : themeables) {
				themeable.setTextColor(church.getThemeColor());
			}
		}
	}

	/**
	 * Apply a set of buttons to be themed to the current church information
	 *
	 * @param buttons the buttons to set in an array
	 */
	public void setChurchTransparentButtonTheme(TextView... buttons) {
		Church church = activity.getChurch();
		if (church != null) {
			// Get the colors/selectors for this button
			int themeColor = church.getThemeColor();
			ColorFilter colorFilter = new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
			for (TextView button: buttons) {
				setButtonTheme(button, themeColor, colorFilter, null);
			}
		}
	}

	/**
	 * Set the nav bar complementary color filter and background tint on a set of image buttons.
	 *
	 * @param buttons the image buttons to be themed to the current church
	 */
	public void setComplementaryNavBarButtonTheme(ImageView... buttons) {
		Church church = activity.getChurch();
		if (church != null && buttons != null) {
			for (ImageView button: buttons) {
				// Get the colors/selectors for this button
				setImageButtonTheme(button, church.getNavBarComplementaryColorFilter(), church.getNavBarColorStateList());
			}
		}
	}

	/**
	 * Sets the text color based on a complementary of a supplied background color
	 *
	 * @param backgroundColor the color of the background
	 * @param textViews the textviews to set
	 */
	public void setComplementaryTextColor(int backgroundColor, TextView... textViews) {
		// White text goes on dark backgrounds and black text on light ones.
		int textColor = ColorUtil.isDarkColor(backgroundColor) ? Color.WHITE : Color.BLACK;
		for (TextView textView : textViews) {
			textView.setTextColor(textColor);
		}
	}

	public void setDialogTitlesTextColor(TextView... textViews) {
		Church church = activity.getChurch();
		if (church != null) {
			for (TextView textView : textViews) {
				// Null entries are skipped, so callers can pass views that may be missing.
				if (textView != null) {
					textView.setTextColor(church.getStatusBarColor());
				}
			}
		}
	}

	/**
	 * Set the tint color of an image button
	 *
	 * @param button the button to set theme
	 * @param colorFilter color to set on the image button
	 * @param themeColor color to set on the background
	 */
	public void setImageButtonTheme(@NonNull ImageView button, @NonNull ColorFilter colorFilter, @Nullable ColorStateList themeColor) {
		button.setColorFilter(colorFilter);
		ViewCompat.setBackgroundTintList(button, themeColor);
	}

	/**
	 * Sets the theme on a view's progressBar
	 * @param progressBar view or progressBar object
	 */
	public void setProgressBarTheme(View progressBar) {
		if (progressBar != null) {
			Church church = activity.getChurch();
			if (church != null) {
				ProgressBar pBar;
				if (progressBar instanceof ProgressBar) {
					pBar = (ProgressBar) progressBar;
				} else {
					// Any other view is searched for a child with R.id.progressBar. If none is
					// found, nothing changes.
					pBar = progressBar.findViewById(R.id.progressBar);
				}
				if (pBar != null) {
					// mutate() keeps the tint from reaching other bars that share the drawable's
					// state. The tinted indeterminate drawable is also installed as the progress
					// drawable.
					Drawable progressDrawable = pBar.getIndeterminateDrawable().mutate();
					progressDrawable.setTint(church.getThemeColor());
					pBar.setProgressDrawable(progressDrawable);
				}
			}
		}
	}
}
