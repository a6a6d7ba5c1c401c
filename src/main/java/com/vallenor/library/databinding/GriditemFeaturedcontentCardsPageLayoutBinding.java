/*
 * Binds a featured-content tile made of a title, a HorizontalScrollView and a
 * WrapHeightLinearLayout held under the field name cardsViewPager. bind finds the three views in
 * order and throws a NullPointerException naming the first absent ID. The root must be a
 * LinearLayout, or the final cast throws ClassCastException.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;
import com.vallenor.library.features.pagelayout.WrapHeightLinearLayout;

/**
 * View binding of griditem_featuredcontent_cards_page_layout: a featured-content tile with cards: title and a horizontally scrolling row of cards.
 */
public final class GriditemFeaturedcontentCardsPageLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final HorizontalScrollView cardsScroll;

  /**
   * Typed as WrapHeightLinearLayout, so the layout must declare exactly that class, or a subclass,
   * under this ID; otherwise the lookup's assignment throws ClassCastException.
   */
  @NonNull
  public final WrapHeightLinearLayout cardsViewPager;

  private GriditemFeaturedcontentCardsPageLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView title,
      @NonNull HorizontalScrollView cardsScroll,
      @NonNull WrapHeightLinearLayout cardsViewPager) {
    this.rootView = rootView;
    this.title = title;
    this.cardsScroll = cardsScroll;
    this.cardsViewPager = cardsViewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemFeaturedcontentCardsPageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GriditemFeaturedcontentCardsPageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the tile's own root; the parent only supplies layout
    // parameters. Attaching happens only through addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.griditem_featuredcontent_cards_page_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of griditem_featuredcontent_cards_page_layout.
   */
  @NonNull
  public static GriditemFeaturedcontentCardsPageLayoutBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so that, after a break, it still names the lookup that
    // failed.
    int id;
    missingId: {
      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.cardsScroll;
      HorizontalScrollView cardsScroll = rootView.findViewById(id);
      if (cardsScroll == null) {
        break missingId;
      }

      id = R.id.cardsViewPager;
      WrapHeightLinearLayout cardsViewPager = rootView.findViewById(id);
      if (cardsViewPager == null) {
        break missingId;
      }

      // Reached only when title, cardsScroll and cardsViewPager were all found.
      return new GriditemFeaturedcontentCardsPageLayoutBinding((LinearLayout) rootView, title, cardsScroll, cardsViewPager);
    }
    // getResourceName converts the ID into its full resource name for the message, and throws
    // Resources.NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
