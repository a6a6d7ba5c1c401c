/*
 * Binds a featured-content tile with a title, a view-all button, a banner container holding an
 * image, and a horizontal RecyclerView. bind checks the five IDs in order and throws a
 * NullPointerException naming the first one it cannot find. Two fields are named differently from
 * the IDs they are found by, so error messages use the ID names, not the field names.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of griditem_featuredcontent_horizontal_page_layout: a featured-content tile with a horizontal carousel: title, "view all", optional banner, carousel.
 */
public final class GriditemFeaturedcontentHorizontalPageLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button viewAllButton;

  /**
   * Held as bannerContainer but found by the featuredBannerContainer ID, so a missing-view message
   * shows featuredBannerContainer.
   */
  @NonNull
  public final FrameLayout bannerContainer;

  /**
   * Held as banner but found by the featuredBanner ID; code that looks this view up by ID must use
   * that name.
   */
  @NonNull
  public final ImageView banner;

  @NonNull
  public final RecyclerView horizontalViewPager;

  private GriditemFeaturedcontentHorizontalPageLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView title,
      @NonNull Button viewAllButton,
      @NonNull FrameLayout bannerContainer,
      @NonNull ImageView banner,
      @NonNull RecyclerView horizontalViewPager) {
    this.rootView = rootView;
    this.title = title;
    this.viewAllButton = viewAllButton;
    this.bannerContainer = bannerContainer;
    this.banner = banner;
    this.horizontalViewPager = horizontalViewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemFeaturedcontentHorizontalPageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GriditemFeaturedcontentHorizontalPageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the tile's own root rather than parent. addView below attaches it
    // only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.griditem_featuredcontent_horizontal_page_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of griditem_featuredcontent_horizontal_page_layout.
   */
  @NonNull
  public static GriditemFeaturedcontentHorizontalPageLayoutBinding bind(@NonNull View rootView) {
    // Stays outside the block so the throw can name the lookup that broke out.
    int id;
    missingId: {
      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.viewAllButton;
      Button viewAllButton = rootView.findViewById(id);
      if (viewAllButton == null) {
        break missingId;
      }

      // The ID name differs from the field name here, and the next lookup does the same.
      id = R.id.featuredBannerContainer;
      FrameLayout bannerContainer = rootView.findViewById(id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.featuredBanner;
      ImageView banner = rootView.findViewById(id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.horizontalViewPager;
      RecyclerView horizontalViewPager = rootView.findViewById(id);
      if (horizontalViewPager == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a LinearLayout, even
      // when all five children exist.
      return new GriditemFeaturedcontentHorizontalPageLayoutBinding((LinearLayout) rootView, title, viewAllButton, bannerContainer, banner, horizontalViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
