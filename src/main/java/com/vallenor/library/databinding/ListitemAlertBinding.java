/*
 * Wraps one inflated alerts-list row so callers reach its date, description, read-status image and
 * title through fields instead of repeated lookups. inflate builds the row and hands it to bind,
 * which looks each child up by id in a fixed order and fails on the first one absent.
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
 * View binding of listitem_alert: one row of the alerts list (unread mark, date, title, text).
 */
public final class ListitemAlertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView readStatus;

  @NonNull
  public final TextView title;

  private ListitemAlertBinding(@NonNull LinearLayout rootView, @NonNull TextView date,
      @NonNull TextView description, @NonNull ImageView readStatus, @NonNull TextView title) {
    this.rootView = rootView;
    this.date = date;
    this.description = description;
    this.readStatus = readStatus;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach false lets the parent's type supply the row's layout
    // params while inflate still returns the row itself; attaching is done by hand below.
    View root = inflater.inflate(R.layout.listitem_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_alert.
   */
  @NonNull
  public static ListitemAlertBinding bind(@NonNull View rootView) {
    int id;
    // Each failed check breaks out of this labeled block with id still set to the missing view's
    // id, so the code after the block can name it.
    missingId: {
      id = R.id.date;
      TextView date = rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }
      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }
      id = R.id.readStatus;
      ImageView readStatus = rootView.findViewById(id);
      if (readStatus == null) {
        break missingId;
      }
      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }
      return new ListitemAlertBinding((LinearLayout) rootView, date, description, readStatus, title);
    }
    // getResourceName gives the full name, e.g. com.vallenor.library:id/title when the title
    // lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
