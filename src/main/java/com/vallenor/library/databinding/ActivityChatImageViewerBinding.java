/*
 * Wraps the inflated activity_chat_image_viewer layout, finding its Giphy mark and wait spinner
 * once so callers reach them as fields. inflate builds the view tree and hands it to bind. bind
 * checks each required id in turn and either builds the binding or throws naming the first id it
 * could not find.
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
 * View binding of activity_chat_image_viewer: the chat image viewer's root, its Giphy mark and
 * its wait spinner (the views found by id, image, downloadButton and emoji_container, are looked
 * up by the activity).
 */
public final class ActivityChatImageViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View giphyLogo;

  @NonNull
  public final IncludeWaitSpinnerBinding waitSpinnerProgressBar;

  private ActivityChatImageViewerBinding(@NonNull FrameLayout rootView, @NonNull View giphyLogo,
      @NonNull IncludeWaitSpinnerBinding waitSpinnerProgressBar) {
    this.rootView = rootView;
    this.giphyLogo = giphyLogo;
    this.waitSpinnerProgressBar = waitSpinnerProgressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with attachToParent false and added afterwards because inflating
    // straight into the parent would return the parent. bind must search from the layout's own
    // root instead. A true attachToParent needs a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_chat_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of activity_chat_image_viewer.
   */
  @NonNull
  public static ActivityChatImageViewerBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id being looked up, so breaking out of this block leaves the one that
    // failed for the message below. For example, a layout with no spinner reports
    // waitSpinnerProgressBar's resource name.
    missingId: {
      id = R.id.giphyLogo;
      View giphyLogo = rootView.findViewById(id);
      if (giphyLogo == null) {
        break missingId;
      }
      id = R.id.waitSpinnerProgressBar;
      View spinner = rootView.findViewById(id);
      if (spinner == null) {
        break missingId;
      }
      return new ActivityChatImageViewerBinding((FrameLayout) rootView, giphyLogo,
          IncludeWaitSpinnerBinding.bind(spinner));
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
