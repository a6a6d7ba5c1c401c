/*
 * Binds the video screen's root FrameLayout to its media container, its three TextSwitchers and
 * its horizontal RecyclerView. Both inflate overloads go through bind, which looks up the five
 * children in order inside a labeled block. On the first null, bind throws a NullPointerException
 * carrying that ID's resource name.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of fragment_video_detail: the video screen with its media container, title, date and summary switchers and the strip of other videos.
 */
public final class FragmentVideoDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout mediaContainer;

  /**
   * title, date and summary are TextSwitchers, whose setText writes into the hidden child and then
   * shows it, so a change of text can animate.
   */
  @NonNull
  public final TextSwitcher title;

  @NonNull
  public final TextSwitcher date;

  @NonNull
  public final TextSwitcher summary;

  @NonNull
  public final RecyclerView horizontalViewPager;

  private FragmentVideoDetailBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout mediaContainer,
      @NonNull TextSwitcher title,
      @NonNull TextSwitcher date,
      @NonNull TextSwitcher summary,
      @NonNull RecyclerView horizontalViewPager) {
    this.rootView = rootView;
    this.mediaContainer = mediaContainer;
    this.title = title;
    this.date = date;
    this.summary = summary;
    this.horizontalViewPager = horizontalViewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root; addView below attaches it
    // only on request, and then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_video_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_video_detail.
   */
  @NonNull
  public static FragmentVideoDetailBinding bind(@NonNull View rootView) {
    // Declared outside the block so the throw after it can name the lookup that broke out.
    int id;
    missingId: {
      id = R.id.mediaContainer;
      FrameLayout mediaContainer = rootView.findViewById(id);
      if (mediaContainer == null) {
        break missingId;
      }

      id = R.id.title;
      TextSwitcher title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.date;
      TextSwitcher date = rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }

      id = R.id.summary;
      TextSwitcher summary = rootView.findViewById(id);
      if (summary == null) {
        break missingId;
      }

      // If the layout declares this ID on a view that is not a RecyclerView, the assignment throws
      // ClassCastException instead of the missing-view error.
      id = R.id.horizontalViewPager;
      RecyclerView horizontalViewPager = rootView.findViewById(id);
      if (horizontalViewPager == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed. The root cast throws ClassCastException if the
      // layout root is not a FrameLayout.
      return new FragmentVideoDetailBinding((FrameLayout) rootView, mediaContainer, title, date, summary, horizontalViewPager);
    }
    // getResourceName gives the full package:type/entry name of the failing ID, or throws
    // Resources.NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
