/*
 * Binds one featured-content card: a root LinearLayout with an image and two text views. bind
 * checks cardImage, cardTitle and cardSubTitle in that order and throws a NullPointerException for
 * the first it cannot find. Each call to bind makes a new binding for the root passed in.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of griditem_featuredcontent_card_layout: one card of a featured-content cards tile: image, title and subtitle.
 */
public final class GriditemFeaturedcontentCardLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final TextView cardSubTitle;

  private GriditemFeaturedcontentCardLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView cardImage,
      @NonNull TextView cardTitle,
      @NonNull TextView cardSubTitle) {
    this.rootView = rootView;
    this.cardImage = cardImage;
    this.cardTitle = cardTitle;
    this.cardSubTitle = cardSubTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemFeaturedcontentCardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GriditemFeaturedcontentCardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the card's own root as the returned view. addView below attaches it
    // only when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.griditem_featuredcontent_card_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of griditem_featuredcontent_card_layout.
   */
  @NonNull
  public static GriditemFeaturedcontentCardLayoutBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so that a break leaves the failing ID behind for the
    // message.
    int id;
    missingId: {
      id = R.id.cardImage;
      ImageView cardImage = rootView.findViewById(id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.cardTitle;
      TextView cardTitle = rootView.findViewById(id);
      if (cardTitle == null) {
        break missingId;
      }

      // Example: if only cardSubTitle is absent, the first two lookups pass, id ends holding the
      // cardSubTitle ID, and the message names that entry.
      id = R.id.cardSubTitle;
      TextView cardSubTitle = rootView.findViewById(id);
      if (cardSubTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a LinearLayout, even
      // after all three children were found.
      return new GriditemFeaturedcontentCardLayoutBinding((LinearLayout) rootView, cardImage, cardTitle, cardSubTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
