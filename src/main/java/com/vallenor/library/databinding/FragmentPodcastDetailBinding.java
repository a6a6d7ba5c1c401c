/*
 * Wraps the inflated podcast episode screen and keeps final references to its twelve named child
 * views, so callers reach them without repeated lookups. Both inflate overloads build the view
 * tree and hand its root to bind. bind looks up each child by ID in a fixed order and stops at the
 * first one it cannot find, throwing a NullPointerException that names that ID. A binding never
 * changes after construction: every field is final and points into the one view tree that bind
 * received.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.vallenor.library.R;

/**
 * View binding of fragment_podcast_detail: the podcast episode screen.
 */
public final class FragmentPodcastDetailBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the same object bind received, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout mediaContainer;

  @NonNull
  public final TextView seriesTitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView authorName;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView summary;

  @NonNull
  public final MaterialButton playButton;

  @NonNull
  public final MaterialButton notesButton;

  @NonNull
  public final MaterialButton downloadButton;

  @NonNull
  public final ImageButton imageDownloadButton;

  @NonNull
  public final ProgressBar downloadButtonProgressBar;

  @NonNull
  public final MaterialButton shareButton;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private FragmentPodcastDetailBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout mediaContainer,
      @NonNull TextView seriesTitle,
      @NonNull TextView title,
      @NonNull TextView authorName,
      @NonNull TextView date,
      @NonNull TextView summary,
      @NonNull MaterialButton playButton,
      @NonNull MaterialButton notesButton,
      @NonNull MaterialButton downloadButton,
      @NonNull ImageButton imageDownloadButton,
      @NonNull ProgressBar downloadButtonProgressBar,
      @NonNull MaterialButton shareButton) {
    this.rootView = rootView;
    this.mediaContainer = mediaContainer;
    this.seriesTitle = seriesTitle;
    this.title = title;
    this.authorName = authorName;
    this.date = date;
    this.summary = summary;
    this.playButton = playButton;
    this.notesButton = notesButton;
    this.downloadButton = downloadButton;
    this.imageDownloadButton = imageDownloadButton;
    this.downloadButtonProgressBar = downloadButtonProgressBar;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPodcastDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout's root gets no layout parameters from a container and is not
    // attached, so the caller must add getRoot to a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPodcastDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false still lets the parent supply layout parameters for the root, and
    // it makes inflate return the layout's own root rather than the parent; bind needs that root.
    View root = inflater.inflate(R.layout.fragment_podcast_detail, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_podcast_detail.
   */
  @NonNull
  public static FragmentPodcastDetailBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after any break, it still holds the ID whose
    // lookup just failed.
    int id;
    // Each step assigns id first and then searches rootView and its descendants. The first null
    // result breaks out and skips the remaining lookups. For example, if title were absent, the
    // break after the third lookup leaves id holding the title ID, whatever mediaContainer and
    // seriesTitle returned.
    missingId: {
      id = R.id.mediaContainer;
      FrameLayout mediaContainer = rootView.findViewById(id);
      if (mediaContainer == null) {
        break missingId;
      }

      id = R.id.seriesTitle;
      TextView seriesTitle = rootView.findViewById(id);
      if (seriesTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.authorName;
      TextView authorName = rootView.findViewById(id);
      if (authorName == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = rootView.findViewById(id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.playButton;
      MaterialButton playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.notesButton;
      MaterialButton notesButton = rootView.findViewById(id);
      if (notesButton == null) {
        break missingId;
      }

      id = R.id.downloadButton;
      MaterialButton downloadButton = rootView.findViewById(id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.imageDownloadButton;
      ImageButton imageDownloadButton = rootView.findViewById(id);
      if (imageDownloadButton == null) {
        break missingId;
      }

      id = R.id.downloadButtonProgressBar;
      ProgressBar downloadButtonProgressBar = rootView.findViewById(id);
      if (downloadButtonProgressBar == null) {
        break missingId;
      }

      id = R.id.shareButton;
      MaterialButton shareButton = rootView.findViewById(id);
      if (shareButton == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeed. The cast still throws ClassCastException if
      // the given root is not a FrameLayout.
      return new FragmentPodcastDetailBinding((FrameLayout) rootView, mediaContainer, seriesTitle, title, authorName, date, summary, playButton, notesButton, downloadButton, imageDownloadButton, downloadButtonProgressBar, shareButton);
    }
    // getResourceName turns the failing ID into its full package:type/entry name for the message.
    // It throws Resources.NotFoundException if these resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
