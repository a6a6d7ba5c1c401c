package com.vallenor.library.model;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.media.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * One tile of a page layout (PageLayoutArea). It is read from an {@code <entry>} of the page
 * layout feed (see PageLayoutRepository): the tile's look, where a tap leads (gotoItemType,
 * areaId, gotoItemId, gotoUrl) and, for featured content, the group shown inside the tile.
 * <p>
 * For an Area tile, areaId is the area the tile opens; for featured content it is the area whose
 * entries the group shows (and which "view all" opens).
 */
public class MenuItem extends RecentEntry implements Media.MediaProvider {

    /**
     * Size of a tile in the Stacked layout (a 6-column grid): Full, Feature, FullHalfTall and
     * FullThirdTall fill a row, Half and HalfSquare take half of it, Third a third.
     */
    public enum STACKEDTILESIZE {
        Half,
        Full,
        Third,
        Feature,
        HalfSquare,
        FullHalfTall,
        FullThirdTall
    }

    public enum TEXTPLACEMENTVERTICAL {
        Top,
        Middle,
        Bottom
    }

    public enum TEXTPLACEMENTHORIZONTAL {
        Left,
        Center,
        Right
    }

    public enum TEXT_WEIGHT {
        Normal,
        Bold,
        Light
    }

    /**
     * The content shown inside a featured-content tile.
     */
    public static class GroupInfo {
        /**
         * How the group is shown: Horizontal, a carousel of the latest entries of the tile's
         * area; Vertical, a list of them; Cards, the tile's own cards side by side.
         */
        public enum STYLE {
            Horizontal,
            Vertical,
            Cards
        }

        /**
         * A limit of this value or more means "all entries": no "view all" button.
         */
        public static final int ALL_ITEMS = 500;

        @NonNull
        private final STYLE style;
        private final int maxItemsToDisplay;
        private final List<ClickTarget> children = new ArrayList<>();

        public GroupInfo(@NonNull STYLE style, int maxItemsToDisplay) {
            this.style = style;
            this.maxItemsToDisplay = maxItemsToDisplay;
        }

        @NonNull
        public STYLE getStyle() {
            return style;
        }

        public int getMaxItemsToDisplay() {
            return maxItemsToDisplay;
        }

        @NonNull
        public List<ClickTarget> getChildren() {
            return children;
        }

        public int getChildrenCount() {
            return children.size();
        }

        public void addChildren(@NonNull ClickTarget child) {
            children.add(child);
        }

        public void clearChildren() {
            children.clear();
        }
    }

    @NonNull
    private GOTOITEMTYPE gotoItemType = GOTOITEMTYPE.None;
    private String gotoAreaType;
    private String gotoItemId;
    private String gotoUrl;
    private boolean useExternalBrowser;

    private String subTitle1;
    private String subTitle2;
    @Nullable
    private Icon icon;
    @Nullable
    private STACKEDTILESIZE stackedTileSize;
    @NonNull
    private TEXTPLACEMENTVERTICAL textPlacementVertical = TEXTPLACEMENTVERTICAL.Bottom;
    @NonNull
    private TEXTPLACEMENTHORIZONTAL textPlacementHorizontal = TEXTPLACEMENTHORIZONTAL.Left;
    @NonNull
    private TEXT_WEIGHT textWeight = TEXT_WEIGHT.Normal;
    private float textSize;
    private int textColor = Color.BLACK;
    private int labelColor = Color.TRANSPARENT;
    private int backgroundColor = Color.TRANSPARENT;
    private int iconColor = Color.BLACK;
    private int shadowColor = Color.LTGRAY;
    private int textDropShadowColor = Color.BLACK;
    private boolean showTextDropShadow;
    private boolean textSpacer;
    @Nullable
    private GroupInfo groupInfo;

    public MenuItem(@Nullable Church church) {
        super(church);
    }

    // region ClickTarget

    @NonNull
    @Override
    public GOTOITEMTYPE getGotoItemType() {
        return gotoItemType;
    }

    public void setGotoItemType(@NonNull GOTOITEMTYPE gotoItemType) {
        this.gotoItemType = gotoItemType;
    }

    /**
     * The type given by the feed, else the type of the area with id areaId.
     */
    @Override
    public String getAreaType() {
        return gotoAreaType != null ? gotoAreaType : super.getAreaType();
    }

    public void setAreaType(String areaType) {
        this.gotoAreaType = areaType;
    }

    @Override
    public String getGotoItemId() {
        return gotoItemId;
    }

    public void setGotoItemId(String gotoItemId) {
        this.gotoItemId = gotoItemId;
    }

    @Override
    public String getGotoUrl() {
        return gotoUrl;
    }

    public void setGotoUrl(String gotoUrl) {
        this.gotoUrl = gotoUrl;
    }

    @Override
    public boolean isUseExternalBrowser() {
        return useExternalBrowser;
    }

    public void setUseExternalBrowser(boolean useExternalBrowser) {
        this.useExternalBrowser = useExternalBrowser;
    }

    // endregion

    // region Entry

    /**
     * An AreaItem tile opens the entry gotoItemId of its area.
     */
    @Override
    public Bundle getArguments() {
        Bundle args = super.getArguments();
        if (args != null && gotoItemId != null) {
            args.putString("com.vallenor.XTRA_ENTRY_ID", gotoItemId);
        }
        return args;
    }

    // endregion

    // region MediaProvider (Video tiles)

    @Nullable
    @Override
    public Media getMedia() {
        BasicClickTarget.VideoClickTarget video = new BasicClickTarget.VideoClickTarget(gotoUrl);
        video.setTitle(getTitle());
        return video.getMedia();
    }

    @Nullable
    @Override
    public Bundle getMediaArguments() {
        return new Bundle();
    }

    // endregion

    // region Tile

    public String getSubTitle1() {
        return subTitle1;
    }

    public void setSubTitle1(String subTitle1) {
        this.subTitle1 = subTitle1;
    }

    public String getSubTitle2() {
        return subTitle2;
    }

    public void setSubTitle2(String subTitle2) {
        this.subTitle2 = subTitle2;
    }

    @Nullable
    public Icon getIcon() {
        return icon;
    }

    public void setIcon(@Nullable Icon icon) {
        this.icon = icon;
    }

    @Nullable
    public STACKEDTILESIZE getStackedTileSize() {
        return stackedTileSize;
    }

    public void setStackedTileSize(@Nullable STACKEDTILESIZE stackedTileSize) {
        this.stackedTileSize = stackedTileSize;
    }

    @NonNull
    public TEXTPLACEMENTVERTICAL getTextPlacementVertical() {
        return textPlacementVertical;
    }

    public void setTextPlacementVertical(@NonNull TEXTPLACEMENTVERTICAL textPlacementVertical) {
        this.textPlacementVertical = textPlacementVertical;
    }

    @NonNull
    public TEXTPLACEMENTHORIZONTAL getTextPlacementHorizontal() {
        return textPlacementHorizontal;
    }

    public void setTextPlacementHorizontal(@NonNull TEXTPLACEMENTHORIZONTAL textPlacementHorizontal) {
        this.textPlacementHorizontal = textPlacementHorizontal;
    }

    @NonNull
    public TEXT_WEIGHT getTextWeight() {
        return textWeight;
    }

    public void setTextWeight(@NonNull TEXT_WEIGHT textWeight) {
        this.textWeight = textWeight;
    }

    /**
     * @return the text size in pixels
     */
    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * @return the colour behind the title text
     */
    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    /**
     * @return the colour of the divider under a list row
     */
    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public int getTextDropShadowColor() {
        return textDropShadowColor;
    }

    public void setTextDropShadowColor(int textDropShadowColor) {
        this.textDropShadowColor = textDropShadowColor;
    }

    public boolean isShowTextDropShadow() {
        return showTextDropShadow;
    }

    public void setShowTextDropShadow(boolean showTextDropShadow) {
        this.showTextDropShadow = showTextDropShadow;
    }

    /**
     * @return true for a text-only row of a list layout (no icon, subtitles, arrow or divider)
     */
    public boolean isTextSpacer() {
        return textSpacer;
    }

    public void setTextSpacer(boolean textSpacer) {
        this.textSpacer = textSpacer;
    }

    @Nullable
    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(@Nullable GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    // endregion
}
