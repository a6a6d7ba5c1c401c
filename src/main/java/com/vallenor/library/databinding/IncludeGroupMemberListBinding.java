/*
 * Binds a member strip made of six included avatar layouts plus an ellipsis shadow and count.
 * inflate creates the strip and passes it to bind. For each avatar, bind finds the included root
 * by id and immediately wraps it with ListitemChatMemberBinding.bind. Only after all six are
 * wrapped does it look up the shadow and the count. The result holds nested bindings for the
 * avatars and plain views for the rest, all non-null.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.vallenor.library.R;

/**
 * View binding of include_group_member_list: a strip of up to six member avatars and a "+n" count
 * over the last one.
 */
public final class IncludeGroupMemberListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each avatar field is a nested binding, not a view. Its own root and children are reached
   * through it, for example avatar1.getRoot().
   */
  @NonNull
  public final ListitemChatMemberBinding avatar1;

  @NonNull
  public final ListitemChatMemberBinding avatar2;

  @NonNull
  public final ListitemChatMemberBinding avatar3;

  @NonNull
  public final ListitemChatMemberBinding avatar4;

  @NonNull
  public final ListitemChatMemberBinding avatar5;

  @NonNull
  public final ListitemChatMemberBinding avatar6;

  @NonNull
  public final View avatarEllipsisShadow;

  @NonNull
  public final TextView avatarEllipsisCount;

  private IncludeGroupMemberListBinding(@NonNull RelativeLayout rootView,
      @NonNull ListitemChatMemberBinding avatar1,
      @NonNull ListitemChatMemberBinding avatar2,
      @NonNull ListitemChatMemberBinding avatar3,
      @NonNull ListitemChatMemberBinding avatar4,
      @NonNull ListitemChatMemberBinding avatar5,
      @NonNull ListitemChatMemberBinding avatar6,
      @NonNull View avatarEllipsisShadow,
      @NonNull TextView avatarEllipsisCount) {
    this.rootView = rootView;
    this.avatar1 = avatar1;
    this.avatar2 = avatar2;
    this.avatar3 = avatar3;
    this.avatar4 = avatar4;
    this.avatar5 = avatar5;
    this.avatar6 = avatar6;
    this.avatarEllipsisShadow = avatarEllipsisShadow;
    this.avatarEllipsisCount = avatarEllipsisCount;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeGroupMemberListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeGroupMemberListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. When attachToParent is true the strip is added
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.include_group_member_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of include_group_member_list.
   */
  @NonNull
  public static IncludeGroupMemberListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup and nested bind alternate: avatar_1 is found and bound before avatar_2 is searched.
      // A failure inside a nested bind therefore surfaces before later ids are even checked.
      id = R.id.avatar_1;
      View avatar1 = rootView.findViewById(id);
      if (avatar1 == null) {
        break missingId;
      }
      // The found avatar view becomes the root of a ListitemChatMemberBinding, so it must be a
      // view that binding's bind method accepts.
      ListitemChatMemberBinding binding_avatar1 = ListitemChatMemberBinding.bind(avatar1);

      id = R.id.avatar_2;
      View avatar2 = rootView.findViewById(id);
      if (avatar2 == null) {
        break missingId;
      }
      ListitemChatMemberBinding binding_avatar2 = ListitemChatMemberBinding.bind(avatar2);

      id = R.id.avatar_3;
      View avatar3 = rootView.findViewById(id);
      if (avatar3 == null) {
        break missingId;
      }
      ListitemChatMemberBinding binding_avatar3 = ListitemChatMemberBinding.bind(avatar3);

      id = R.id.avatar_4;
      View avatar4 = rootView.findViewById(id);
      if (avatar4 == null) {
        break missingId;
      }
      ListitemChatMemberBinding binding_avatar4 = ListitemChatMemberBinding.bind(avatar4);

      id = R.id.avatar_5;
      View avatar5 = rootView.findViewById(id);
      if (avatar5 == null) {
        break missingId;
      }
      ListitemChatMemberBinding binding_avatar5 = ListitemChatMemberBinding.bind(avatar5);

      id = R.id.avatar_6;
      View avatar6 = rootView.findViewById(id);
      if (avatar6 == null) {
        break missingId;
      }
      ListitemChatMemberBinding binding_avatar6 = ListitemChatMemberBinding.bind(avatar6);

      // The shadow is typed as a plain View, so any view with this id passes.
      id = R.id.avatarEllipsisShadow;
      View avatarEllipsisShadow = rootView.findViewById(id);
      if (avatarEllipsisShadow == null) {
        break missingId;
      }

      id = R.id.avatarEllipsisCount;
      TextView avatarEllipsisCount = rootView.findViewById(id);
      if (avatarEllipsisCount == null) {
        break missingId;
      }

      // All eight lookups and six nested binds have succeeded. The root must itself be a
      // RelativeLayout or the cast throws ClassCastException.
      return new IncludeGroupMemberListBinding((RelativeLayout) rootView, binding_avatar1, binding_avatar2, binding_avatar3, binding_avatar4, binding_avatar5, binding_avatar6, avatarEllipsisShadow, avatarEllipsisCount);
    }
    // id still holds the id whose lookup returned null. For example, if avatar_4 is missing, the
    // message names avatar_4 after avatars 1 to 3 were already bound.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
