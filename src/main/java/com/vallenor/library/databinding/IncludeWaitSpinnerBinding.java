/*
 * Binds a wait indicator layout whose only required child is the message text. inflate builds it
 * and defers to bind. bind checks for that one view and wraps the root.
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
 * View binding of include_wait_spinner: a small progress wheel with a message, shown over a screen
 * while it loads.
 */
public final class IncludeWaitSpinnerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView progressMessage;

  private IncludeWaitSpinnerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView progressMessage) {
    this.rootView = rootView;
    this.progressMessage = progressMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeWaitSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeWaitSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params. A true attachToParent adds the root below and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.include_wait_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of include_wait_spinner.
   */
  @NonNull
  public static IncludeWaitSpinnerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With only one lookup, a break always reports progressMessage.
      id = R.id.progressMessage;
      TextView progressMessage = rootView.findViewById(id);
      if (progressMessage == null) {
        break missingId;
      }

      // The root must be a LinearLayout for the cast to succeed.
      return new IncludeWaitSpinnerBinding((LinearLayout) rootView, progressMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
