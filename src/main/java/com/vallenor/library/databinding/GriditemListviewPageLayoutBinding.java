/*
 * Keeps typed references to the views of a list-style row: icon container, icon, title, two
 * subtitles, arrow and divider. The inflate methods create the row and pass it to bind. bind
 * resolves all seven children by id in a fixed order before it builds the binding, so a caller
 * either gets every field non-null or gets an exception.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of griditem_listview_page_layout: a ListView page layout row: icon, title, two subtitles, arrow and divider.
 */
public final class GriditemListviewPageLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout iconContainer;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final TextView itemSubTitle1;

  @NonNull
  public final TextView itemSubTitle2;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final View divider;

  private GriditemListviewPageLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout iconContainer,
      @NonNull ImageView icon,
      @NonNull TextView itemTitle,
      @NonNull TextView itemSubTitle1,
      @NonNull TextView itemSubTitle2,
      @NonNull ImageView arrow,
      @NonNull View divider) {
    this.rootView = rootView;
    this.iconContainer = iconContainer;
    this.icon = icon;
    this.itemTitle = itemTitle;
    this.itemSubTitle1 = itemSubTitle1;
    this.itemSubTitle2 = itemSubTitle2;
    this.arrow = arrow;
    this.divider = divider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemListviewPageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GriditemListviewPageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses the parent only for layout params; adding to the parent happens below and
    // only when asked. A true attachToParent with a null parent fails in addView.
    View root = inflater.inflate(R.layout.griditem_listview_page_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of griditem_listview_page_layout.
   */
  @NonNull
  public static GriditemListviewPageLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findViewById searches the root and its descendants. Lookups run in declaration order, and
      // the first null breaks out with id still set to that view's id.
      id = R.id.iconContainer;
      FrameLayout iconContainer = rootView.findViewById(id);
      if (iconContainer == null) {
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

      id = R.id.divider;
      // divider is typed as a plain View, so any view type carrying this id is accepted.
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The root must itself be a LinearLayout or
      // the cast throws ClassCastException.
      return new GriditemListviewPageLayoutBinding((LinearLayout) rootView, iconContainer, icon, itemTitle, itemSubTitle1, itemSubTitle2, arrow, divider);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry. For
    // example, a missing itemSubTitle2 gives a message ending in id/itemSubTitle2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
