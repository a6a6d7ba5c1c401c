/*
 * Shows a church's contact screen. onCreate installs the activity_offline layout. setChurch
 * colours the header, sets the title, and hides each contact row whose data is missing, or the
 * phone row when the device can't call. The Facebook and Twitter handlers open the church's stored
 * URLs through goUrl, each with its own label.
 */
package com.vallenor.library;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.vallenor.library.model.Church;
import com.vallenor.library.util.DeviceUtil;
import com.vallenor.library.util.StringUtils;

public class OfflineChurchActivity extends LibAbstractActivity {
    private static final String TAG = "OfflineChurchActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setChurch runs, because setChurch finds every button and
        // spacer with findViewById, which returns null when the content view holds no such id.
        setContentView(R.layout.activity_offline);
    }

    @Override
    public void setChurch(@Nullable Church church) {
        super.setChurch(church);

        View twitterButton = findViewById(R.id.twitter_button);
        View facebookButton = findViewById(R.id.facebook_button);
        View phoneButton = findViewById(R.id.phone_button);
        View emailButton = findViewById(R.id.email_button);
        View webButton = findViewById(R.id.web_button);

        View twitterSpacer = findViewById(R.id.twitter_spacer);
        View facebookSpacer = findViewById(R.id.facebook_spacer);
        View phoneSpacer = findViewById(R.id.phone_spacer);
        View emailSpacer = findViewById(R.id.email_spacer);

        // The header colour and title change only for a non-null church; with null, the checks
        // below hide every row.
        if (church != null) {
            View header = findViewById(R.id.header);
            header.setBackgroundColor(church.getThemeColor());

            setTitle(church.getName());
        }

        // Rows are only ever hidden here, never shown again, so a later call can't bring back a
        // row that an earlier call hid.
        if (church == null || StringUtils.isBlank(church.getTwitterURL())) {
            twitterButton.setVisibility(View.GONE);
            twitterSpacer.setVisibility(View.GONE);
        }

        if (church == null || StringUtils.isBlank(church.getFacebookURL())) {
            facebookButton.setVisibility(View.GONE);
            facebookSpacer.setVisibility(View.GONE);
        }

        // The phone row stays only when three things hold: DeviceUtil reports phone ability, there
        // is a church, and its phone number is not blank.
        if (!DeviceUtil.hasPhoneAbility(mApplication) || church == null || StringUtils.isBlank(church.getPhone())) {
            phoneButton.setVisibility(View.GONE);
            phoneSpacer.setVisibility(View.GONE);
        }

        if (church == null || StringUtils.isBlank(church.getEmail())) {
            emailButton.setVisibility(View.GONE);
            emailSpacer.setVisibility(View.GONE);
        }

        // The website row has no spacer, so only the button is hidden.
        if (church == null || StringUtils.isBlank(church.getWebsite())) {
            webButton.setVisibility(View.GONE);
        }

        if (church == null || church.getLatLng() == null) {
            findViewById(R.id.directions_button).setVisibility(View.GONE);
            findViewById(R.id.directions_spacer).setVisibility(View.GONE);
        }
    }

    public void visitChurchFacebook(View v) {
        goUrl(mChurch.getFacebookURL(), "VisitFacebook");
    }

    public void visitChurchTwitter(View v) {
        goUrl(mChurch.getTwitterURL(), "VisitTwitter");
    }

}
