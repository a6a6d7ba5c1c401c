/*
 * Binds one item of a horizontal featured-content carousel: a root LinearLayout holding an image
 * and a title. bind looks up itemImage and then itemTitle inside a labeled block, and throws a
 * NullPointerException naming the first ID it cannot find. Each call builds a new binding for the
 * root given.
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
 * View binding of griditem_featuredcontent_horizontal_item_layout: one item of a horizontal featured-content carousel: a 16:9 image and the title.
 */
public final class GriditemFeaturedcontentHorizontalItemLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemImage;

  @NonNull
  public final TextView itemTitle;

  private GriditemFeaturedcontentHorizontalItemLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView itemImage,
      @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemImage = itemImage;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemFeaturedcontentHorizontalItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GriditemFeaturedcontentHorizontalItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the item's own root as the returned view. addView below attaches it
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.griditem_featuredcontent_horizontal_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of griditem_featuredcontent_horizontal_item_layout.
   */
  @NonNull
  public static GriditemFeaturedcontentHorizontalItemLayoutBinding bind(@NonNull View rootView) {
    // Set before each lookup so a break leaves the failing ID in place. For example, a missing
    // itemTitle leaves the itemTitle ID here.
    int id;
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

      // The root cast throws ClassCastException if the layout root is not a LinearLayout.
      return new GriditemFeaturedcontentHorizontalItemLayoutBinding((LinearLayout) rootView, itemImage, itemTitle);
    }
    // getResourceName supplies the full package:type/entry name of the failing ID, or throws
    // Resources.NotFoundException if it is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
