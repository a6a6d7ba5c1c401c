/*
 * Gives typed references to the title and image of one card in a horizontal strip. The inflate
 * methods create the card and pass its root to bind. bind finds the title and then the image,
 * throws naming the first one absent, and otherwise builds the binding with both set.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of horizontal_card_list_item: a card of a horizontal strip, an image with its title.
 */
public final class HorizontalCardListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView image;

  private HorizontalCardListItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView title,
      @NonNull ImageView image) {
    this.rootView = rootView;
    this.title = title;
    this.image = image;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HorizontalCardListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HorizontalCardListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the card layout params that match the
    // parent. A true attachToParent then adds it, and needs a non-null parent.
    View root = inflater.inflate(R.layout.horizontal_card_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of horizontal_card_list_item.
   */
  @NonNull
  public static HorizontalCardListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Title is checked before image. If both are absent, the message names title, because id is
      // left at the first failed lookup.
      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new HorizontalCardListItemBinding((LinearLayout) rootView, title, image);
    }
    // The id name comes from resources and has the form package:id/entry, so the failure
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
