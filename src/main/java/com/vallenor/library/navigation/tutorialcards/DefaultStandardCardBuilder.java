/*
 * Chooses which church areas get standard tutorial cards and builds a StandardCardFragment for
 * each. A static table maps area type strings to button text, description and image resources. The
 * constructor walks the church's areas in order and keeps the ids of those that qualify;
 * getFragment looks each id up again and fills the fragment's Bundle through setStandardArgs.
 */
package com.vallenor.library.navigation.tutorialcards;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.ClickTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultStandardCardBuilder implements TutorialPagerAdapter.CardBuilder {
    private static final String TAG = "DefaultStandardCardBuilder";
    private static final boolean DEBUG = false;

    /**
     * Resource ids for one area type; areaType repeats the map key.
     */
    public static class StandardCardInfo {
        final String areaType;
        final @StringRes int buttonText;
        final @StringRes int description;
        final @DrawableRes int imageResId;

        public StandardCardInfo(String areaType, @StringRes int buttonText, @StringRes int description, @DrawableRes int imageResId) {
            this.areaType = areaType;
            this.buttonText = buttonText;
            this.description = description;
            this.imageResId = imageResId;
        }

    }

    /**
     * Keyed by area type; areas of any type not listed here never get a standard card.
     */
    private static final Map<String, StandardCardInfo> standardCardsTypes = new HashMap<>();

    static {
        standardCardsTypes.put("photoalbum", new StandardCardInfo("photoalbum", R.string.tutorial_card_photos_button, R.string.tutorial_card_photos_description, R.drawable.cyvaro_card_photos));
        standardCardsTypes.put("giving", new StandardCardInfo("giving", R.string.tutorial_card_give_button, R.string.tutorial_card_give_description, R.drawable.cyvaro_card_give));
        standardCardsTypes.put("notedoc", new StandardCardInfo("notedoc", R.string.tutorial_card_notes_button, R.string.tutorial_card_notes_description, R.drawable.cyvaro_card_notes));
        standardCardsTypes.put("event", new StandardCardInfo("event", R.string.tutorial_card_events_button, R.string.tutorial_card_events_description, R.drawable.cyvaro_card_events));
        standardCardsTypes.put("blog", new StandardCardInfo("blog", R.string.tutorial_card_blogs_button, R.string.tutorial_card_blogs_description, R.drawable.cyvaro_card_blog));
        standardCardsTypes.put("podcast", new StandardCardInfo("podcast", R.string.tutorial_card_podcasts_button, R.string.tutorial_card_podcasts_description, R.drawable.cyvaro_card_sermons));
        standardCardsTypes.put("video", new StandardCardInfo("video", R.string.tutorial_card_videos_button, R.string.tutorial_card_videos_description, R.drawable.cyvaro_card_videos));
        standardCardsTypes.put("home", new StandardCardInfo("home", R.string.tutorial_card_home_button, R.string.tutorial_card_home_description, R.drawable.cyvaro_card_newsfeed));
        standardCardsTypes.put("prayerwall", new StandardCardInfo("prayerwall", R.string.tutorial_card_prayerwall_button, R.string.tutorial_card_prayerwall_description, R.drawable.cyvaro_card_prayer_wall));
    }

    private final ChurchActivity activity;
    private final Church church;
    private final List<String> cards = new ArrayList<>();

    public DefaultStandardCardBuilder(ChurchActivity activity) {
        this.activity = activity;
        // The church is read once, so areas added later are not picked up, and getChurch must not
        // return null here.
        this.church = activity.getChurch();

        Set<String> typesAdded = new HashSet<>();
        // Area order in the church is the card order in the pager.
        for ( AbstractArea area : church.getAreas() ) {
            String areaType = area.getType();

            if(isValidCardType(areaType)) {
                // true always adds a card and false never does; null adds one only if no area of
                // that type has been added yet.
                Boolean showCard = area.isShowMenuCard();
                if(showCard == null) {
                    // null shows first of this type
                    showCard = !typesAdded.contains(areaType);
                }

                if(showCard) {
                    cards.add(area.getId());
                    // Types are recorded only when a card is added, so if the first blog area says
                    // false, a later blog area with null still gets the card, and a third null one
                    // does not.
                    typesAdded.add(areaType);
                }
            }
        }
    }

    private static boolean isValidCardType(String areaType) {
        return standardCardsTypes.containsKey(areaType);
    }

    /**
     * CARD_INDEX is always written. With an area, the goto type is Area and the area id is stored,
     * while title, description, image and button text are added only when the type is in the
     * table. With no area, the goto type is None, so buildClickTarget keeps its old target. The
     * same Bundle is returned.
     */
    public static Bundle setStandardArgs(Resources resources, Bundle args, AbstractArea area, int index) {
        args.putInt("CARD_INDEX", index);
        if(area != null) {
            // Stored as an ordinal that AbstractCardFragment decodes with values(), so reordering
            // the enum's constants changes what saved Bundles mean.
            args.putInt("ARG_CARD_GOTO_TYPE", ClickTarget.GOTOITEMTYPE.Area.ordinal());
            args.putString("ARG_CARD_AREA_ID", area.getId());

            StandardCardInfo info = standardCardsTypes.get(area.getType());
            if(info != null) {
                // we can add this card

                args.putString("ARG_CARD_TITLE", area.getShortTitle());
                args.putString("ARG_CARD_DESCRIPTION", resources.getString(info.description));
                args.putInt("ARG_CARD_IMAGE_RES_ID", info.imageResId);
                args.putString("ARG_CARD_BUTTON_TEXT", resources.getString(info.buttonText));
            }

        } else {
            // no area
            args.putInt("ARG_CARD_GOTO_TYPE", ClickTarget.GOTOITEMTYPE.None.ordinal());
        }
        return args;

    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Fragment getFragment(int position) {
        Fragment fragment = new StandardCardFragment();

        final String areaId = cards.get(position);
        // If the lookup returns null, setStandardArgs writes the None goto type instead of area
        // data.
        final AbstractArea area  = church.getAreaById(areaId);

        Bundle bundle = new Bundle();
        // The pager position becomes CARD_INDEX, which card views turn into a one-based tag.
        setStandardArgs(this.activity.getResources(), bundle, area, position);
        fragment.setArguments(bundle);

        return fragment;
    }
}
