/*
 * Exposes the thumbnail, title, two subtitles and arrow of a thumbnail row as typed, non-null
 * fields. The inflate methods create the row and hand it to bind. bind looks up the five children
 * by id in order. If one is absent, it stops and throws a NullPointerException that names that
 * view's id. The private constructor is reached only after all lookups pass.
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
 * View binding of griditem_thumbnail_page_layout: a Thumbnail page layout row: thumbnail, title, two subtitles and an arrow.
 */
public final class GriditemThumbnailPageLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemImage;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final TextView itemSubTitle1;

  @NonNull
  public final TextView itemSubTitle2;

  @NonNull
  public final ImageView arrow;

  private GriditemThumbnailPageLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView itemImage,
      @NonNull TextView itemTitle,
      @NonNull TextView itemSubTitle1,
      @NonNull TextView itemSubTitle2,
      @NonNull ImageView arrow) {
    this.rootView = rootView;
    this.itemImage = itemImage;
    this.itemTitle = itemTitle;
    this.itemSubTitle1 = itemSubTitle1;
    this.itemSubTitle2 = itemSubTitle2;
    this.arrow = arrow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemThumbnailPageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for a row with no parent yet. It never attaches, so the null parent is
    // never used for addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GriditemThumbnailPageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes the root's layout params only. When attachToParent is true the root is
    // added below, which requires a non-null parent.
    View root = inflater.inflate(R.layout.griditem_thumbnail_page_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of griditem_thumbnail_page_layout.
   */
  @NonNull
  public static GriditemThumbnailPageLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup first stores its id in id, so the code after the block can report exactly
      // which view was absent. For example, a row lacking only arrow passes four checks and then
      // breaks with id equal to R.id.arrow.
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

      id = R.id.itemSubTitle1;
      TextView itemSubTitle1 = rootView.findViewById(id);
      if (itemSubTitle1 == null) {
        break missingId;
      }

      id = R.id.itemSubTitle2;
      TextView itemSubTitle2 = rootView.findViewById(id);
      if (itemSubTitle2 == null) {
        break missingId;
      }

      id = R.id.arrow;
      ImageView arrow = rootView.findViewById(id);
      if (arrow == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout; the cast throws ClassCastException otherwise.
      return new GriditemThumbnailPageLayoutBinding((LinearLayout) rootView, itemImage, itemTitle, itemSubTitle1, itemSubTitle2, arrow);
    }
    // Shared exit for every break above; the readable resource name makes the message point at the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
