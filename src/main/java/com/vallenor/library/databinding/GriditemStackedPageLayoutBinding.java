/*
 * Wraps a stacked tile whose root is a RelativeLayout, and exposes its image, icon and title
 * views. inflate builds the tile and passes the root to bind. bind resolves the three children in
 * order and throws on the first one that is absent. No instance exists with a null view field.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of griditem_stacked_page_layout: a Stacked page layout tile: image, icon and title over the tile colour.
 */
public final class GriditemStackedPageLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView itemImage;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView itemTitle;

  private GriditemStackedPageLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView itemImage,
      @NonNull ImageView icon,
      @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemImage = itemImage;
    this.icon = icon;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemStackedPageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GriditemStackedPageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with the parent's layout params but not attached. addView below runs
    // only for attachToParent true, which therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.griditem_stacked_page_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of griditem_stacked_page_layout.
   */
  @NonNull
  public static GriditemStackedPageLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Order matters only for the error: with itemImage present but icon absent, id holds
      // R.id.icon at the break, and the message names icon even if itemTitle is missing too.
      id = R.id.itemImage;
      ImageView itemImage = rootView.findViewById(id);
      if (itemImage == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.itemTitle;
      TextView itemTitle = rootView.findViewById(id);
      if (itemTitle == null) {
        break missingId;
      }

      // All three lookups succeeded. A root that is not a RelativeLayout fails the cast with
      // ClassCastException.
      return new GriditemStackedPageLayoutBinding((RelativeLayout) rootView, itemImage, icon, itemTitle);
    }
    // getResourceName gives the id's readable name, so the exception names the view rather than a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
