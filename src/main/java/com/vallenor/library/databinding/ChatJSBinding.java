/*
 * Holds typed references to the views of the fragment_livestreamchat_chatjs layout and offers
 * static factories that create or attach such a binding. Each inflate overload either supplies the
 * default binding component or passes one through, ending in ViewDataBinding.inflateInternal. Each
 * bind overload ends in ViewDataBinding.bind on a view that already exists. A subclass fills the
 * final fields once, through the protected constructor.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.vallenor.library.R;

public abstract class ChatJSBinding extends ViewDataBinding {
  @NonNull
  public final WebView chatPanel;

  @NonNull
  public final LinearLayout noChatPanel;

  @NonNull
  public final ConstraintLayout noUsernamePanel;

  @NonNull
  public final TextView qwer1;

  @NonNull
  public final TextView qwer2;

  @NonNull
  public final TextView qwer3;

  @NonNull
  public final Button setUsernameButton;

  @NonNull
  public final RelativeLayout talkJsContainer;

  @NonNull
  public final EditText username;

  @NonNull
  public final TextView usernameIcon;

  /**
   * This is the binding of the included wait-spinner layout rather than a plain view, so that
   * layout's own views are reached through this object.
   */
  @NonNull
  public final IncludeWaitSpinnerBinding waitSpinnerProgressBar;

  /**
   * _localFieldCount tells the base class how many observable fields this binding watches; the
   * views arrive already looked up and are only stored.
   */
  protected ChatJSBinding(Object _bindingComponent, View _root, int _localFieldCount,
      WebView chatPanel, LinearLayout noChatPanel, ConstraintLayout noUsernamePanel, TextView qwer1,
      TextView qwer2, TextView qwer3, Button setUsernameButton, RelativeLayout talkJsContainer,
      EditText username, TextView usernameIcon, IncludeWaitSpinnerBinding waitSpinnerProgressBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.chatPanel = chatPanel;
    this.noChatPanel = noChatPanel;
    this.noUsernamePanel = noUsernamePanel;
    this.qwer1 = qwer1;
    this.qwer2 = qwer2;
    this.qwer3 = qwer3;
    this.setUsernameButton = setUsernameButton;
    this.talkJsContainer = talkJsContainer;
    this.username = username;
    this.usernameIcon = usernameIcon;
    this.waitSpinnerProgressBar = waitSpinnerProgressBar;
  }

  @NonNull
  public static ChatJSBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatJSBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false returns a detached view tree, whose root the caller
    // must add to a container itself.
    return ViewDataBinding.<ChatJSBinding>inflateInternal(inflater, R.layout.fragment_livestreamchat_chatjs, null, false, component);
  }

  @NonNull
  public static ChatJSBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatJSBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated tree is added to root; with false, root only supplies
    // layout parameters.
    return ViewDataBinding.<ChatJSBinding>inflateInternal(inflater, R.layout.fragment_livestreamchat_chatjs, root, attachToRoot, component);
  }

  public static ChatJSBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ChatJSBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from this layout, since ViewDataBinding.bind picks
    // the binding class from the layout id.
    return (ChatJSBinding)bind(component, view, R.layout.fragment_livestreamchat_chatjs);
  }
}
