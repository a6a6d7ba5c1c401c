/*
 * Binds dialog_image_source_select's two buttons, camera and documents, for the picture-source
 * dialog. bind simply runs the constructor, which casts the root and looks up each button through
 * find. A missing button therefore throws before the binding exists.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.vallenor.library.R;

/**
 * View binding of dialog_image_source_select: where a new profile picture comes from.
 */
public final class DialogImageSourceSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cameraButton;

  @NonNull
  public final Button documentsButton;

  private DialogImageSourceSelectBinding(@NonNull View rootView) {
    this.rootView = (LinearLayout) rootView;
    this.cameraButton = find(rootView, R.id.cameraButton);
    this.documentsButton = find(rootView, R.id.documentsButton);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImageSourceSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImageSourceSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added afterwards so that the layout root, not the
    // parent, reaches bind. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_image_source_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of dialog_image_source_select.
   */
  @NonNull
  public static DialogImageSourceSelectBinding bind(@NonNull View rootView) {
    return new DialogImageSourceSelectBinding(rootView);
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T find(@NonNull View root, int id) {
    // A missing view throws with its id's name; for example, a missing cameraButton fails before
    // documentsButton is looked up. The cast is unchecked, so a view of another type fails with a
    // ClassCastException where the result is assigned to a Button field.
    View view = root.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }
    return (T) view;
  }
}
