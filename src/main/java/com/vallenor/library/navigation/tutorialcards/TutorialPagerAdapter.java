package com.vallenor.library.navigation.tutorialcards;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.navigation.TutorialDrawerHelper;
import com.vallenor.library.repository.church.SlideOutMenuDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the drawer: the standard cards of the church's areas ({@link DefaultStandardCardBuilder}),
 * then the church's slide-out menu cards ({@code Church.getSlideOutMenuCards()}), each shown as a
 * {@link BorderedRectangleCardFragment} or a {@link DescriptionRectangleCardFragment} according to
 * its ARG_CARD_STYLE.
 *
 * The cards are taken when the adapter is built; TutorialDrawerHelper.setChurch builds a new
 * adapter for every church update.
 */
public class TutorialPagerAdapter extends FragmentStateAdapter {
    private static final String TAG = "TutorialPagerAdapter";
    private static final boolean DEBUG = false;

    /**
     * A source of card pages.
     */
    public interface CardBuilder {
        int getCount();

        Fragment getFragment(int position);
    }

    private final CardBuilder standardCards;
    private final List<Bundle> menuCards;

    public TutorialPagerAdapter(@NonNull ChurchActivity activity,
                                @NonNull FragmentManager fragmentManager,
                                @NonNull TutorialDrawerHelper drawerHelper) {
        super(fragmentManager, activity.getLifecycle());
        this.standardCards = new DefaultStandardCardBuilder(activity);
        this.menuCards = new ArrayList<>(drawerHelper.getChurch().getSlideOutMenuCards());
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        int standardCount = standardCards.getCount();
        if (position < standardCount) {
            return standardCards.getFragment(position);
        }

        // a copy, so the church's card stays as decoded; its index becomes its page position
        Bundle args = new Bundle(menuCards.get(position - standardCount));
        args.putInt("CARD_INDEX", position);

        Fragment fragment;
        if (SlideOutMenuDecoder.STYLE_BORDERED.equals(args.getString("ARG_CARD_STYLE"))) {
            fragment = new BorderedRectangleCardFragment();
        } else {
            fragment = new DescriptionRectangleCardFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return standardCards.getCount() + menuCards.size();
    }
}
