/*
 * Builds a tutorial card that shows a title, a description and a remote image on a background
 * color, all read from its argument Bundle. The text color is chosen for contrast with the
 * background, Glide loads the image, and the click target is rebuilt from the same arguments each
 * time the activity's church LiveData emits while the view exists.
 */
package com.vallenor.library.navigation.tutorialcards;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.model.Church;
import com.vallenor.library.util.ColorUtil;

/**
 * Card showing a title, a description and an image on a colored background.
 */
public class DescriptionRectangleCardFragment extends AbstractCardFragment {
    private static final String TAG = "DescriptionRectangleCardFragment";
    private static final boolean DEBUG = false;

    /**
     * A public no-argument constructor lets the FragmentManager recreate the fragment after a
     * configuration change; everything else comes from getArguments.
     */
    public DescriptionRectangleCardFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The arguments must have been set, or the reads below throw a NullPointerException.
        final Bundle args = getArguments();

        int index = args.getInt("CARD_INDEX");
        String cardTitle = args.getString("ARG_CARD_TITLE");
        String cardDescription = args.getString("ARG_CARD_DESCRIPTION");
        String imageUrl = args.getString("ARG_CARD_IMAGE_URL");
        String backgroundColor = args.getString("ARG_CARD_BACKGROUND_COLOR");

        View rootView = inflater.inflate(R.layout.fragment_tutorial_card_descriptionrectangle, container, false /* attachToRoot */);

        View item = rootView.findViewById(R.id.container);

        TextView title = item.findViewById(R.id.title);
        TextView description = item.findViewById(R.id.description);
        ImageView imageView = item.findViewById(R.id.image);

        // Color.parseColor throws on a null or malformed string, so ARG_CARD_BACKGROUND_COLOR must
        // be in a form such as "#RRGGBB".
        int backgroundColorInt = Color.parseColor(backgroundColor);
        // White text on a background ColorUtil judges dark, black text otherwise, so the title and
        // description stay readable on any background.
        int textColor = (ColorUtil.isDarkColor(backgroundColorInt)) ? Color.WHITE : Color.BLACK ;

        item.setBackgroundColor(backgroundColorInt);

        title.setText(cardTitle);
        title.setTextColor(textColor);
        description.setText(cardDescription);
        description.setTextColor(textColor);

        Glide
                .with(this)
                .load(imageUrl)
                .centerCrop()
                .into(imageView);

        // The container takes clicks anywhere on the card, and AbstractCardFragment.onClick treats
        // R.id.container as a card click.
        item.setClickable(true);
        item.setOnClickListener(this);

        // used to scroll to the correct position
        rootView.setTag(index+1);

        ChurchActivity activity = (ChurchActivity)getActivity();
        // Tied to the view lifecycle so the observer goes away with the view; a church already
        // held is delivered at once, building the click target before the first tap.
        activity.getChurchLiveData().observe(getViewLifecycleOwner(), new Observer<Church>() {
            @Override
            public void onChanged(Church church) {
                buildClickTarget(args, church);
            }
        });
        return rootView;
    }
}
