package com.vallenor.library.repository.church;

import android.os.Bundle;
import android.util.Log;

import com.vallenor.library.model.Church;
import com.vallenor.library.model.ClickTarget;
import com.vallenor.library.repository.IOUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Decodes the church's slide-out menu: the cards shown in the left drawer, after the standard
 * cards of the church's areas. Each card becomes the argument Bundle of its card fragment
 * (BorderedRectangleCardFragment or DescriptionRectangleCardFragment), stored with
 * Church.setSlideOutMenuCards.
 *
 * Format (JSON, feedInfos.slideoutMenu.url of the church document):
 * <pre>
 * {"cards": [
 *   {"style": "description",             // "description" (title, text, image) or "bordered" (image only)
 *    "title": "New here?",               // description cards
 *    "description": "Tell us about you", // description cards
 *    "imageUrl": "images/banner.png",    // absolute, or relative to the church folder
 *    "buttonText": "Open",               // optional
 *    "backgroundColor": "#1E5AA8",       // #rrggbb
 *    "gotoType": "Area",                 // a ClickTarget.GOTOITEMTYPE name: None, Area, AreaItem, WebUrl, …
 *    "areaId": "podcasts",               // Area, AreaItem
 *    "areaItemId": "E1",                 // AreaItem
 *    "url": "http://…",                  // WebUrl
 *    "useExternalBrowser": false}        // WebUrl
 * ]}
 * </pre>
 * Card bundle keys: CARD_INDEX, ARG_CARD_STYLE ("description" | "bordered"), ARG_CARD_TITLE,
 * ARG_CARD_DESCRIPTION, ARG_CARD_IMAGE_URL, ARG_CARD_BUTTON_TEXT, ARG_CARD_BACKGROUND_COLOR,
 * ARG_CARD_GOTO_TYPE (ordinal), ARG_CARD_AREA_ID, ARG_CARD_AREA_ITEM_ID, ARG_CARD_GOTO_URL,
 * ARG_CARD_USE_EXTERNAL_BROWSER. Cards with an unknown gotoType are skipped. When the feed is
 * unchanged (NEW_CONTENT_ONLY), the church keeps its cards.
 */
public class SlideOutMenuDecoder implements Runnable {
    private static final String TAG = SlideOutMenuDecoder.class.getSimpleName();

    public static final String STYLE_DESCRIPTION = "description";
    public static final String STYLE_BORDERED = "bordered";

    private final IOUtils loader;
    private final Church church;
    private final String url;
    private final IOUtils.SOURCE source;

    public SlideOutMenuDecoder(IOUtils loader, ExecutorService executor, Church church, String url, IOUtils.SOURCE source) {
        this.loader = loader;
        this.church = church;
        this.url = url;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            JSONObject json = new JSONObject(loader.getJSONContent(url, source));
            JSONArray cards = json.getJSONArray("cards");
            List<Bundle> menuCards = new ArrayList<>();
            for (int i = 0; i < cards.length(); i++) {
                Bundle card = decodeCard(cards.getJSONObject(i), menuCards.size());
                if (card != null) {
                    menuCards.add(card);
                }
            }
            church.setSlideOutMenuCards(menuCards);
        } catch (IOUtils.NoNewContentException e) {
            // unchanged: the church keeps its cards
        } catch (Exception e) {
            Log.w(TAG, "run() could not load the slide-out menu " + url, e);
        }
    }

    private Bundle decodeCard(JSONObject card, int index) {
        ClickTarget.GOTOITEMTYPE gotoType;
        try {
            gotoType = ClickTarget.GOTOITEMTYPE.valueOf(card.optString("gotoType", "None"));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "decodeCard() unknown gotoType " + card.optString("gotoType"));
            return null;
        }
        String style = STYLE_BORDERED.equals(card.optString("style")) ? STYLE_BORDERED : STYLE_DESCRIPTION;

        Bundle args = new Bundle();
        args.putInt("CARD_INDEX", index);
        args.putString("ARG_CARD_STYLE", style);
        args.putString("ARG_CARD_TITLE", card.optString("title", ""));
        args.putString("ARG_CARD_DESCRIPTION", card.optString("description", ""));
        String imageUrl = card.optString("imageUrl", "");
        args.putString("ARG_CARD_IMAGE_URL", imageUrl.isEmpty() ? null : loader.getImageURL(church.getId(), imageUrl));
        args.putString("ARG_CARD_BUTTON_TEXT", card.optString("buttonText", ""));
        args.putString("ARG_CARD_BACKGROUND_COLOR", card.optString("backgroundColor", "#FFFFFF"));
        args.putInt("ARG_CARD_GOTO_TYPE", gotoType.ordinal());
        args.putString("ARG_CARD_AREA_ID", card.optString("areaId", null));
        args.putString("ARG_CARD_AREA_ITEM_ID", card.optString("areaItemId", null));
        args.putString("ARG_CARD_GOTO_URL", card.optString("url", null));
        args.putBoolean("ARG_CARD_USE_EXTERNAL_BROWSER", card.optBoolean("useExternalBrowser", false));
        return args;
    }
}
