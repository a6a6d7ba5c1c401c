/*
 * Builds the view for one tutorial card from its fragment arguments: it inflates the layout, picks
 * a background and wave by cycling the card index, then fills the image, title, description and
 * button. A non-blank background color argument replaces the indexed drawable and also colors the
 * title and button text. The image comes from a URL through Glide, else from a resource id, else
 * it is hidden. Once the view is built, it observes the host activity's church LiveData and
 * rebuilds the click target on each change.
 */
package com.vallenor.library.navigation.tutorialcards;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.bumptech.glide.Glide;
import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.model.Church;
import com.vallenor.library.util.StringUtils;
import com.vallenor.library.util.ThemeHelper;

public class StandardCardFragment extends AbstractCardFragment {

    private static final String TAG = "StandardCardFragment";
    private static final boolean DEBUG = false;


    /**
     * Six drawable and title color pairs, chosen by card index modulo 6, so card index 7 reuses
     * the second pair.
     */
    private static final StandardCardBackground[] backgrounds = new StandardCardBackground[]{
            new StandardCardBackground(R.drawable.tutorial_cards_bg1_blpp, R.color.tutorial_background_color_1),
            new StandardCardBackground(R.drawable.tutorial_cards_bg2_pppi, R.color.tutorial_background_color_2),
            new StandardCardBackground(R.drawable.tutorial_cards_bg3_pird, R.color.tutorial_background_color_3),
            new StandardCardBackground(R.drawable.tutorial_cards_bg4_rdor, R.color.tutorial_background_color_4),
            new StandardCardBackground(R.drawable.tutorial_cards_bg5_orgr, R.color.tutorial_background_color_5),
            new StandardCardBackground(R.drawable.tutorial_cards_bg6_grbl, R.color.tutorial_background_color_6)
    };

    /**
     * Four waves, each with a text box top padding given in dp. Card index 5 gives 5 % 4 = 1,
     * which selects the second wave with no top padding.
     */
    private static final StandardCardWave[] waves = new StandardCardWave[]{
            new StandardCardWave(40, R.drawable.tutorial_cards_wave1),
            new StandardCardWave(0, R.drawable.tutorial_cards_wave2),
            new StandardCardWave(20, R.drawable.tutorial_cards_wave3),
            new StandardCardWave(20, R.drawable.tutorial_cards_wave4)
    };


    private static class StandardCardBackground {

        final int backgroundResId;
        final int titleColor;

        public StandardCardBackground(@DrawableRes int backgroundResId, @ColorRes int titleColor) {

            this.titleColor = titleColor;
            this.backgroundResId = backgroundResId;
        }
    }

    private static class StandardCardWave {

        final int textBoxTopMargin;
        final int waveResId;

        public StandardCardWave(int textBoxTopMargin, @DrawableRes int waveResId) {
            // The arrays are static, so this conversion runs once when the class loads, and the
            // result is truncated to whole pixels.
            this.textBoxTopMargin = (int) ThemeHelper.dipToPixels(textBoxTopMargin);
            this.waveResId = waveResId;
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        Bundle fragmentArguments = getArguments();
        // Bundle.getInt returns 0 for a missing key, so an absent CARD_INDEX selects the first
        // background and wave. An absent image resource id means there is no resource fallback.
        int cardIndex = fragmentArguments.getInt("CARD_INDEX");
        String title = fragmentArguments.getString("ARG_CARD_TITLE");
        String description = fragmentArguments.getString("ARG_CARD_DESCRIPTION");
        String imageUrl = fragmentArguments.getString("ARG_CARD_IMAGE_URL");
        int imageResId = fragmentArguments.getInt("ARG_CARD_IMAGE_RES_ID");
        String buttonText = fragmentArguments.getString("ARG_CARD_BUTTON_TEXT");
        String backgroundColor = fragmentArguments.getString("ARG_CARD_BACKGROUND_COLOR");

        int stringColor;

        View rootView = inflater.inflate(R.layout.fragment_tutorial_card_standard, container, false);

        // Backgrounds and waves cycle with the card index
        StandardCardBackground background = backgrounds[cardIndex % backgrounds.length];
        StandardCardWave wave = waves[cardIndex % waves.length];

        View content = rootView.findViewById(R.id.center_content);
        ImageView image = rootView.findViewById(R.id.image);
        ImageView imageWave = rootView.findViewById(R.id.wave);
        View textBox = rootView.findViewById(R.id.textBox);

        // Only the top padding follows the wave. The left padding is reused for the right and
        // bottom edges too.
        textBox.setPadding(
                textBox.getPaddingLeft(),
                wave.textBoxTopMargin,
                textBox.getPaddingLeft(),
                textBox.getPaddingLeft());

        TextView textTitle = textBox.findViewById(R.id.title);
        TextView textDescription = textBox.findViewById(R.id.description);
        Button button = rootView.findViewById(R.id.button_goto_tutorial_area);

        // With no color argument, the indexed drawable is used along with its paired title color.
        // Otherwise the drawable is cleared first, and the parsed color serves as both the flat
        // background and the text color. Color.parseColor throws IllegalArgumentException on an
        // unrecognized string.
        if (StringUtils.isBlank(backgroundColor)) {
            content.setBackgroundResource(background.backgroundResId);
            stringColor = getResources().getColor(background.titleColor, null);
        } else {
            content.setBackgroundResource(0);
            stringColor = Color.parseColor(backgroundColor);
            content.setBackgroundColor(stringColor);
        }

        // A URL takes precedence over a resource id. The image is only shown when one of them is
        // present.
        if (StringUtils.isNotBlank(imageUrl)) {
            image.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(imageUrl)
                    .into(image);
        } else if (imageResId != 0) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(imageResId);
        } else {
            image.setVisibility(View.GONE);
        }

        // The wave drawable is loaded through Glide and center-cropped to fit its view.
        Glide.with(this)
                .load(wave.waveResId)
                .centerCrop()
                .into(imageWave);

        textTitle.setText(title);
        textTitle.setTextColor(stringColor);

        textDescription.setText(description);

        button.setText(buttonText);
        button.setTextColor(stringColor);
        // The fragment itself receives the button clicks.
        button.setOnClickListener(this);

        // The tag holds the 1-based card number, so card index 0 is tagged 1.
        rootView.setTag(cardIndex + 1);

        // Rebuild the click target whenever the church changes
        ChurchActivity churchActivity = (ChurchActivity) getActivity();
        LiveData<Church> churchLiveData = churchActivity.getChurchLiveData();
        // The observer is tied to the view lifecycle, so it stops when this view is destroyed.
        // LiveData delivers an already-set church right away, so the click target is built without
        // waiting for a change.
        churchLiveData.observe(getViewLifecycleOwner(), church -> buildClickTarget(fragmentArguments, church));

        return rootView;
    }
}
