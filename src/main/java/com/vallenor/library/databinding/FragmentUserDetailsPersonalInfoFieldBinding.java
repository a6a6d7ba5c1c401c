/*
 * Binds a layout whose root is a single TextView, so the binding holds nothing but that root.
 * inflate builds the view, optionally adds it to the parent, and passes it to bind. bind does no
 * child lookup; its only check is the cast to TextView in the constructor.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.vallenor.library.R;

/**
 * View binding of fragment_user_details_personal_info_field: one line of my details' personal information.
 */
public final class FragmentUserDetailsPersonalInfoFieldBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * A root of any other class fails here with ClassCastException, because the cast is the only
   * validation.
   */
  private FragmentUserDetailsPersonalInfoFieldBinding(@NonNull View rootView) {
    this.rootView = (TextView) rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserDetailsPersonalInfoFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserDetailsPersonalInfoFieldBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the TextView as the returned root even when a parent is given.
    // Attaching happens only through addView below, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_user_details_personal_info_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_user_details_personal_info_field.
   */
  @NonNull
  public static FragmentUserDetailsPersonalInfoFieldBinding bind(@NonNull View rootView) {
    // No ID is checked, so any TextView is accepted as the root, whichever layout it came from.
    return new FragmentUserDetailsPersonalInfoFieldBinding(rootView);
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
