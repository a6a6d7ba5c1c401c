/*
 * Gives typed access to the image and title of a square tile. inflate creates the tile and defers
 * to bind. bind looks up the image, then the title, and builds the binding only if both are
 * present. Any instance therefore holds non-null views.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of griditem_square_page_layout: a Square page layout tile: a square image with the title below.
 */
public final class GriditemSquarePageLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemImage;

  @NonNull
  public final TextView itemTitle;

  private GriditemSquarePageLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView itemImage,
      @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemImage = itemImage;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemSquarePageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GriditemSquarePageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is a separate step that needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.griditem_square_page_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of griditem_square_page_layout.
   */
  @NonNull
  public static GriditemSquarePageLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The image is checked first. If both views are missing, the exception names itemImage,
      // because the first failed lookup ends the search.
      id = R.id.itemImage;
      ImageView itemImage = rootView.findViewById(id);
      if (itemImage == null) {
        break missingId;
      }

      id = R.id.itemTitle;
      TextView itemTitle = rootView.findViewById(id);
      if (itemTitle == null) {
        break missingId;
      }

      // Both children were found. The cast requires the root itself to be a ConstraintLayout.
      return new GriditemSquarePageLayoutBinding((ConstraintLayout) rootView, itemImage, itemTitle);
    }
    // Shared failure path: id is the last id assigned before the break, turned into a name of the
    // form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
