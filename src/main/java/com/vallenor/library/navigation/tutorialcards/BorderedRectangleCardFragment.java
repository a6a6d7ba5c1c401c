/*
 * Builds a tutorial card that shows a remote image over a background color, both read from its
 * argument Bundle. Glide loads the image into the card, and the card's click target is rebuilt
 * from the same arguments each time the activity's church LiveData emits, for as long as the view
 * exists.
 */
package com.vallenor.library.navigation.tutorialcards;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.model.Church;

/**
 * Card showing an image on a colored background.
 */
public class BorderedRectangleCardFragment extends AbstractCardFragment {
    private static final String TAG = "BorderedRectangleCardFragment";
    private static final boolean DEBUG = false;

    /**
     * A public no-argument constructor lets the FragmentManager recreate the fragment; all data
     * comes from getArguments.
     */
    public BorderedRectangleCardFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The arguments must have been set before the view is created, or the reads below throw a
        // NullPointerException.
        final Bundle args = getArguments();

        int index = args.getInt("CARD_INDEX");
        String areaId = args.getString("ARG_CARD_AREA_ID");
        String imageUrl = args.getString("ARG_CARD_IMAGE_URL");
        String backgroundColor = args.getString("ARG_CARD_BACKGROUND_COLOR");

        View rootView = inflater.inflate(R.layout.fragment_tutorial_card_borderedrectangle, container, false /* attachToRoot */);

        View item = rootView.findViewById(R.id.container);

        ImageView imageView = item.findViewById(R.id.image);

        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws on a null or
        // malformed value.
        item.setBackgroundColor(Color.parseColor(backgroundColor));

        Glide
                .with(this)
                .load(imageUrl)
                .centerCrop()
                .into(imageView);

        // The whole container is clickable, and AbstractCardFragment.onClick accepts
        // R.id.container as a card click.
        item.setClickable(true);
        item.setOnClickListener(this);

        // used to scroll to the correct position
        rootView.setTag(index+1);

        ChurchActivity activity = (ChurchActivity)getActivity();
        // Observing with the view lifecycle removes the observer when the view is destroyed, and a
        // value already held is delivered at once, so the click target is built straight away.
        activity.getChurchLiveData().observe(getViewLifecycleOwner(), new Observer<Church>() {
            @Override
            public void onChanged(Church church) {
                buildClickTarget(args, church);
            }
        });
        return rootView;
    }

}
