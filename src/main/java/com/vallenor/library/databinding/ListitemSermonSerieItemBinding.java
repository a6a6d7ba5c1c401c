/*
 * Binds an episode row of a sermon series. inflate builds the row from its layout and passes the
 * root to bind, which looks up eleven child views by id and keeps them, with the root, in one
 * holder whose fields never change. bind checks the ids in a fixed order, stops at the first one
 * not found and throws with that id's resource name. bind also sets the download button's typeface
 * from a font in the app's assets, so rows made by inflate and rows bound to an existing view both
 * show that button's text in the icon font.
 */
package com.vallenor.library.databinding;

import android.graphics.Typeface;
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
import com.google.android.material.button.MaterialButton;
import com.vallenor.library.R;

/**
 * View binding of listitem_sermon_serie_item: an episode row of a sermon series.
 */
public final class ListitemSermonSerieItemBinding implements ViewBinding {
  /**
   * The layout's root, cast from the view passed to bind; getRoot returns it so an adapter or
   * parent can place the whole row.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton playAudio;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView date;

  @NonNull
  public final ImageView iconAudio;

  @NonNull
  public final ImageView iconVideo;

  @NonNull
  public final ImageView iconNotes;

  @NonNull
  public final ImageView playComplete;

  @NonNull
  public final ProgressBar playProgress;

  @NonNull
  public final TextView playRemaining;

  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final MaterialButton download;

  private ListitemSermonSerieItemBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton playAudio, @NonNull TextView title, @NonNull TextView date, @NonNull ImageView iconAudio, @NonNull ImageView iconVideo, @NonNull ImageView iconNotes, @NonNull ImageView playComplete, @NonNull ProgressBar playProgress, @NonNull TextView playRemaining, @NonNull ProgressBar downloadProgressBar, @NonNull MaterialButton download) {
    this.rootView = rootView;
    this.playAudio = playAudio;
    this.title = title;
    this.date = date;
    this.iconAudio = iconAudio;
    this.iconVideo = iconVideo;
    this.iconNotes = iconNotes;
    this.playComplete = playComplete;
    this.playProgress = playProgress;
    this.playRemaining = playRemaining;
    this.downloadProgressBar = downloadProgressBar;
    this.download = download;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemSermonSerieItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets parent supply the root's layout params without attaching it;
    // the root is added below only when attachToParent asks for it, and the same view then goes to
    // bind.
    View root = inflater.inflate(R.layout.listitem_sermon_serie_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_sermon_serie_item.
   */
  @NonNull
  public static ListitemSermonSerieItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block while id still holds the id that was
    // not found, so the code after the block reports exactly that view; when every lookup succeeds
    // the block returns from inside.
    missingId: {
      id = R.id.playAudio;
      MaterialButton playAudio = rootView.findViewById(id);
      if (playAudio == null) {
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

      id = R.id.iconAudio;
      ImageView iconAudio = rootView.findViewById(id);
      if (iconAudio == null) {
        break missingId;
      }

      // The layout id here is icon_video while the field is iconVideo, so renaming either side
      // must keep the two matched.
      id = R.id.icon_video;
      ImageView iconVideo = rootView.findViewById(id);
      if (iconVideo == null) {
        break missingId;
      }

      id = R.id.iconNotes;
      ImageView iconNotes = rootView.findViewById(id);
      if (iconNotes == null) {
        break missingId;
      }

      id = R.id.playComplete;
      ImageView playComplete = rootView.findViewById(id);
      if (playComplete == null) {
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

      id = R.id.downloadProgressBar;
      ProgressBar downloadProgressBar = rootView.findViewById(id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      id = R.id.download;
      MaterialButton download = rootView.findViewById(id);
      if (download == null) {
        break missingId;
      }

      // the download button shows a status glyph of the icon font
      download.setTypeface(Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/FontAwesome.ttf"));

      // Assumes the layout's root is a LinearLayout; any other root type throws ClassCastException
      // here, even after all lookups succeeded.
      return new ListitemSermonSerieItemBinding((LinearLayout) rootView, playAudio, title, date, iconAudio, iconVideo, iconNotes, playComplete, playProgress, playRemaining, downloadProgressBar, download);
    }
    // getResourceName turns the numeric id into its package:id/name form, so the message names the
    // view missing from the layout rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
