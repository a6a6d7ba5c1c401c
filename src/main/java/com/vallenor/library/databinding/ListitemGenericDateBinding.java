/*
 * Binds a dated feed row: a box with month and day, a title and two description lines. inflate
 * builds the row and defers to bind, which finds six children by id and stops at the first absent
 * one, naming it in a NullPointerException. The constructor stores the references in final fields,
 * so a binding stays tied to the row it was made for.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of listitem_generic_date: a feed entry row with a month/day box, a title and two description lines.
 */
public final class ListitemGenericDateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound separately from month and day, which bind looks up after it; it must be a LinearLayout,
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout itemDateBox;

  @NonNull
  public final TextView month;

  @NonNull
  public final TextView day;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final TextView itemDescription1;

  @NonNull
  public final TextView itemDescription2;

  private ListitemGenericDateBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout itemDateBox,
      @NonNull TextView month,
      @NonNull TextView day,
      @NonNull TextView itemTitle,
      @NonNull TextView itemDescription1,
      @NonNull TextView itemDescription2) {
    this.rootView = rootView;
    this.itemDateBox = itemDateBox;
    this.month = month;
    this.day = day;
    this.itemTitle = itemTitle;
    this.itemDescription1 = itemDescription1;
    this.itemDescription2 = itemDescription2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemGenericDateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemGenericDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is passed as false even when attaching is requested, so inflate returns the row and
    // not parent; parent still decides the layout params.
    View root = inflater.inflate(R.layout.listitem_generic_date, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_generic_date.
   */
  @NonNull
  public static ListitemGenericDateBinding bind(@NonNull View rootView) {
    int id;
    // A failed check breaks to the end of the block, where id holds the last id tried, which is
    // the absent one.
    missingId: {
      id = R.id.itemDateBox;
      LinearLayout itemDateBox = rootView.findViewById(id);
      if (itemDateBox == null) {
        break missingId;
      }

      id = R.id.month;
      TextView month = rootView.findViewById(id);
      if (month == null) {
        break missingId;
      }

      id = R.id.day;
      TextView day = rootView.findViewById(id);
      if (day == null) {
        break missingId;
      }

      id = R.id.itemTitle;
      TextView itemTitle = rootView.findViewById(id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.itemDescription1;
      TextView itemDescription1 = rootView.findViewById(id);
      if (itemDescription1 == null) {
        break missingId;
      }

      id = R.id.itemDescription2;
      TextView itemDescription2 = rootView.findViewById(id);
      if (itemDescription2 == null) {
        break missingId;
      }

      return new ListitemGenericDateBinding((LinearLayout) rootView, itemDateBox, month, day, itemTitle, itemDescription1, itemDescription2);
    }
    // For example, a row without itemDescription2 fails here with
    // com.vallenor.library:id/itemDescription2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
