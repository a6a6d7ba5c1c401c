/*
 * Binds a grid tile holding an image with a title beneath. inflate builds the tile, and bind finds
 * the image, then the title, throwing a NullPointerException that names whichever is absent first.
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
 * View binding of listitem_generic_grid: a grid tile of a stylable feed area: an image with the title below.
 */
public final class ListitemGenericGridBinding implements ViewBinding {
  /**
   * bind casts the received root to ConstraintLayout, so a root of any other type fails with
   * ClassCastException after both lookups succeed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemImage;

  @NonNull
  public final TextView itemTitle;

  private ListitemGenericGridBinding(@NonNull ConstraintLayout rootView,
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
  public static ListitemGenericGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemGenericGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching keeps layout params from the parent's type and
    // still returns the tile itself for bind.
    View root = inflater.inflate(R.layout.listitem_generic_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_generic_grid.
   */
  @NonNull
  public static ListitemGenericGridBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run image, then title; a break leaves id on the one not found and skips the
    // constructor.
    missingId: {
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

      return new ListitemGenericGridBinding((ConstraintLayout) rootView, itemImage, itemTitle);
    }
    // Resource name of the absent id, used for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
