/*
 * Binds an avatar view with an online dot so callers get the image and the dot as fields. inflate
 * builds it from the layout, with or without a parent, and bind looks up the avatar, then the dot,
 * stopping at the first absent one.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of listitem_chat_member: one member's avatar with its online dot. The root (member)
 * keeps no id of its own, so the layout can be included under any id.
 */
public final class ListitemChatMemberBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds the same FrameLayout as rootView, because bind passes the root in both places; a change
   * made through member and one made through getRoot() touch one view.
   */
  @NonNull
  public final FrameLayout member;

  @NonNull
  public final ImageView avatar;

  /**
   * Typed as plain View, so any widget class may carry the online id; only its presence is
   * checked.
   */
  @NonNull
  public final View online;

  private ListitemChatMemberBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout member,
      @NonNull ImageView avatar,
      @NonNull View online) {
    this.rootView = rootView;
    this.member = member;
    this.avatar = avatar;
    this.online = online;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemChatMemberBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the row's root layout_ attributes produce no layout params, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemChatMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.listitem_chat_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_chat_member.
   */
  @NonNull
  public static ListitemChatMemberBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.avatar;
      ImageView avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.online;
      View online = rootView.findViewById(id);
      if (online == null) {
        break missingId;
      }

      return new ListitemChatMemberBinding((FrameLayout) rootView, (FrameLayout) rootView, avatar, online);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
