/*
 * Binds activity_people_group_details, whose root holds two included wait panels: one with a logo
 * and one a bare spinner. inflate creates the tree and passes it to bind. bind finds each include
 * by id and wraps it in that include's own binding, so callers reach the panels through
 * waitSpinnerLayout and waitSpinnerProgressBar rather than as plain views.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of activity_people_group_details: the group screen, whose fragment goes in
 * R.id.content, with its wait panels.
 */
public final class ActivityPeopleGroupDetailsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final IncludeWaitSpinnerWithLogoBinding waitSpinnerLayout;

  @NonNull
  public final IncludeWaitSpinnerBinding waitSpinnerProgressBar;

  private ActivityPeopleGroupDetailsBinding(@NonNull FrameLayout rootView,
      @NonNull IncludeWaitSpinnerWithLogoBinding waitSpinnerLayout,
      @NonNull IncludeWaitSpinnerBinding waitSpinnerProgressBar) {
    this.rootView = rootView;
    this.waitSpinnerLayout = waitSpinnerLayout;
    this.waitSpinnerProgressBar = waitSpinnerProgressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPeopleGroupDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPeopleGroupDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand so that bind gets the layout root, not the
    // parent. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_people_group_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of activity_people_group_details.
   */
  @NonNull
  public static ActivityPeopleGroupDetailsBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, and a null result breaks out with that id still set. The
    // exception below therefore names the first missing view, with waitSpinnerLayout checked
    // before waitSpinnerProgressBar.
    missingId: {
      id = R.id.waitSpinnerLayout;
      View waitSpinnerLayout = rootView.findViewById(id);
      if (waitSpinnerLayout == null) {
        break missingId;
      }
      IncludeWaitSpinnerWithLogoBinding binding_waitSpinnerLayout = IncludeWaitSpinnerWithLogoBinding.bind(waitSpinnerLayout);

      id = R.id.waitSpinnerProgressBar;
      View waitSpinnerProgressBar = rootView.findViewById(id);
      if (waitSpinnerProgressBar == null) {
        break missingId;
      }
      IncludeWaitSpinnerBinding binding_waitSpinnerProgressBar = IncludeWaitSpinnerBinding.bind(waitSpinnerProgressBar);

      // The root must be a FrameLayout. This cast runs only once both includes have been found and
      // bound.
      return new ActivityPeopleGroupDetailsBinding((FrameLayout) rootView, binding_waitSpinnerLayout, binding_waitSpinnerProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
