/*
 * Binds an entry row of image, title and description. inflate builds the row, and bind finds the
 * three children in that order, throwing a NullPointerException that names the first absent id.
 * Once a binding exists, none of its fields is null.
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
 * View binding of listitem_generic_image_title: an entry row with an image, a title and a description.
 */
public final class ListitemGenericImageTitleBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout only after all three lookups succeed; another root type
   * fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemImage;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final TextView itemDescription;

  private ListitemGenericImageTitleBinding(@NonNull LinearLayout rootView, @NonNull ImageView itemImage, @NonNull TextView itemTitle, @NonNull TextView itemDescription) {
    this.rootView = rootView;
    this.itemImage = itemImage;
    this.itemTitle = itemTitle;
    this.itemDescription = itemDescription;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemGenericImageTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent contributes layout params only; attach is false so the row itself comes back, and
    // addView below does any attaching.
    View root = inflater.inflate(R.layout.listitem_generic_image_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_generic_image_title.
   */
  @NonNull
  public static ListitemGenericImageTitleBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that, on break, it names the view not found.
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

      id = R.id.itemDescription;
      TextView itemDescription = rootView.findViewById(id);
      if (itemDescription == null) {
        break missingId;
      }

      return new ListitemGenericImageTitleBinding((LinearLayout) rootView, itemImage, itemTitle, itemDescription);
    }
    // For example, com.vallenor.library:id/itemImage when the image is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
