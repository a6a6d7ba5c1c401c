/*
 * Binds a service row of three text views: the day, the title and the start time. inflate builds
 * the row and passes the root to bind, which finds the views by id in that order and throws a
 * NullPointerException naming the first id it cannot find. The root must be a LinearLayout, since
 * bind casts it.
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
 * View binding of listitem_service: a service time's day, title and hours.
 */
public final class ListitemServiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView serviceDay;

  @NonNull
  public final TextView serviceTitle;

  @NonNull
  public final TextView serviceStart;

  /**
   * Private, so instances come only from bind, after each view has been found.
   */
  private ListitemServiceBinding(@NonNull LinearLayout rootView, @NonNull TextView serviceDay,
      @NonNull TextView serviceTitle, @NonNull TextView serviceStart) {
    this.rootView = rootView;
    this.serviceDay = serviceDay;
    this.serviceTitle = serviceTitle;
    this.serviceStart = serviceStart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only provides layout params; the root is added
    // afterwards only if attachToParent is true.
    View root = inflater.inflate(R.layout.listitem_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_service.
   */
  @NonNull
  public static ListitemServiceBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup leaves this block with id holding the id that was not found; the lines
    // after the block report that id.
    missingId: {
      id = R.id.service_day;
      TextView serviceDay = rootView.findViewById(id);
      if (serviceDay == null) {
        break missingId;
      }

      id = R.id.service_title;
      TextView serviceTitle = rootView.findViewById(id);
      if (serviceTitle == null) {
        break missingId;
      }

      id = R.id.service_start;
      TextView serviceStart = rootView.findViewById(id);
      if (serviceStart == null) {
        break missingId;
      }

      // Reached only after all three views were found.
      return new ListitemServiceBinding((LinearLayout) rootView, serviceDay, serviceTitle, serviceStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
