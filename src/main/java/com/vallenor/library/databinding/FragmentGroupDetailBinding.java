/*
 * Binds fragment_group_detail, a scrolling group page. bind checks the five views every group
 * shows (title, member count, meeting, description and join button) and passes them to the
 * constructor. The constructor then looks up the member-only views itself: the panel, the included
 * member strip, the four action buttons and the events container. A missing view among the first
 * five throws naming its id, while the rest are read by findViewById and kept as found.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.vallenor.library.R;

/**
 * View binding of fragment_group_detail: a group, with the join button of a group the user is
 * not a member of.
 */
public final class FragmentGroupDetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView groupTitle;

  @NonNull
  public final TextView groupMembersCount;

  @NonNull
  public final TextView groupMeeting;

  @NonNull
  public final TextView groupDescription;

  @NonNull
  public final MaterialButton groupJoinButton;

  /** Shown to members only: the strip and buttons below, and the events. */
  @NonNull
  public final LinearLayout groupMemberPanel;

  @NonNull
  public final IncludeGroupMemberListBinding groupMembersStrip;

  @NonNull
  public final MaterialButton groupMembersButton;

  @NonNull
  public final MaterialButton groupInviteButton;

  @NonNull
  public final MaterialButton groupEditButton;

  @NonNull
  public final MaterialButton groupRequestsButton;

  @NonNull
  public final LinearLayout groupEvents;

  private FragmentGroupDetailBinding(@NonNull ScrollView rootView,
      @NonNull TextView groupTitle,
      @NonNull TextView groupMembersCount,
      @NonNull TextView groupMeeting,
      @NonNull TextView groupDescription,
      @NonNull MaterialButton groupJoinButton) {
    this.rootView = rootView;
    this.groupTitle = groupTitle;
    this.groupMembersCount = groupMembersCount;
    this.groupMeeting = groupMeeting;
    this.groupDescription = groupDescription;
    this.groupJoinButton = groupJoinButton;
    // Unlike the five views passed in, these are found here by id in the constructor. They are
    // reached only after bind has confirmed the first five.
    this.groupMemberPanel = rootView.findViewById(R.id.group_member_panel);
    // The strip is an include, so the found view is handed to IncludeGroupMemberListBinding.bind,
    // and the field holds that binding rather than the view.
    this.groupMembersStrip = IncludeGroupMemberListBinding.bind(rootView.findViewById(R.id.group_members_strip));
    this.groupMembersButton = rootView.findViewById(R.id.group_members_button);
    this.groupInviteButton = rootView.findViewById(R.id.group_invite_button);
    this.groupEditButton = rootView.findViewById(R.id.group_edit_button);
    this.groupRequestsButton = rootView.findViewById(R.id.group_requests_button);
    this.groupEvents = rootView.findViewById(R.id.group_events);
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGroupDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and then added, so that bind gets the layout root rather
    // than the parent. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_group_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_group_detail.
   */
  @NonNull
  public static FragmentGroupDetailBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress; a null result breaks out, and the code after the block
    // turns id into its resource name. For example, a layout lacking group_join_button fails only
    // after the four text views have passed.
    missingId: {
      id = R.id.group_title;
      TextView groupTitle = rootView.findViewById(id);
      if (groupTitle == null) {
        break missingId;
      }

      id = R.id.group_members_count;
      TextView groupMembersCount = rootView.findViewById(id);
      if (groupMembersCount == null) {
        break missingId;
      }

      id = R.id.group_meeting;
      TextView groupMeeting = rootView.findViewById(id);
      if (groupMeeting == null) {
        break missingId;
      }

      id = R.id.group_description;
      TextView groupDescription = rootView.findViewById(id);
      if (groupDescription == null) {
        break missingId;
      }

      id = R.id.group_join_button;
      MaterialButton groupJoinButton = rootView.findViewById(id);
      if (groupJoinButton == null) {
        break missingId;
      }

      // The root must be a ScrollView. The constructor this reaches then performs the member-only
      // lookups.
      return new FragmentGroupDetailBinding((ScrollView) rootView, groupTitle, groupMembersCount, groupMeeting, groupDescription, groupJoinButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
