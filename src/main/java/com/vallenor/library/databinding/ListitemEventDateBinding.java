/*
 * Holds the views of an event row (a month and day box, title, date line and register button),
 * found once per row. inflate turns the layout into views, and bind looks them up by id in the
 * order month, day, title, description, button. It throws a NullPointerException naming the first
 * absent id, and nothing past that id is looked up.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.button.MaterialButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of listitem_event_date: an event row with a month/day box, a title, the start date and the register button.
 */
public final class ListitemEventDateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView month;

  @NonNull
  public final TextView day;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final TextView itemDescription1;

  /**
   * findViewById's result is cast to the variable's type, so a different widget under this id
   * makes bind throw ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final MaterialButton itemRegistrationButton;

  private ListitemEventDateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView month,
      @NonNull TextView day,
      @NonNull TextView itemTitle,
      @NonNull TextView itemDescription1,
      @NonNull MaterialButton itemRegistrationButton) {
    this.rootView = rootView;
    this.month = month;
    this.day = day;
    this.itemTitle = itemTitle;
    this.itemDescription1 = itemDescription1;
    this.itemRegistrationButton = itemRegistrationButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemEventDateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemEventDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false keeps layout params derived from the parent's type but
    // returns the row itself; addView does any attaching afterwards.
    View root = inflater.inflate(R.layout.listitem_event_date, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_event_date.
   */
  @NonNull
  public static ListitemEventDateBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block with id left on the missing view, which the
    // lines after the block turn into a name.
    missingId: {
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

      id = R.id.itemRegistrationButton;
      MaterialButton itemRegistrationButton = rootView.findViewById(id);
      if (itemRegistrationButton == null) {
        break missingId;
      }

      return new ListitemEventDateBinding((LinearLayout) rootView, month, day, itemTitle, itemDescription1, itemRegistrationButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
