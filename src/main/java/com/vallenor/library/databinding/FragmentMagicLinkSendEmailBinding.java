/*
 * Binds fragment_magic_link_send_email, the sign-in page that asks for the e-mail address a
 * sign-in link is sent to: toolbar, logo, title, detail text, the input layout with its text
 * field, and the send button. bind only runs the constructor, which casts the root to LinearLayout
 * and finds each view through find in field order. The first missing view therefore throws before
 * the binding exists.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.vallenor.library.R;

/**
 * View binding of fragment_magic_link_send_email: the e-mail a sign-in link is sent to.
 */
public final class FragmentMagicLinkSendEmailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextInputLayout email;

  @NonNull
  public final TextInputEditText emailText;

  @NonNull
  public final Button sendLinkButton;

  private FragmentMagicLinkSendEmailBinding(@NonNull View rootView) {
    // The root cast comes first, so a root that is not a LinearLayout fails with a
    // ClassCastException before any lookup.
    this.rootView = (LinearLayout) rootView;
    this.toolbar = find(rootView, R.id.toolbar);
    this.logo = find(rootView, R.id.logo);
    this.title = find(rootView, R.id.title);
    this.detail = find(rootView, R.id.detail);
    this.email = find(rootView, R.id.email);
    this.emailText = find(rootView, R.id.email_text);
    this.sendLinkButton = find(rootView, R.id.sendLinkButton);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMagicLinkSendEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMagicLinkSendEmailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and then added, so that bind receives the layout root rather
    // than the parent. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_magic_link_send_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_magic_link_send_email.
   */
  @NonNull
  public static FragmentMagicLinkSendEmailBinding bind(@NonNull View rootView) {
    return new FragmentMagicLinkSendEmailBinding(rootView);
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T find(@NonNull View root, int id) {
    // A null lookup throws naming the id; for example, a layout without the text field reports
    // email_text. The cast is unchecked, so a view of the wrong type fails where the result is
    // assigned to its field.
    View view = root.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }
    return (T) view;
  }
}
