package com.vallenor.library.model;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.AlertsArea;
import com.vallenor.library.externalapps.ElvantoApp;
import com.vallenor.library.externalapps.ExternalApp;
import com.vallenor.library.externalapps.SpotifyApp;
import com.vallenor.library.externalapps.YouVersionBibleApp;
import com.vallenor.library.util.ColorUtil;
import com.vallenor.library.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A church as described by its church document (see ChurchDecoder): profile, contact, images,
 * theme, options, areas, multi-campus members and labels, plus what the follow-up feeds add
 * (external apps, notification groups, live streams).
 */
public class Church {

    /**
     * How much of the church document has been decoded, from least to most loaded; the decoder
     * compares ordinals.
     */
    public enum LOAD_LEVEL {
        NOT_LOADED,
        FULL_LOADED
    }

    /**
     * Texts the church document may rename (appNameSettings and similar).
     */
    public enum CUSTOM_LABEL {
        close,
        wallLikeButtonText,
        wallLikeCountText
    }

    /**
     * A campus of a multi-campus organisation (multiCampus/campus in the church document).
     */
    public static class MultiCampusMember {
        private final String churchId;
        private final String name;
        private boolean enabledNotifications;

        public MultiCampusMember(String churchId, String name) {
            this.churchId = churchId;
            this.name = name;
        }

        public String getChurchId() {
            return churchId;
        }

        public String getName() {
            return name;
        }

        public boolean isEnabledNotifications() {
            return enabledNotifications;
        }

        public void setEnabledNotifications(boolean enabledNotifications) {
            this.enabledNotifications = enabledNotifications;
        }
    }

    private static final String FACEBOOK_URL = "https://www.facebook.com/";
    private static final String TWITTER_URL = "https://twitter.com/";

    @NonNull
    private final String id;
    private LOAD_LEVEL loadLevel = LOAD_LEVEL.NOT_LOADED;
    private Date updated;
    private Date lastPhotosUpdate;

    // profile
    private String name;
    private String organizationId;
    private String locationId;
    private String description;
    private String denomination;

    // contact
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String phone;
    private String email;
    private String appSupportEmail;
    private String appWebsiteUrl;
    private String latitude;
    private String longitude;
    private boolean noPhysicalAddress;
    private String website;
    private String appDownloadLink;
    private String facebookUser;
    private String twitterUser;
    private String youTubeUser;

    // images
    private String logoURL;
    private String bannerURL;
    private String aboutUsURL;
    private String navLogoURL;
    private String contactUsURL;

    // theme: the colours of the document and what is derived from them
    @ColorInt private int themeColor;
    @ColorInt private int themeComplementaryColor;
    private ColorFilter themeColorFilter;
    private ColorFilter themeComplementaryColorFilter;
    private ColorStateList themeSelector;
    private ColorStateList themeComplementarySelector;
    @ColorInt private int navBarColor;
    @ColorInt private int navBarComplementaryColor;
    private ColorFilter navBarComplementaryColorFilter;
    private ColorStateList navBarColorStateList;
    @ColorInt private int statusBarColor;
    @ColorInt private int tabBarBackgroundColor;
    @ColorInt private int tabBarActiveIconColor;
    @ColorInt private int tabBarIconColor;
    private boolean disableSlideoutMenu;

    // options
    private boolean useExternalBrowser;
    private Boolean isBreeze;
    private Boolean facebookLoginEnabled;
    private Boolean googleLoginEnabled;
    private boolean displayServices;
    private boolean recentActShowPopupOptions;
    private boolean disableGive;
    private String aboutAppDescription;
    private boolean showOnboardingMessage;

    // giving
    private boolean showFloatingGiveButton;
    private String floatingGiveButtonIcon;
    private String textToGiveLabel;
    private String floatingButtonGiveLabel;
    private String textToGiveNumber;
    private String floatingButtonGiveURL;
    private String givingTabURL;
    private String givingAreaId;

    // prayer wall
    private boolean moderateNewPrayerWallPosts;

    // notifications and follow-up feeds
    private boolean enabledNotifications;
    private Date notificationGroupsLastUpdate;
    private Date notificationGroupsLastDialog;
    private List<NotificationGroup> notificationGroups = Collections.emptyList();
    /** The cards of the slide-out menu, as the card fragments read their arguments. */
    private List<Bundle> slideOutMenuCards = Collections.emptyList();
    private String liveStreamsUrl;
    private Map<String, LiveStream> liveStreams = Collections.emptyMap();

    // multi-campus
    private String membersMenuTitle;
    private String masterCampusId;
    private boolean initializedMulticampus;
    private final List<MultiCampusMember> members = new CopyOnWriteArrayList<>();

    private final Map<CUSTOM_LABEL, String> customLabels = Collections.synchronizedMap(new EnumMap<>(CUSTOM_LABEL.class));

    // Read by the UI while a decoder thread rebuilds them
    private final List<AbstractArea> areas = new CopyOnWriteArrayList<>();

    // External apps by id: the built-in ones first, then those of the app URL-schemes feed.
    private Map<String, ExternalApp> externalApps;
    private String defaultCloseBtnTitle;
    private String defaultDownloadBtnTitle;
    private String defaultFailureInstructionsMessage;

    /**
     * A bare church: the theme has the app's default colours until the document is decoded.
     */
    public Church(@NonNull String id) {
        this.id = id;
        Context context = LibApplication.getInstance();
        setThemeColorColor(context.getColor(R.color.themeColor));
        setNavBarColor(context.getColor(R.color.navBarColor));
        setTabBarBackgroundColor(context.getColor(R.color.tabBarBackgroundColor));
        setTabBarActiveIconColor(context.getColor(R.color.tabBarActiveIconColor));
        setTabBarIconColor(context.getColor(R.color.tabBarIconColor));
    }

    /**
     * Coordinates given as text, or null when either is missing or not a number.
     */
    @Nullable
    static LatLng toLatLng(@Nullable String latitude, @Nullable String longitude) {
        if (StringUtils.isBlank(latitude) || StringUtils.isBlank(longitude)) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(latitude.trim()), Double.parseDouble(longitude.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // region Identity and load state

    @NonNull
    public String getId() {
        return id;
    }

    public LOAD_LEVEL getLoadLevel() {
        return loadLevel;
    }

    public void setLoaded(LOAD_LEVEL loadLevel) {
        this.loadLevel = loadLevel;
    }

    public boolean isLoaded() {
        return loadLevel == LOAD_LEVEL.FULL_LOADED;
    }

    /**
     * The server's version stamp of the decoded document.
     */
    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public Date getLastPhotosUpdate() {
        return lastPhotosUpdate;
    }

    public void setLastPhotosUpdate(Date lastPhotosUpdate) {
        this.lastPhotosUpdate = lastPhotosUpdate;
    }

    /**
     * Called before the document is decoded again: drops what the document builds up element by
     * element (areas and labels). Everything else is overwritten by the new document.
     */
    public void reset() {
        areas.clear();
        customLabels.clear();
    }

    /**
     * The user signed out: areas showing the user's own content drop it.
     */
    public void onUserLogout() {
        for (AbstractArea area : areas) {
            if (area instanceof AbstractArea.UserProtectedContent) {
                ((AbstractArea.UserProtectedContent) area).onUserLogout();
            }
        }
    }

    // endregion

    // region Images

    private List<String> getImageURLs() {
        List<String> urls = new ArrayList<>();
        for (String url : new String[]{logoURL, bannerURL, aboutUsURL, navLogoURL, contactUsURL}) {
            if (StringUtils.isNotBlank(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * The church's photos changed on the server: drops the cached images. Must run off the main
     * thread (the disk cache is cleared here); the memory cache is cleared on the main thread.
     */
    public void invalidateImages() {
        Context context = LibApplication.getInstance();
        Glide.get(context).clearDiskCache();
        new Handler(Looper.getMainLooper()).post(() -> Glide.get(context).clearMemory());
    }

    /**
     * Loads the church's images into the cache so the screens show them at once.
     */
    public void preloadImages() {
        Context context = LibApplication.getInstance();
        for (String url : getImageURLs()) {
            Glide.with(context).load(url).preload();
        }
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public String getBannerURL() {
        return bannerURL;
    }

    public void setBannerURL(String bannerURL) {
        this.bannerURL = bannerURL;
    }

    public String getAboutUsURL() {
        return aboutUsURL;
    }

    public void setAbouUsURL(String aboutUsURL) {
        this.aboutUsURL = aboutUsURL;
    }

    public String getNavLogoURL() {
        return navLogoURL;
    }

    public void setNavLogoURL(String navLogoURL) {
        this.navLogoURL = navLogoURL;
    }

    public String getContactUsURL() {
        return contactUsURL;
    }

    public void setContactUsURL(String contactUsURL) {
        this.contactUsURL = contactUsURL;
    }

    // endregion

    // region Profile

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * For the calls that cannot be made without the church's organisation.
     *
     * @throws IllegalStateException when the church document gave no organizationId
     */
    @NonNull
    public String requireOrganizationId() {
        if (StringUtils.isBlank(organizationId)) {
            throw new IllegalStateException("Church " + id + " has no organizationId");
        }
        return organizationId;
    }

    /**
     * A blank id (the attribute is absent) means the church belongs to no organisation.
     */
    public void setOrganizationId(String organizationId) {
        this.organizationId = StringUtils.isBlank(organizationId) ? null : organizationId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDenomination() {
        return denomination;
    }

    public void setDenomination(String denomination) {
        this.denomination = denomination;
    }

    // endregion

    // region Contact

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAppSupportEmail() {
        return appSupportEmail;
    }

    public void setAppSupportEmail(String appSupportEmail) {
        this.appSupportEmail = appSupportEmail;
    }

    public String getAppWebsiteUrl() {
        return appWebsiteUrl;
    }

    public void setAppWebsiteUrl(String appWebsiteUrl) {
        this.appWebsiteUrl = appWebsiteUrl;
    }

    /**
     * The latitude as given by the document (text).
     */
    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * The church's position, or null when the document gives no valid coordinates.
     */
    @Nullable
    public LatLng getLatLng() {
        return toLatLng(latitude, longitude);
    }

    public boolean isNoPhysicalAddress() {
        return noPhysicalAddress;
    }

    public void setNoPhysicalAddress(boolean noPhysicalAddress) {
        this.noPhysicalAddress = noPhysicalAddress;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getAppDownloadLink() {
        return appDownloadLink;
    }

    public void setAppDownloadLink(String appDownloadLink) {
        this.appDownloadLink = appDownloadLink;
    }

    /**
     * The document gives the Facebook user name.
     */
    public void setFacebookUser(String facebookUser) {
        this.facebookUser = facebookUser;
    }

    /**
     * The church's Facebook page, or null without a user name.
     */
    @Nullable
    public String getFacebookURL() {
        return StringUtils.isNotBlank(facebookUser) ? FACEBOOK_URL + facebookUser : null;
    }

    /**
     * The document gives the Twitter screen name.
     */
    public void setTwitterUser(String twitterUser) {
        this.twitterUser = twitterUser;
    }

    @Nullable
    public String getTwitterURL() {
        return StringUtils.isNotBlank(twitterUser) ? TWITTER_URL + twitterUser : null;
    }

    public String getYouTubeUser() {
        return youTubeUser;
    }

    public void setYouTubeUser(String youTubeUser) {
        this.youTubeUser = youTubeUser;
    }

    // endregion

    // region Theme

    /**
     * White on dark colours, black on light ones.
     */
    @ColorInt
    private static int complementaryColor(@ColorInt int color) {
        return ColorUtil.isDarkColor(color) ? Color.WHITE : Color.BLACK;
    }

    /**
     * The colour set apart from the bars it sits next to (as the activity colours the status
     * bar): dark colours lightened, light ones darkened.
     */
    @ColorInt
    private static int shiftedColor(@ColorInt int color) {
        return ColorUtil.isDarkerColor(color) ? ColorUtil.lighten(color, 0.2f) : ColorUtil.darken(color, 0.8f);
    }

    /**
     * The colour when enabled, shifted when pressed, faded when disabled.
     */
    private static ColorStateList selector(@ColorInt int color) {
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        ColorUtil.setAlpha(color, 0.4f),
                        shiftedColor(color),
                        color
                });
    }

    private static ColorFilter colorFilter(@ColorInt int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @ColorInt
    public int getThemeColor() {
        return themeColor;
    }

    /**
     * The theme colour (theme2@themeColor).
     */
    public void setThemeColorColor(@ColorInt int themeColor) {
        this.themeColor = themeColor;
        this.themeComplementaryColor = complementaryColor(themeColor);
        this.themeColorFilter = colorFilter(themeColor);
        this.themeComplementaryColorFilter = colorFilter(themeComplementaryColor);
        this.themeSelector = selector(themeColor);
        this.themeComplementarySelector = selector(themeComplementaryColor);
    }

    @ColorInt
    public int getThemeComplementaryColor() {
        return themeComplementaryColor;
    }

    public ColorFilter getThemeColorFilter() {
        return themeColorFilter;
    }

    public ColorFilter getThemeComplementaryColorFilter() {
        return themeComplementaryColorFilter;
    }

    public ColorStateList getThemeSelector() {
        return themeSelector;
    }

    public ColorStateList getThemeComplementarySelector() {
        return themeComplementarySelector;
    }

    @ColorInt
    public int getNavBarColor() {
        return navBarColor;
    }

    public void setNavBarColor(@ColorInt int navBarColor) {
        this.navBarColor = navBarColor;
        this.navBarComplementaryColor = complementaryColor(navBarColor);
        this.navBarComplementaryColorFilter = colorFilter(navBarComplementaryColor);
        this.navBarColorStateList = selector(navBarColor);
        this.statusBarColor = shiftedColor(navBarColor);
    }

    @ColorInt
    public int getNavBarComplementaryColor() {
        return navBarComplementaryColor;
    }

    public ColorFilter getNavBarComplementaryColorFilter() {
        return navBarComplementaryColorFilter;
    }

    public ColorStateList getNavBarColorStateList() {
        return navBarColorStateList;
    }

    /**
     * The nav bar colour set apart from it, as the status bar shows it.
     */
    @ColorInt
    public int getStatusBarColor() {
        return statusBarColor;
    }

    @ColorInt
    public int getTabBarBackgroundColor() {
        return tabBarBackgroundColor;
    }

    public void setTabBarBackgroundColor(@ColorInt int tabBarBackgroundColor) {
        this.tabBarBackgroundColor = tabBarBackgroundColor;
    }

    @ColorInt
    public int getTabBarActiveIconColor() {
        return tabBarActiveIconColor;
    }

    public void setTabBarActiveIconColor(@ColorInt int tabBarActiveIconColor) {
        this.tabBarActiveIconColor = tabBarActiveIconColor;
    }

    @ColorInt
    public int getTabBarIconColor() {
        return tabBarIconColor;
    }

    public void setTabBarIconColor(@ColorInt int tabBarIconColor) {
        this.tabBarIconColor = tabBarIconColor;
    }

    public boolean isDisableSlideoutMenu() {
        return disableSlideoutMenu;
    }

    public void setDisableSlideoutMenu(boolean disableSlideoutMenu) {
        this.disableSlideoutMenu = disableSlideoutMenu;
    }

    // endregion

    // region Options

    public boolean isUseExternalBrowser() {
        return useExternalBrowser;
    }

    public void setUseExternalBrowser(boolean useExternalBrowser) {
        this.useExternalBrowser = useExternalBrowser;
    }

    /**
     * Null until the document says.
     */
    public Boolean getIsBreeze() {
        return isBreeze;
    }

    public void setIsBreeze(Boolean isBreeze) {
        this.isBreeze = isBreeze;
    }

    public Boolean getFacebookLoginEnabled() {
        return facebookLoginEnabled;
    }

    public void setFacebookLoginEnabled(Boolean facebookLoginEnabled) {
        this.facebookLoginEnabled = facebookLoginEnabled;
    }

    public Boolean getGoogleLoginEnabled() {
        return googleLoginEnabled;
    }

    public void setGoogleLoginEnabled(Boolean googleLoginEnabled) {
        this.googleLoginEnabled = googleLoginEnabled;
    }

    public boolean isDisplayServices() {
        return displayServices;
    }

    public void setDisplayServices(boolean displayServices) {
        this.displayServices = displayServices;
    }

    public boolean isRecentActShowPopupOptions() {
        return recentActShowPopupOptions;
    }

    public void setRecentActShowPopupOptions(boolean recentActShowPopupOptions) {
        this.recentActShowPopupOptions = recentActShowPopupOptions;
    }

    public boolean isDisableGive() {
        return disableGive;
    }

    public void setDisableGive(boolean disableGive) {
        this.disableGive = disableGive;
    }

    public String getAboutAppDescription() {
        return aboutAppDescription;
    }

    public void setAboutAppDescription(String aboutAppDescription) {
        this.aboutAppDescription = aboutAppDescription;
    }

    public boolean isShowOnboardingMessage() {
        return showOnboardingMessage;
    }

    public void setShowOnboardingMessage(boolean showOnboardingMessage) {
        this.showOnboardingMessage = showOnboardingMessage;
    }

    // endregion

    // region Giving

    public boolean isShowFloatingGiveButton() {
        return showFloatingGiveButton;
    }

    public void setShowFloatingGiveButton(boolean showFloatingGiveButton) {
        this.showFloatingGiveButton = showFloatingGiveButton;
    }

    public String getFloatingGiveButtonIcon() {
        return floatingGiveButtonIcon;
    }

    public void setFloatingGiveButtonIcon(String floatingGiveButtonIcon) {
        this.floatingGiveButtonIcon = floatingGiveButtonIcon;
    }

    public String getTextToGiveLabel() {
        return textToGiveLabel;
    }

    public void setTextToGiveLabel(String textToGiveLabel) {
        this.textToGiveLabel = textToGiveLabel;
    }

    public String getFloatingButtonGiveLabel() {
        return floatingButtonGiveLabel;
    }

    public void setFloatingButtonGiveLabel(String floatingButtonGiveLabel) {
        this.floatingButtonGiveLabel = floatingButtonGiveLabel;
    }

    public String getTextToGiveNumber() {
        return textToGiveNumber;
    }

    public void setTextToGiveNumber(String textToGiveNumber) {
        this.textToGiveNumber = textToGiveNumber;
    }

    public String getFloatingButtonGiveURL() {
        return floatingButtonGiveURL;
    }

    public void setFloatingButtonGiveURL(String floatingButtonGiveURL) {
        this.floatingButtonGiveURL = floatingButtonGiveURL;
    }

    public String getGivingTabURL() {
        return givingTabURL;
    }

    public void setGivingTabURL(String givingTabURL) {
        this.givingTabURL = givingTabURL;
    }

    public String getGivingAreaId() {
        return givingAreaId;
    }

    public void setGivingAreaId(String givingAreaId) {
        this.givingAreaId = givingAreaId;
    }

    // endregion

    // region Prayer wall

    public boolean isModerateNewPrayerWallPosts() {
        return moderateNewPrayerWallPosts;
    }

    public void setModerateNewPrayerWallPosts(boolean moderateNewPrayerWallPosts) {
        this.moderateNewPrayerWallPosts = moderateNewPrayerWallPosts;
    }

    // endregion

    // region Notifications, notification groups and live streams

    public boolean isEnabledNotifications() {
        return enabledNotifications;
    }

    public void setEnabledNotifications(boolean enabledNotifications) {
        this.enabledNotifications = enabledNotifications;
    }

    public Date getNotificationGroupsLastUpdate() {
        return notificationGroupsLastUpdate;
    }

    public void setNotificationGroupsLastUpdate(Date notificationGroupsLastUpdate) {
        this.notificationGroupsLastUpdate = notificationGroupsLastUpdate;
    }

    /**
     * When the user was last shown the notification groups (null: never).
     */
    public Date getNotificationGroupsLastDialog() {
        return notificationGroupsLastDialog;
    }

    public void setNotificationGroupsLastDialog(@Nullable Date notificationGroupsLastDialog) {
        this.notificationGroupsLastDialog = notificationGroupsLastDialog;
    }

    @NonNull
    public List<Bundle> getSlideOutMenuCards() {
        return slideOutMenuCards;
    }

    public void setSlideOutMenuCards(@NonNull List<Bundle> slideOutMenuCards) {
        this.slideOutMenuCards = slideOutMenuCards;
    }

    public List<NotificationGroup> getNotificationGroups() {
        return notificationGroups;
    }

    /**
     * Set by the notification groups decoder.
     */
    public void setNotificationGroups(@NonNull List<NotificationGroup> notificationGroups) {
        this.notificationGroups = Collections.unmodifiableList(new ArrayList<>(notificationGroups));
    }

    public String getLiveStreamsUrl() {
        return liveStreamsUrl;
    }

    public void setLiveStreamsUrl(String liveStreamsUrl) {
        this.liveStreamsUrl = liveStreamsUrl;
    }

    @Nullable
    public LiveStream getLiveStream(@Nullable String liveStreamId) {
        return liveStreams.get(liveStreamId);
    }

    /**
     * Set by the live streams decoder: the streams by id.
     */
    public void setLiveStreams(@NonNull Map<String, LiveStream> liveStreams) {
        this.liveStreams = Collections.unmodifiableMap(new LinkedHashMap<>(liveStreams));
    }

    // endregion

    // region Multi-campus

    public String getMembersMenuTitle() {
        return membersMenuTitle;
    }

    public void setMembersMenuTitle(String membersMenuTitle) {
        this.membersMenuTitle = membersMenuTitle;
    }

    public String getMasterCampusId() {
        return masterCampusId;
    }

    public void setMasterCampusId(String masterCampusId) {
        this.masterCampusId = masterCampusId;
    }

    public boolean isInitializedMulticampus() {
        return initializedMulticampus;
    }

    public void setInitializedMulticampus(boolean initializedMulticampus) {
        this.initializedMulticampus = initializedMulticampus;
    }

    /**
     * The campuses: the church's own list, which the decoder refills in place.
     */
    @NonNull
    public List<MultiCampusMember> getMembers() {
        return members;
    }

    public void setMemberEnabledNotifications(String churchId, boolean enabled) {
        for (MultiCampusMember member : members) {
            if (member.getChurchId().equals(churchId)) {
                member.setEnabledNotifications(enabled);
            }
        }
    }

    // endregion

    // region Labels

    public void addCustomLabel(@NonNull CUSTOM_LABEL label, @NonNull String value) {
        customLabels.put(label, value);
    }

    /**
     * The church's text for the label, or the app's own text.
     */
    @NonNull
    public String getCustomLabel(@NonNull CUSTOM_LABEL label, @StringRes int defaultText) {
        String value = customLabels.get(label);
        return value != null ? value : LibApplication.getInstance().getString(defaultText);
    }

    // endregion

    // region Areas

    /**
     * The areas in menu order; the first one is the home area.
     */
    @NonNull
    public List<AbstractArea> getAreas() {
        return areas;
    }

    /**
     * Inserts the area at index, or appends it for -1 (or an index past the end). An area with
     * the same id is replaced.
     */
    public void addArea(@NonNull AbstractArea area, int index) {
        AbstractArea old = getAreaById(area.getId());
        if (old != null) {
            areas.remove(old);
        }
        if (index < 0 || index > areas.size()) {
            areas.add(area);
        } else {
            areas.add(index, area);
        }
    }

    @Nullable
    public AbstractArea getAreaById(@Nullable String areaId) {
        if (areaId == null) {
            return null;
        }
        for (AbstractArea area : areas) {
            if (areaId.equals(area.getId())) {
                return area;
            }
        }
        return null;
    }

    /**
     * The first area of the type.
     */
    @Nullable
    public AbstractArea getAreaByType(@Nullable String type) {
        if (type == null) {
            return null;
        }
        for (AbstractArea area : areas) {
            if (type.equals(area.getType())) {
                return area;
            }
        }
        return null;
    }

    @Nullable
    public AbstractArea getHomeArea() {
        return areas.isEmpty() ? null : areas.get(0);
    }

    @Nullable
    public AlertsArea getAlertsArea() {
        for (AbstractArea area : areas) {
            if (area instanceof AlertsArea) {
                return (AlertsArea) area;
            }
        }
        return null;
    }

    // endregion

    // region External apps

    private synchronized Map<String, ExternalApp> getExternalApps() {
        if (externalApps == null) {
            externalApps = new LinkedHashMap<>();
            for (ExternalApp app : new ExternalApp[]{new ElvantoApp(), new SpotifyApp(), new YouVersionBibleApp()}) {
                externalApps.put(app.getId(), app);
            }
        }
        return externalApps;
    }

    /**
     * Adds an app of the church's app URL-schemes feed (ExternalApp.parseJSON), replacing an app
     * with the same id.
     */
    public synchronized void addExternalApp(@NonNull ExternalApp app) {
        getExternalApps().put(app.getId(), app);
    }

    @Nullable
    public synchronized ExternalApp getExternalApp(@NonNull String appId) {
        return getExternalApps().get(appId);
    }

    /**
     * The first app that accepts the url (its scheme or one of its accepted prefixes).
     */
    @Nullable
    public synchronized ExternalApp getExternalAppForUrl(@Nullable String url) {
        for (ExternalApp app : getExternalApps().values()) {
            if (app.isValidUrl(url)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Defaults of the app URL-schemes feed for the apps that do not give their own texts (null:
     * the app's built-in text).
     */
    public String getDefaultCloseBtnTitle() {
        return defaultCloseBtnTitle;
    }

    public void setDefaultCloseBtnTitle(String defaultCloseBtnTitle) {
        this.defaultCloseBtnTitle = defaultCloseBtnTitle;
    }

    public String getDefaultDownloadBtnTitle() {
        return defaultDownloadBtnTitle;
    }

    public void setDefaultDownloadBtnTitle(String defaultDownloadBtnTitle) {
        this.defaultDownloadBtnTitle = defaultDownloadBtnTitle;
    }

    public String getDefaultFailureInstructionsMessage() {
        return defaultFailureInstructionsMessage;
    }

    public void setDefaultFailureInstructionsMessage(String defaultFailureInstructionsMessage) {
        this.defaultFailureInstructionsMessage = defaultFailureInstructionsMessage;
    }

    // endregion
}
