/*
 * Binds a podcast row made of a thumbnail, a title, a description line and a play progress bar,
 * under a ConstraintLayout root. Two inflate overloads build the row: the single-argument one
 * inflates with no parent, and the other lets parent supply layout params and attaches only on
 * request. Both end in bind, which looks up the four views in a fixed order and throws with the
 * resource name of the first id not found.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of podcast_image_item: a podcast row with a thumbnail, title, "author | date" and play progress.
 */
public final class PodcastImageItemBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the view it is given to ConstraintLayout, so the layout's root
   * must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemImage;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final TextView itemDescription1;

  @NonNull
  public final ProgressBar playProgress;

  private PodcastImageItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView itemImage,
      @NonNull TextView itemTitle,
      @NonNull TextView itemDescription1,
      @NonNull ProgressBar playProgress) {
    this.rootView = rootView;
    this.itemImage = itemImage;
    this.itemTitle = itemTitle;
    this.itemDescription1 = itemDescription1;
    this.playProgress = playProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastImageItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent during inflation, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PodcastImageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attachToParent is true; the view is added to parent just below
    // and then bound.
    View root = inflater.inflate(R.layout.podcast_image_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of podcast_image_item.
   */
  @NonNull
  public static PodcastImageItemBinding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block while id holds its id, so the error message below
    // can name it.
    missingId: {
      id = R.id.itemImage;
      ImageView itemImage = rootView.findViewById(id);
      if (itemImage == null) {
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

      id = R.id.playProgress;
      ProgressBar playProgress = rootView.findViewById(id);
      if (playProgress == null) {
        break missingId;
      }

      // Reached only after all four views were found.
      return new PodcastImageItemBinding((ConstraintLayout) rootView, itemImage, itemTitle, itemDescription1, playProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
