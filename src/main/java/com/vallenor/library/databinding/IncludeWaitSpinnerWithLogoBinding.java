/*
 * Exposes the progress bar, logo image and title of a branded wait indicator as typed fields. The
 * inflate methods create the layout and hand its root to bind. bind resolves the three children in
 * order and builds the binding only when all are present. Otherwise it throws, naming the first
 * absent id.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of include_wait_spinner_with_logo: the church logo inside a spinning wheel, with a
 * title below.
 */
public final class IncludeWaitSpinnerWithLogoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView waitSpinnerLogo;

  @NonNull
  public final TextView waitSpinnerTitle;

  private IncludeWaitSpinnerWithLogoBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull ImageView waitSpinnerLogo,
      @NonNull TextView waitSpinnerTitle) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.waitSpinnerLogo = waitSpinnerLogo;
    this.waitSpinnerTitle = waitSpinnerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeWaitSpinnerWithLogoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeWaitSpinnerWithLogoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching gives the root layout params suited to that
    // parent. Attaching happens below only for attachToParent true, which then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.include_wait_spinner_with_logo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of include_wait_spinner_with_logo.
   */
  @NonNull
  public static IncludeWaitSpinnerWithLogoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The progress bar is checked first, then the logo, then the title. If the logo and title
      // are both missing, the message names waitSpinnerLogo.
      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.waitSpinnerLogo;
      ImageView waitSpinnerLogo = rootView.findViewById(id);
      if (waitSpinnerLogo == null) {
        break missingId;
      }

      id = R.id.waitSpinnerTitle;
      TextView waitSpinnerTitle = rootView.findViewById(id);
      if (waitSpinnerTitle == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root must itself be a LinearLayout or
      // the cast throws ClassCastException.
      return new IncludeWaitSpinnerWithLogoBinding((LinearLayout) rootView, progressBar,
          waitSpinnerLogo, waitSpinnerTitle);
    }
    // getResourceName maps the failed id to a name of the form package:id/entry, so the exception
    // says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
