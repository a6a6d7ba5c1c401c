/*
 * Binds a news-feed timeline row: a vertical line, icon, area and date labels, a card with a
 * banner and a play overlay, title, content and an action button. bind resolves eleven ids in one
 * loop and throws a NullPointerException naming the first absent id. It then sets the icon font on
 * the play overlay and the action before handing the typed views to the constructor.
 */
package com.vallenor.library.databinding;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of listitem_newsfeed: a row of the news feed's timeline.
 */
public final class ListitemNewsfeedBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;
  @NonNull
  public final View verticalLine;
  @NonNull
  public final ImageView icon;
  @NonNull
  public final TextView area;
  @NonNull
  public final TextView date;
  @NonNull
  public final View cardView;
  /**
   * Looked up under the id banner_container, not bannerContainer as the field is named.
   */
  @NonNull
  public final View bannerContainer;
  @NonNull
  public final ImageView banner;
  @NonNull
  public final TextView playAction;
  @NonNull
  public final TextView title;
  @NonNull
  public final TextView content;
  @NonNull
  public final Button action;

  private ListitemNewsfeedBinding(@NonNull CoordinatorLayout rootView, @NonNull View verticalLine,
      @NonNull ImageView icon, @NonNull TextView area, @NonNull TextView date, @NonNull View cardView,
      @NonNull View bannerContainer, @NonNull ImageView banner, @NonNull TextView playAction,
      @NonNull TextView title, @NonNull TextView content, @NonNull Button action) {
    this.rootView = rootView;
    this.verticalLine = verticalLine;
    this.icon = icon;
    this.area = area;
    this.date = date;
    this.cardView = cardView;
    this.bannerContainer = bannerContainer;
    this.banner = banner;
    this.playAction = playAction;
    this.title = title;
    this.content = content;
    this.action = action;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemNewsfeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the row itself is returned; parent supplies layout params, and addView
    // attaches if asked.
    View root = inflater.inflate(R.layout.listitem_newsfeed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_newsfeed.
   */
  @NonNull
  public static ListitemNewsfeedBinding bind(@NonNull View rootView) {
    // Index order here is the constructor's argument order: views[7] must stay playAction and
    // views[10] must stay action, because the font code and casts below use fixed indexes.
    // Inserting an id shifts them all.
    int[] ids = {R.id.verticalLine, R.id.icon, R.id.area, R.id.date, R.id.cardView, R.id.banner_container,
        R.id.banner, R.id.playAction, R.id.title, R.id.content, R.id.action};
    View[] views = new View[ids.length];
    // A missing id throws before the font is loaded or any cast runs.
    for (int i = 0; i < ids.length; i++) {
      views[i] = rootView.findViewById(ids[i]);
      if (views[i] == null) {
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ids[i])));
      }
    }
    // the action and the play overlay are glyphs of the icon font
    Typeface iconFont = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/FontAwesome.ttf");
    ((TextView) views[7]).setTypeface(iconFont);
    ((TextView) views[10]).setTypeface(iconFont);
    // Except for the two cast to TextView for the font, views are type-checked only by these
    // casts, so a wrong widget class under an id throws ClassCastException here.
    return new ListitemNewsfeedBinding((CoordinatorLayout) rootView, views[0], (ImageView) views[1],
        (TextView) views[2], (TextView) views[3], views[4], views[5], (ImageView) views[6],
        (TextView) views[7], (TextView) views[8], (TextView) views[9], (Button) views[10]);
  }
}
