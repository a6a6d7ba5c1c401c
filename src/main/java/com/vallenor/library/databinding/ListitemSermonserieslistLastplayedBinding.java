/*
 * Binds the row of the sermon series list that shows the last played item: its label, title, date,
 * play progress bar and remaining-time text. inflate builds the row and hands the root to bind,
 * which looks up the five views in a fixed order and throws on the first id it cannot find. This
 * row has no buttons and sets no typeface, so bind only looks up views and casts the root.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.vallenor.library.R;

/**
 * View binding of listitem_sermonserieslist_lastplayed: the "continue listening" row of the sermon series list.
 */
public final class ListitemSermonserieslistLastplayedBinding implements ViewBinding {
  /**
   * The row's root, returned by getRoot; the cast in bind requires the layout to start with a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView date;

  @NonNull
  public final ProgressBar playProgress;

  @NonNull
  public final TextView playRemaining;

  private ListitemSermonserieslistLastplayedBinding(@NonNull LinearLayout rootView, @NonNull TextView label, @NonNull TextView title, @NonNull TextView date, @NonNull ProgressBar playProgress, @NonNull TextView playRemaining) {
    this.rootView = rootView;
    this.label = label;
    this.title = title;
    this.date = date;
    this.playProgress = playProgress;
    this.playRemaining = playRemaining;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemSermonserieslistLastplayedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached, using parent only for layout params, and is added to parent
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.listitem_sermonserieslist_lastplayed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_sermonserieslist_lastplayed.
   */
  @NonNull
  public static ListitemSermonserieslistLastplayedBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block with id still set to its id, and the code after the
    // block builds the error from it.
    missingId: {
      id = R.id.label;
      TextView label = rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }

      id = R.id.playProgress;
      ProgressBar playProgress = rootView.findViewById(id);
      if (playProgress == null) {
        break missingId;
      }

      id = R.id.playRemaining;
      TextView playRemaining = rootView.findViewById(id);
      if (playRemaining == null) {
        break missingId;
      }

      // Reached only when all five lookups found their views.
      return new ListitemSermonserieslistLastplayedBinding((LinearLayout) rootView, label, title, date, playProgress, playRemaining);
    }
    // Resolves the id to its resource name so the exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
