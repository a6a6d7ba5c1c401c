/*
 * Gives typed access to the avatar image, date text and event text of the
 * listitem_group_admins_event layout. It creates such bindings either by inflating that layout or
 * by binding an existing view of it. Overloads that lack a component fill in DataBindingUtil's
 * default and delegate to the deprecated forms, which pass the layout id to ViewDataBinding.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.vallenor.library.R;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class GroupEventItemBinding extends ViewDataBinding {
  /**
   * CircleImageView comes from the de.hdodenhof circleimageview library, not from the Android
   * framework.
   */
  @NonNull
  public final CircleImageView avatar;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView event;

  /**
   * Only the three child views are passed up; the root layout is not a field here.
   */
  protected GroupEventItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CircleImageView avatar, TextView date, TextView event) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.date = date;
    this.event = event;
  }

  @NonNull
  public static GroupEventItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static GroupEventItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so the caller must attach the returned root.
    return ViewDataBinding.<GroupEventItemBinding>inflateInternal(inflater, R.layout.listitem_group_admins_event, null, false, component);
  }

  @NonNull
  public static GroupEventItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static GroupEventItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<GroupEventItemBinding>inflateInternal(inflater, R.layout.listitem_group_admins_event, root, attachToRoot, component);
  }

  public static GroupEventItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static GroupEventItemBinding bind(@NonNull View view, @Nullable Object component) {
    // Throws ClassCastException when the view's binding is of another class.
    return (GroupEventItemBinding)bind(component, view, R.layout.listitem_group_admins_event);
  }
}
