/*
 * Typed view references and factory methods for the listitem_group_join_request layout, which
 * holds an avatar, a description text, and accept and decline Material buttons. Non-deprecated
 * inflate and bind overloads add DataBindingUtil's default component and call the deprecated ones,
 * which pass this layout id to ViewDataBinding. A subclass fills the four final fields once,
 * through the protected constructor.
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
import com.google.android.material.button.MaterialButton;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class GroupJoinRequestItemBinding extends ViewDataBinding {
  /**
   * MaterialButton is the Material Components button from com.google.android.material.
   */
  @NonNull
  public final MaterialButton acceptButton;

  @NonNull
  public final CircleImageView avatar;

  @NonNull
  public final MaterialButton declineButton;

  @NonNull
  public final TextView description;

  /**
   * The two MaterialButton parameters share a type, so swapping accept and decline at a call site
   * still compiles but wires the buttons the other way round.
   */
  protected GroupJoinRequestItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton acceptButton, CircleImageView avatar, MaterialButton declineButton,
      TextView description) {
    super(_bindingComponent, _root, _localFieldCount);
    this.acceptButton = acceptButton;
    this.avatar = avatar;
    this.declineButton = declineButton;
    this.description = description;
  }

  @NonNull
  public static GroupJoinRequestItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static GroupJoinRequestItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<GroupJoinRequestItemBinding>inflateInternal(inflater, R.layout.listitem_group_join_request, null, false, component);
  }

  @NonNull
  public static GroupJoinRequestItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static GroupJoinRequestItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the row is added to root at once; when it is false, root only
    // supplies layout parameters.
    return ViewDataBinding.<GroupJoinRequestItemBinding>inflateInternal(inflater, R.layout.listitem_group_join_request, root, attachToRoot, component);
  }

  public static GroupJoinRequestItemBinding bind(@NonNull View view) {
    // Binds a view already inflated from this layout, using DataBindingUtil's default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static GroupJoinRequestItemBinding bind(@NonNull View view, @Nullable Object component) {
    return (GroupJoinRequestItemBinding)bind(component, view, R.layout.listitem_group_join_request);
  }
}
