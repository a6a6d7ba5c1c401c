/*
 * Binds fragment_groups' groups RecyclerView and progress bar for the groups list. inflate builds
 * the tree and passes it to bind. bind checks both ids and either builds the binding or throws
 * naming the first id not found.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of fragment_groups: the groups list of a people groups area.
 */
public final class FragmentGroupsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView groupsList;

  @NonNull
  public final ProgressBar progressBar;

  private FragmentGroupsBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView groupsList,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.groupsList = groupsList;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added afterwards so that bind receives the layout root,
    // not the parent. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_groups, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_groups.
   */
  @NonNull
  public static FragmentGroupsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a null result breaks out with the missing view's id still
    // held. groupsList is checked before progressBar, so a layout missing both reports groupsList.
    missingId: {
      id = R.id.groupsList;
      RecyclerView groupsList = rootView.findViewById(id);
      if (groupsList == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // The root must be a FrameLayout. The cast runs only after both views are found.
      return new FragmentGroupsBinding((FrameLayout) rootView, groupsList, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
