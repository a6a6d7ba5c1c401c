/*
 * Binds the user-details screen: its toolbar, scroll area, four buttons, three section labels, the
 * name editor with its two text fields, and three parts. Each part is wrapped in a nested holder
 * that finds its own children. Lookups run in the private constructor through the shared find
 * helper, which throws a NullPointerException naming the first missing ID. Field assignment order
 * is lookup order, so a layout missing several views reports the earliest one in that sequence.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import com.vallenor.library.R;

/**
 * View binding of fragment_user_details: my details, with the inline name edit and the edit buttons of its parts.
 */
public final class FragmentUserDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ScrollView contentScroll;

  @NonNull
  public final Button coreInfoEditButton;

  @NonNull
  public final Button churchInfoEditButton;

  @NonNull
  public final Button personalInfoEditButton;

  @NonNull
  public final Button deleteUserAccountButton;

  @NonNull
  public final TextView coreInfoLabel;

  @NonNull
  public final TextView churchInfoLabel;

  @NonNull
  public final TextView personalInfoLabel;

  @NonNull
  public final LinearLayout userNameEdit;

  @NonNull
  public final EditText userFirstnameEdit;

  @NonNull
  public final EditText lastnameEdit;

  @NonNull
  public final CoreInfo coreInfo;

  @NonNull
  public final ChurchInfoCard churchInfoCard;

  @NonNull
  public final PersonalInfo personalInfo;

  private FragmentUserDetailsBinding(@NonNull View rootView) {
    // The root is cast before any lookup, so a root that is not a LinearLayout fails with
    // ClassCastException before any missing-view check runs.
    this.rootView = (LinearLayout) rootView;
    this.toolbar = find(rootView, R.id.toolbar);
    this.contentScroll = find(rootView, R.id.contentScroll);
    this.coreInfoEditButton = find(rootView, R.id.core_info_edit_button);
    this.churchInfoEditButton = find(rootView, R.id.church_info_edit_button);
    this.personalInfoEditButton = find(rootView, R.id.personal_info_edit_button);
    this.deleteUserAccountButton = find(rootView, R.id.delete_user_account_button);
    this.coreInfoLabel = find(rootView, R.id.coreInfoLabel);
    this.churchInfoLabel = find(rootView, R.id.churchInfoLabel);
    this.personalInfoLabel = find(rootView, R.id.personalInfoLabel);
    this.userNameEdit = find(rootView, R.id.userNameEdit);
    this.userFirstnameEdit = find(rootView, R.id.userFirstnameEdit);
    this.lastnameEdit = find(rootView, R.id.lastnameEdit);
    // Each holder receives the view found under its part ID and searches only inside it. Its
    // children must therefore be descendants of that part, not merely present somewhere in the
    // screen.
    this.coreInfo = new CoreInfo(find(rootView, R.id.coreInfo));
    this.churchInfoCard = new ChurchInfoCard(find(rootView, R.id.churchInfoCard));
    this.personalInfo = new PersonalInfo(find(rootView, R.id.personalInfo));
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root. Attaching happens only
    // through addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_user_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of fragment_user_details.
   */
  @NonNull
  public static FragmentUserDetailsBinding bind(@NonNull View rootView) {
    return new FragmentUserDetailsBinding(rootView);
  }

  /**
   * Casts the found view to whatever type the assignment expects. Because the cast is unchecked, a
   * view of the wrong class fails with ClassCastException at the caller's assignment, not inside
   * this method.
   */
  @SuppressWarnings("unchecked")
  private static <T extends View> T find(@NonNull View root, int id) {
    View view = root.findViewById(id);
    // A null result means neither root nor any of its descendants carries the ID. The message then
    // gives the ID's full resource name, and getResourceName throws Resources.NotFoundException
    // for an ID these resources do not know.
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }
    return (T) view;
  }

  /** The views of the part coreInfo. */
  public static final class CoreInfo {
    @NonNull
    public final View root;
    @NonNull
    public final TextView coreInfoEmail;
    @NonNull
    public final TextView coreInfoPhone;

    /**
     * Package-private, so holders are built only from this package. Each stores its part root and
     * finds its two text views beneath it.
     */
    CoreInfo(@NonNull View root) {
      this.root = root;
      this.coreInfoEmail = find(root, R.id.coreInfoEmail);
      this.coreInfoPhone = find(root, R.id.coreInfoPhone);
    }
  }

  /** The views of the part churchInfoCard. */
  public static final class ChurchInfoCard {
    @NonNull
    public final View root;
    @NonNull
    public final TextView churchInfoCampus;
    @NonNull
    public final TextView churchInfoServices;

    ChurchInfoCard(@NonNull View root) {
      this.root = root;
      this.churchInfoCampus = find(root, R.id.churchInfoCampus);
      this.churchInfoServices = find(root, R.id.churchInfoServices);
    }
  }

  /** The views of the part personalInfo. */
  public static final class PersonalInfo {
    @NonNull
    public final View root;
    @NonNull
    public final LinearLayout personalInfoFields;

    /**
     * Holds only the personalInfoFields container, found under this part's root.
     */
    PersonalInfo(@NonNull View root) {
      this.root = root;
      this.personalInfoFields = find(root, R.id.personalInfoFields);
    }
  }
}
