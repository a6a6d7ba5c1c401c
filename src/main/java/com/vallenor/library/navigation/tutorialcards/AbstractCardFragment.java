/*
 * Base class for tutorial card fragments: it turns a card's argument Bundle and the current church
 * into a click target and sends clicks on the card to the activity. Subclasses call
 * buildClickTarget whenever church data arrives and register this fragment as the click listener
 * of their views.
 */
package com.vallenor.library.navigation.tutorialcards;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.model.BasicClickTarget;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.ClickTarget;

/**
 * Holds common code for cards.
 */
public abstract class AbstractCardFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "AbstractCardFragment";
    private static final boolean DEBUG = false;

    /**
     * Null until buildClickTarget first sets it; an unsupported goto type leaves the earlier value
     * in place.
     */
    private BasicClickTarget clickTarget;


    /**
     * With no church the target is NONE; otherwise the stored ordinal selects the kind, e.g. a
     * Bundle without ARG_CARD_GOTO_TYPE yields 0 from getInt and so the first enum constant, and
     * an ordinal outside the enum throws ArrayIndexOutOfBoundsException.
     */
    protected void buildClickTarget(Bundle args, Church church) {
        String cardTitle = args.getString("ARG_CARD_TITLE");

        if(church == null) {
            clickTarget = BasicClickTarget.Companion.getNONE();
        } else {
            ClickTarget.GOTOITEMTYPE gotoItemType = ClickTarget.GOTOITEMTYPE.values()[args.getInt("ARG_CARD_GOTO_TYPE")];
            BasicClickTarget target;

            if( ClickTarget.GOTOITEMTYPE.Area == gotoItemType) {
                String areaId = args.getString("ARG_CARD_AREA_ID");
                AbstractArea selectedArea = church.getAreaById(areaId);
                target = new BasicClickTarget(selectedArea, cardTitle);
            } else if( ClickTarget.GOTOITEMTYPE.AreaItem == gotoItemType ) {
                String areaId = args.getString("ARG_CARD_AREA_ID");
                String areaItemId = args.getString("ARG_CARD_AREA_ITEM_ID");
                AbstractArea selectedArea = church.getAreaById(areaId);
                target = new BasicClickTarget(selectedArea, areaItemId, cardTitle);
            } else if ( ClickTarget.GOTOITEMTYPE.WebUrl == gotoItemType ) {
                // card is a web link to a non-church page
                String gotoUrl = args.getString("ARG_CARD_GOTO_URL");
                boolean useExternalBrowser = args.getBoolean("ARG_CARD_USE_EXTERNAL_BROWSER");
                target = new BasicClickTarget(gotoUrl, cardTitle, useExternalBrowser);
            } else {
                // Any other goto type, such as None, returns without touching clickTarget.
                return;
            }
            clickTarget = target;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the button, image or container count as the card, and the host must be a
        // ChurchActivity for the cast below.
        if(  v.getId() == R.id.button_goto_tutorial_area // makes this clickable on the whole card
             || v.getId() == R.id.image
             || v.getId() == R.id.container) {
            ((ChurchActivity) getActivity()).handleClick(clickTarget);
        }
    }
}
