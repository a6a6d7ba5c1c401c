/*
 * Binds an album grid cell, whose only required child is the image view. The inflate methods
 * create the cell and pass its root to bind. bind checks that one child and wraps the root.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of griditem_photoalbum: one square cell of an album's grid with the photo's thumbnail.
 */
public final class GriditemPhotoalbumBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView image;

  private GriditemPhotoalbumBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView image) {
    this.rootView = rootView;
    this.image = image;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemPhotoalbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GriditemPhotoalbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to get matching layout params; the view is added only when
    // attachToParent is true, and then the parent must not be null.
    View root = inflater.inflate(R.layout.griditem_photoalbum, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of griditem_photoalbum.
   */
  @NonNull
  public static GriditemPhotoalbumBinding bind(@NonNull View rootView) {
    // With a single view there is no labelled block: the failure path is inline and names image
    // when it is absent.
    int id = R.id.image;
    ImageView image = rootView.findViewById(id);
    if (image == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root must be a ConstraintLayout, or the cast throws before any binding exists.
    return new GriditemPhotoalbumBinding((ConstraintLayout) rootView, image);
  }
}
