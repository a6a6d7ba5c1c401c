package com.vallenor.library.area;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.LibApplication;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Icon;
import com.vallenor.library.util.StringUtils;
import com.vallenor.library.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * One section of a church's app, declared by an {@code <a>} element of the church document
 * ({@code <options><areas><a type="…" id="…" …/></areas></options>}). The type decides the class
 * (see ChurchAreaBuilder); the attributes read here are common to every area:
 * <ul>
 *     <li>{@code title}: the short title (menus, cards, tabs);</li>
 *     <li>{@code longTitle}: the title of the area's own screen;</li>
 *     <li>{@code icon}: a FontAwesome code point in hex ("f017" or "0xf017");</li>
 *     <li>{@code navBarLogo}: an image shown in the toolbar instead of the title;</li>
 *     <li>{@code banner}: an image shown above the area's content;</li>
 *     <li>{@code showTitle}: "false" keeps the toolbar title unchanged for this area;</li>
 *     <li>{@code showMenuCard}: "true"/"false" forces the area's tutorial card on or off.</li>
 * </ul>
 * Attributes that are absent or blank leave the current value, so defaults set by subclasses
 * survive, and an area reused on a church refresh keeps what the new element does not say.
 */
public abstract class AbstractArea {
    private static final boolean DEBUG = false;
    private static final String TAG = AbstractArea.class.getSimpleName();

    @NonNull
    private final Church church;
    @NonNull
    private final String type;
    @NonNull
    private final String id;

    @Nullable
    private String title;
    @Nullable
    private String longTitle;
    @Nullable
    private Icon icon;
    @Nullable
    private String navBarLogoURL;
    @Nullable
    private String bannerURL;
    private boolean showAreaTitle = true;
    @Nullable
    private Boolean showMenuCard;
    private int originalIndex = -1;

    public AbstractArea(@NonNull Church church, @NonNull String type, @NonNull String id) {
        this.church = church;
        this.type = type;
        this.id = id;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Identity

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getType() {
        return type;
    }

    @NonNull
    public Church getChurch() {
        return church;
    }

    @NonNull
    public LibApplication getApplication() {
        return LibApplication.getInstance();
    }

    /**
     * The home area is the first area of the church, the one the church screen opens with.
     */
    public boolean isHomeArea() {
        return church.getHomeArea() == this;
    }

    /**
     * Position of the area's element among the {@code <a>} elements of the church document.
     */
    public int getOriginalIndex() {
        return originalIndex;
    }

    public void setOriginalIndex(int originalIndex) {
        this.originalIndex = originalIndex;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Titles, icon and images

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    /**
     * The title, or the long title when the area has no title.
     */
    @Nullable
    public String getShortTitle() {
        return StringUtils.isNotBlank(title) ? title : longTitle;
    }

    /**
     * The long title, or the title when the area has no long title.
     */
    @Nullable
    public String getLongTitle() {
        return StringUtils.isNotBlank(longTitle) ? longTitle : title;
    }

    public void setLongTitle(@Nullable String longTitle) {
        this.longTitle = longTitle;
    }

    @Nullable
    public Icon getIcon() {
        return icon;
    }

    /**
     * @param code a FontAwesome code point, e.g. 0xf017
     */
    public void setFAIcon(int code) {
        this.icon = new Icon(Icon.TYPE.FONTAWESOME_FONT, code);
    }

    @Nullable
    public String getNavBarLogoURL() {
        return navBarLogoURL;
    }

    @Nullable
    public String getBannerURL() {
        return bannerURL;
    }

    public boolean showAreaTitle() {
        return showAreaTitle;
    }

    /**
     * @return true or false when the church document says whether the area gets a tutorial card,
     * null when it does not say (then only the first area of each type gets one)
     */
    @Nullable
    public Boolean isShowMenuCard() {
        return showMenuCard;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Arguments for the area's screens

    /**
     * Arguments that identify this area to the fragments and activities that show it.
     */
    @NonNull
    public Bundle getArguments() {
        Bundle args = new Bundle();
        args.putString(LibApplication.XTRA_CHURCH_ID, church.getId());
        args.putString(LibApplication.XTRA_AREA_ID, id);
        return args;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Church document

    public void initFromXML(@NonNull Element e) {
        String title = XMLUtils.getFromXML(e.getAttribute("title"));
        if (StringUtils.isNotBlank(title)) {
            this.title = title;
        }
        String longTitle = XMLUtils.getFromXML(e.getAttribute("longTitle"));
        if (StringUtils.isNotBlank(longTitle)) {
            this.longTitle = longTitle;
        }

        String iconCode = e.getAttribute("icon").trim();
        if (StringUtils.isNotBlank(iconCode)) {
            if (iconCode.startsWith("0x") || iconCode.startsWith("0X")) {
                iconCode = iconCode.substring(2);
            }
            try {
                setFAIcon(Integer.parseInt(iconCode, 16));
            } catch (NumberFormatException nfe) {
                // the area keeps its current icon
                Log.w(TAG, "initFromXML() area " + id + ": icon is not a hex code: " + iconCode);
            }
        }

        String navBarLogo = e.getAttribute("navBarLogo").trim();
        if (StringUtils.isNotBlank(navBarLogo)) {
            this.navBarLogoURL = getApplication().getLoader().getImageURL(church.getId(), navBarLogo);
        }
        String banner = e.getAttribute("banner").trim();
        if (StringUtils.isNotBlank(banner)) {
            this.bannerURL = getApplication().getLoader().getImageURL(church.getId(), banner);
        }

        String showTitle = e.getAttribute("showTitle").trim();
        if (StringUtils.isNotBlank(showTitle)) {
            this.showAreaTitle = Boolean.parseBoolean(showTitle);
        }
        String showMenuCard = e.getAttribute("showMenuCard").trim();
        if (StringUtils.isNotBlank(showMenuCard)) {
            this.showMenuCard = Boolean.parseBoolean(showMenuCard);
        }

        if (DEBUG) Log.d(TAG, "initFromXML() " + type + "/" + id + " title: " + this.title);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Roles an area can take

    /**
     * An area shown by a fragment of its own.
     *
     * @param <F> the fragment class
     */
    public interface FragmentProviderArea<F> {
        F getFragment();
    }

    /**
     * An area whose list screen carries the floating action button.
     */
    public interface FabAwareArea {
    }

    /**
     * An area (or a list fragment) that loads further pages when the list is scrolled to its end.
     */
    public interface SupportsLoadMore {
    }

    /**
     * An area whose content depends on the signed-in user.
     */
    public interface UserProtectedContent {
        void onUserLogin();

        void onUserLogout();
    }
}
