/*
 * Binds fragment_alert_detail's date, description, link button and title so an alert fragment can
 * fill them. Only the three-argument inflate is offered. It builds the tree and hands it to bind,
 * which checks the four ids in order and either builds the binding or throws naming the first
 * absent id.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.vallenor.library.R;

/**
 * View binding of fragment_alert_detail: one alert (date, title, text, link button); its image is
 * the banner that BannerHelper finds in the root.
 */
public final class FragmentAlertDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView description;

  @NonNull
  public final MaterialButton link;

  @NonNull
  public final TextView title;

  private FragmentAlertDetailBinding(@NonNull FrameLayout rootView, @NonNull TextView date,
      @NonNull TextView description, @NonNull MaterialButton link, @NonNull TextView title) {
    this.rootView = rootView;
    this.date = date;
    this.description = description;
    this.link = link;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlertDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand so that bind searches from the layout
    // root. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_alert_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_alert_detail.
   */
  @NonNull
  public static FragmentAlertDetailBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any null lookup leave with id set to the failing view. For example,
    // a layout without link passes date and description, then reports link's resource name.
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
      id = R.id.link;
      MaterialButton link = rootView.findViewById(id);
      if (link == null) {
        break missingId;
      }
      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }
      // The root must be a FrameLayout. The cast comes only after all four views are found.
      return new FragmentAlertDetailBinding((FrameLayout) rootView, date, description, link, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
