/*
 * Binds a layout that has no named children: the root is kept as a plain View with no cast and no
 * child lookup. As a result, bind accepts any view and never throws. inflate creates the view,
 * adds it to the parent only when asked, and hands it to bind.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.vallenor.library.R;

/**
 * View binding of fragment_user_details_personal_info_separator: a rule between two parts of the personal information.
 */
public final class FragmentUserDetailsPersonalInfoSeparatorBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Stored as-is; because the field type is View, a root of any class is valid here.
   */
  private FragmentUserDetailsPersonalInfoSeparatorBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserDetailsPersonalInfoSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserDetailsPersonalInfoSeparatorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflated root is returned rather than the parent. addView below
    // attaches it only when attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.fragment_user_details_personal_info_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_user_details_personal_info_separator.
   */
  @NonNull
  public static FragmentUserDetailsPersonalInfoSeparatorBinding bind(@NonNull View rootView) {
    // The constructor only assigns the field, so binding never fails for this layout.
    return new FragmentUserDetailsPersonalInfoSeparatorBinding(rootView);
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T find(@NonNull View root, int id) {
    View view = root.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }
    return (T) view;
  }
}
