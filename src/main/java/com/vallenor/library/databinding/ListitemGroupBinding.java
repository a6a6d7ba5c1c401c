/*
 * Binds a group card: banner and veil images, name, member count, private marker, join button and
 * a nested member list. inflate builds the card, and bind resolves the card's children in a fixed
 * order. It then hands the view found under membersList to IncludeGroupMemberListBinding.bind, so
 * the nested layout gets its own binding. The first absent id ends bind with a
 * NullPointerException naming it.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.vallenor.library.R;

/**
 * View binding of listitem_group: one group card of the groups list (banner, name, members, join
 * button).
 */
public final class ListitemGroupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView groupCard;

  @NonNull
  public final ImageView groupBanner;

  @NonNull
  public final ImageView groupVeil;

  @NonNull
  public final TextView groupName;

  @NonNull
  public final TextView groupMemberCount;

  @NonNull
  public final TextView groupPrivate;

  @NonNull
  public final MaterialButton joinButton;

  /**
   * A nested binding rather than a view: the list's own views are reached through it, and its root
   * is the view with id membersList.
   */
  @NonNull
  public final IncludeGroupMemberListBinding membersList;

  private ListitemGroupBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView groupCard,
      @NonNull ImageView groupBanner,
      @NonNull ImageView groupVeil,
      @NonNull TextView groupName,
      @NonNull TextView groupMemberCount,
      @NonNull TextView groupPrivate,
      @NonNull MaterialButton joinButton,
      @NonNull IncludeGroupMemberListBinding membersList) {
    this.rootView = rootView;
    this.groupCard = groupCard;
    this.groupBanner = groupBanner;
    this.groupVeil = groupVeil;
    this.groupName = groupName;
    this.groupMemberCount = groupMemberCount;
    this.groupPrivate = groupPrivate;
    this.joinButton = joinButton;
    this.membersList = membersList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, inflate returns the card itself; parent only supplies layout params for
    // its type, and addView attaches when asked.
    View root = inflater.inflate(R.layout.listitem_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_group.
   */
  @NonNull
  public static ListitemGroupBinding bind(@NonNull View rootView) {
    int id;
    // A break from any check lands after this block with id on the missing view. The eight lookups
    // run card, banner, veil, name, count, private, button, then list.
    missingId: {
      id = R.id.groupCard;
      MaterialCardView groupCard = rootView.findViewById(id);
      if (groupCard == null) {
        break missingId;
      }

      id = R.id.groupBanner;
      ImageView groupBanner = rootView.findViewById(id);
      if (groupBanner == null) {
        break missingId;
      }

      id = R.id.groupVeil;
      ImageView groupVeil = rootView.findViewById(id);
      if (groupVeil == null) {
        break missingId;
      }

      id = R.id.groupName;
      TextView groupName = rootView.findViewById(id);
      if (groupName == null) {
        break missingId;
      }

      id = R.id.groupMemberCount;
      TextView groupMemberCount = rootView.findViewById(id);
      if (groupMemberCount == null) {
        break missingId;
      }

      id = R.id.groupPrivate;
      TextView groupPrivate = rootView.findViewById(id);
      if (groupPrivate == null) {
        break missingId;
      }

      id = R.id.joinButton;
      MaterialButton joinButton = rootView.findViewById(id);
      if (joinButton == null) {
        break missingId;
      }

      id = R.id.membersList;
      // Found as a plain View; its inner views are resolved by the nested bind on the next line.
      View membersList = rootView.findViewById(id);
      if (membersList == null) {
        break missingId;
      }
      // Runs only after every outer lookup has passed; anything it throws leaves this method
      // unchanged, because no catch surrounds it.
      IncludeGroupMemberListBinding binding_membersList = IncludeGroupMemberListBinding.bind(membersList);

      return new ListitemGroupBinding((FrameLayout) rootView, groupCard, groupBanner, groupVeil, groupName, groupMemberCount, groupPrivate, joinButton, binding_membersList);
    }
    // For example, com.vallenor.library:id/joinButton if the card has no join button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
