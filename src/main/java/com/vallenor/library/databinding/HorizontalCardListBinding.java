/*
 * Binds a layout whose root is itself the horizontal RecyclerView. bind checks the root's own id
 * instead of searching its children. It then stores that same view as both the root and
 * horizontalViewPager.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of horizontal_card_list: a list row that is a horizontal strip of cards.
 */
public final class HorizontalCardListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView horizontalViewPager;

  private HorizontalCardListBinding(@NonNull RecyclerView rootView) {
    this.rootView = rootView;
    this.horizontalViewPager = rootView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static HorizontalCardListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params; the root is added only when attachToParent is true,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.horizontal_card_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of horizontal_card_list.
   */
  @NonNull
  public static HorizontalCardListBinding bind(@NonNull View rootView) {
    // The root itself must carry the horizontalViewPager id, because findViewById is not used.
    // Otherwise the same missing-view error is thrown.
    if (rootView.getId() != R.id.horizontalViewPager) {
      throw new NullPointerException("Missing required view with ID: "
          .concat(rootView.getResources().getResourceName(R.id.horizontalViewPager)));
    }
    // The cast requires the root to be a RecyclerView.
    return new HorizontalCardListBinding((RecyclerView) rootView);
  }
}
