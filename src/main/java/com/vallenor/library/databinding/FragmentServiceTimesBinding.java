/*
 * Binds the service-times screen, whose layout root is itself the single ListView. For that reason
 * bind checks the root's own ID instead of searching descendants, and it stores the same view
 * twice: once as the root and once as list.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of fragment_service_times: the list of the church's service times.
 */
public final class FragmentServiceTimesBinding implements ViewBinding {
  @NonNull
  private final ListView rootView;

  @NonNull
  public final ListView list;

  private FragmentServiceTimesBinding(@NonNull ListView rootView, @NonNull ListView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServiceTimesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_service_times, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_service_times.
   */
  @NonNull
  public static FragmentServiceTimesBinding bind(@NonNull View rootView) {
    // Only the root's own ID is compared; a ListView with this ID deeper in the tree does not pass
    // the check.
    if (rootView.getId() != R.id.list) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.list)));
    }
    // Both arguments are the same object, so getRoot() and list always refer to one view.
    return new FragmentServiceTimesBinding((ListView) rootView, (ListView) rootView);
  }
}
