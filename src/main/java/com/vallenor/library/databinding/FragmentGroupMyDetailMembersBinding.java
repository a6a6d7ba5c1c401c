/*
 * Binds fragment_group_my_detail_members: a toolbar with a search button and search box, a
 * swipe-to-refresh members list, and a member sheet with avatar, name, and leader and remove
 * buttons. bind casts the root to CoordinatorLayout, and the constructor finds all eleven views
 * through find in field order. The first missing view throws before the binding exists. Only the
 * three-argument inflate is offered.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.vallenor.library.R;

/**
 * View binding of fragment_group_my_detail_members: the members screen of a group (toolbar and
 * search box, members grid, member sheet).
 */
public final class FragmentGroupMyDetailMembersBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageButton searchButton;

  @NonNull
  public final TextInputLayout searchBox;

  @NonNull
  public final TextInputEditText searchBoxInput;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final RecyclerView membersList;

  @NonNull
  public final ConstraintLayout bottomSheetMemberDetail;

  @NonNull
  public final ImageView selectedAvatar;

  @NonNull
  public final TextView selectedName;

  @NonNull
  public final MaterialButton toggleLeaderButton;

  @NonNull
  public final MaterialButton removeMemberButton;

  /**
   * Lookups run from toolbar down to removeMemberButton. For example, a layout missing only
   * search_box_input gets past toolbar, searchButton and searchBox, then throws naming
   * search_box_input.
   */
  private FragmentGroupMyDetailMembersBinding(@NonNull CoordinatorLayout rootView) {
    this.rootView = rootView;
    this.toolbar = find(rootView, R.id.toolbar);
    this.searchButton = find(rootView, R.id.search_button);
    this.searchBox = find(rootView, R.id.search_box);
    this.searchBoxInput = find(rootView, R.id.search_box_input);
    this.swipeRefresh = find(rootView, R.id.swipe_refresh);
    this.membersList = find(rootView, R.id.members_list);
    this.bottomSheetMemberDetail = find(rootView, R.id.bottom_sheet_member_detail);
    this.selectedAvatar = find(rootView, R.id.selected_avatar);
    this.selectedName = find(rootView, R.id.selected_name);
    this.toggleLeaderButton = find(rootView, R.id.toggle_leader_button);
    this.removeMemberButton = find(rootView, R.id.remove_member_button);
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupMyDetailMembersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and then added, so that bind gets the layout root rather
    // than the parent. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_group_my_detail_members, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_group_my_detail_members.
   */
  @NonNull
  public static FragmentGroupMyDetailMembersBinding bind(@NonNull View rootView) {
    // The cast happens before any lookup, so a root of another type fails with a
    // ClassCastException even if every id is present.
    return new FragmentGroupMyDetailMembersBinding((CoordinatorLayout) rootView);
  }

  private static <T extends View> T find(View root, int id) {
    // findViewById is generic here, so no cast is written and the type comes from the field being
    // assigned. A view of another type fails there with a ClassCastException.
    T view = root.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }
    return view;
  }
}
