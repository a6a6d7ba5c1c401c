/*
 * Shows a sign-in prompt inside the user bottom sheet. notifyChurch caches the church's
 * "user-profile" area. Both the sign-in and the sign-up button open that area with its login
 * arguments. The toolbar has no title or navigation icon, and any item in its menu, like the back
 * key, closes the bottom sheet.
 */
package com.vallenor.library.features.thub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.area.UserProfileArea;
import com.vallenor.library.features.common.AbstractFragment;
import com.vallenor.library.model.Church;

public class ProfileSplashFragment extends AbstractFragment implements View.OnClickListener {

    private static final String TAG = "ProfileSplashFragment";
    private static final boolean DEBUG = false;

    private UserProfileArea userProfileArea;

    public static ProfileSplashFragment newInstance(Bundle args) {
        ProfileSplashFragment fragment = new ProfileSplashFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void notifyChurch(@Nullable Church church) {
        super.notifyChurch(church);
        if (church != null) {
            // A null church leaves the earlier area in place. onClick needs this to have run with
            // a non-null church first, or userProfileArea is null when a button is tapped.
            userProfileArea = (UserProfileArea) church.getAreaById("user-profile");
        }
    }

    @Override
    public boolean onBackPressed() {
        ((ChurchActivity)getActivity()).closeUserBottomSheet();
        // Returning true marks back as handled, so only the sheet closes.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Sign-up leads to the same login arguments as sign-in.
        if(v.getId() == R.id.sign_in_button || v.getId() == R.id.sign_up_button) {
            ((ChurchActivity)getActivity()).selectArea(userProfileArea, userProfileArea.getArgumentsForLoginIn());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_profile_splash, container, false);
        final Toolbar mToolbar = rootView.findViewById(R.id.toolbar);

        mToolbar.setTitle(null);
        mToolbar.setNavigationIcon(null);
        mToolbar.inflateMenu(R.menu.menu_user_login);
        // Every menu item closes the sheet, and the listener returns onBackPressed's true to mark
        // the click as handled.
        mToolbar.setOnMenuItemClickListener(menuItem->onBackPressed());

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(this);
        rootView.findViewById(R.id.sign_up_button).setOnClickListener(this);

        return rootView;
    }
}
