/*
 * Holds direct references to the views of a featured-content tile so callers need no repeated
 * lookups. Either inflate method builds the layout and hands its root to bind. bind finds the
 * title bar, title, view-all button and row container by id, in that order, and stops at the first
 * one that is absent. The constructor is private and only bind calls it, so every field is set
 * once an instance exists.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of griditem_featuredcontent_vertical_page_layout: a featured-content tile with a vertical list: title bar with "view all", then the rows.
 */
public final class GriditemFeaturedcontentVerticalPageLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout titleBar;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button viewAllButton;

  @NonNull
  public final LinearLayout list;

  private GriditemFeaturedcontentVerticalPageLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout titleBar,
      @NonNull TextView title,
      @NonNull Button viewAllButton,
      @NonNull LinearLayout list) {
    this.rootView = rootView;
    this.titleBar = titleBar;
    this.title = title;
    this.viewAllButton = viewAllButton;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemFeaturedcontentVerticalPageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GriditemFeaturedcontentVerticalPageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach set to false gives the root layout params that suit
    // the parent's type, and leaves the adding to the step below. attachToParent true needs a
    // non-null parent, since addView is then called on it.
    View root = inflater.inflate(R.layout.griditem_featuredcontent_vertical_page_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of griditem_featuredcontent_vertical_page_layout.
   */
  @NonNull
  public static GriditemFeaturedcontentVerticalPageLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id always holds the id being looked up, so after a break it names the first missing view.
      // For example, if titleBar and title are found but viewAllButton is not, the message names
      // viewAllButton and list is never searched.
      id = R.id.titleBar;
      LinearLayout titleBar = rootView.findViewById(id);
      if (titleBar == null) {
        break missingId;
      }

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

      id = R.id.list;
      LinearLayout list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      // The cast needs the root itself to be a LinearLayout; any other type throws
      // ClassCastException instead of the missing-view error.
      return new GriditemFeaturedcontentVerticalPageLayoutBinding((LinearLayout) rootView, titleBar, title, viewAllButton, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
