/*
 * Decodes a church's XML info document into an existing Church object and returns that same
 * object, as a Callable run on an executor. call() builds the document URL, runs decodeChurch,
 * then invalidates and preloads images when the photo timestamp moved forward. decodeChurch picks
 * the fetch source and skips work when the in-memory copy is already current at the required load
 * level. Otherwise it resets the church, refills its fields and areas from the root's child
 * elements, and reuses old area objects by id through addAreaToChurch. For FULL_LOADED requests it
 * submits follow-up decoders on the same executor and finally records the load level;
 * NoNewContentException propagates to the caller, while other failures are logged and make call()
 * return null.
 */
package com.vallenor.library.repository.church;

import android.util.Log;

import com.vallenor.library.ChurchAreaBuilder;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.analytics.Stats;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.ServicesArea;
import com.vallenor.library.area.GivingHistoryArea;
import com.vallenor.library.area.UserDetailsArea;
import com.vallenor.library.area.UserProfileArea;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Service;
import com.vallenor.library.repository.IOUtils;
import com.vallenor.library.util.ColorUtil;
import com.vallenor.library.util.ISO8601DateParser;
import com.vallenor.library.util.StringUtils;
import com.vallenor.library.util.XMLUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lombok.SneakyThrows;

/**
 * Callable that decodes the XML content of a church.
 */
public class ChurchDecoder implements Callable<Church> {

    private final static boolean DEBUG = false;
    /**
     * Log tag used by call() when a load fails.
     */
    private final String TAG = ChurchDecoder.class.getSimpleName();

    /**
     * Application instance, used for the config URL, the area builder, settings and multi-campus
     * helpers, and as the context for color resource fallbacks.
     */
    private final LibApplication mContext;
    private final IOUtils loader;
    /**
     * Source requested by the caller; decodeChurch may upgrade it for the main fetch, but the
     * follow-up decoders always receive this original value.
     */
    private final IOUtils.SOURCE source;
    /**
     * Decoded in place: every setter below mutates this object, and call() returns it rather than
     * a new one.
     */
    private final Church church;
    /**
     * Shared executor that receives the follow-up decoders; they run after, and separately from,
     * this decode.
     */
    private final ExecutorService executor;
    /**
     * Compared by ordinal with the church's current load level; FULL_LOADED also gates every
     * follow-up decoder, and the value is stored with setLoaded once a decode completes.
     */
    private final Church.LOAD_LEVEL requiredLoadLevel;
    private final ChurchAreaBuilder areaBuilder;

    /**
     * Only captures its arguments; the area builder is taken from the application at construction
     * time, not when call() runs.
     */
    public ChurchDecoder(IOUtils loader, ExecutorService executor, Church church, IOUtils.SOURCE source, Church.LOAD_LEVEL requiredLoadLevel) {

        mContext = LibApplication.getInstance();
        areaBuilder = mContext.getChurchAreaBuilder();
        this.loader = loader;
        this.executor = executor;
        this.church = church;
        this.source = source;
        this.requiredLoadLevel = requiredLoadLevel;
    }

    /**
     * @throws IOUtils.NoNewContentException
     */
    @SneakyThrows
    @Override
    public Church call() {
        // Built before the try so the catch block can log the URL that failed.
        String url = mContext.getConfig().getChurchInfoUrl(church.getId());
        try {
            // Captured before decoding because decodeChurch overwrites the church's
            // lastPhotosUpdate with the value from the document.
            Date lastPhotosUpdate = church.getLastPhotosUpdate();

            decodeChurch(executor, church, url);

            // Images are refreshed only when both dates exist and the new one is later. On a first
            // load the old date is null, so nothing is invalidated; if the new document yields no
            // date, nothing is invalidated either.
            if ((lastPhotosUpdate != null) && (church.getLastPhotosUpdate() != null)
                    && lastPhotosUpdate.before(church.getLastPhotosUpdate())) {
                // invalidate all the images
                church.invalidateImages();
                church.preloadImages();
            }

            return church;

        } catch (IOUtils.NoNewContentException e) {
            // Rethrown so the caller can tell "already up to date" apart from a failure; the
            // @SneakyThrows annotation lets checked exceptions leave call() without a throws
            // clause.
            throw e;

        } catch (Exception e) {
            // Failure is logged with its URL, printed and reported to Stats, then control falls
            // through to return null.
            Log.w(TAG, "ChurchDecoder.run() EXCEPTION loading " + url);
            e.printStackTrace();
            Stats.logError("ChurchLoad", "", e);
        }
        // Reached only after a caught exception other than NoNewContentException.
        return null;

    }


    /**
     * Mark if we need to replace an area, add new one, or ignore an area if the device is not
     * compatible
     *
     * @param church               church
     * @param oldAreas             the list of current church areas
     * @param areasFromXMLElements the list of new areas from the XML
     */
    private void addAreaToChurch(Church church, Map<String, AbstractArea> oldAreas, NodeList areasFromXMLElements) {

        // The loop index j is stored below as the area's original index, so it counts every area
        // element, including the ones skipped for Android.
        for (int j = 0; j < areasFromXMLElements.getLength(); j++) {
            Element item = (Element) areasFromXMLElements.item(j);
            String os = item.getAttribute("android");

            // A missing or blank android attribute, or exactly "true", includes the area; any
            // other value, such as "false", skips it.
            boolean forAndroid = StringUtils.isBlank(os) || "true".equals(os);

            if (forAndroid) {

                String type = item.getAttribute("type");
                String id = item.getAttribute("id");

                // If the area already exists with the same type, reuse it
                AbstractArea area = oldAreas.get(id);
                // Reuse requires a matching id and type; if the type changed, a new area is built
                // instead. Removing the entry means a later element with the same id cannot reuse
                // the same object again and gets a freshly built one.
                if ((area != null) && (area.getType().equals(type))) {
                    oldAreas.remove(area.getId());

                    // If it is no longer valid for this church, drop it

                    if (!areaBuilder.isValidArea(church, area)) {
                        // A reused area that the builder now rejects is discarded, so the
                        // buildArea call below builds a fresh one, which may itself be null.
                        area = null;
                    }
                }
                // buildArea may return null, for example for a type the builder does not produce;
                // the null check below then skips the element.
                if (area == null) {
                    // Get object from given type
                    area = areaBuilder.buildArea(church, type, id, item);
                }
                if (area != null) {
                    // initFromXML runs on reused and new areas alike, so a reused area picks up
                    // the current attributes of its element.
                    area.initFromXML(item);
                    // Example: with three area elements where the second has android="false", the
                    // added areas get indices 0 and 2, so gaps are possible.
                    area.setOriginalIndex(j);

                    // Areas are added in document order, after any areas the caller already added
                    // during this decode.
                    areaBuilder.addAreaToChurch(church, area);
                }
            }
        }
    }

    /**
     * Decodes XML church content and stores it in the church
     *
     * @param executor executorService
     * @param church   church to populate
     * @param url      urlToLoad
     */
    @SneakyThrows
    private void decodeChurch(ExecutorService executor, Church church, String url) throws IOUtils.NoNewContentException {

        try {
            IOUtils.SOURCE realSource = this.source;

            // Example: church at a lower load level, FULL_LOADED required, source
            // NEW_CONTENT_ONLY; the main fetch then uses LATEST_CONTENT. Only this fetch is
            // upgraded.
            if ((this.requiredLoadLevel.ordinal() > church.getLoadLevel().ordinal()) && (this.source == IOUtils.SOURCE.NEW_CONTENT_ONLY)){
                // a higher load level is required, so fetch the latest content
                realSource = IOUtils.SOURCE.LATEST_CONTENT;
            }


            // A null result leaves the church untouched and setLoaded is not called, so call()
            // still returns the unchanged church.
            Element church_root = loader.getXMLContent(url, realSource);

            if (church_root == null) {
                // nothing to do...we did not get any data back
                return;
            }


            // If the document id does not match the church id, nothing is changed and the method
            // returns normally, without setting the load level.
            String documentId = XMLUtils.getFromXML(church_root.getAttribute("id"));

            if (church.getId().equals(documentId)) {

                // The decode is skipped only when three things hold: the church is already at or
                // above the required level, it has an updated date, and that date is not before
                // the document's. Example: church FULL_LOADED with the same updated value as the
                // document means no decode. A church never decoded has a null updated date and is
                // always decoded.
                Date updated = ISO8601DateParser.parse(XMLUtils.getFromXML(church_root.getAttribute("updated").trim()));
                // ***** start the child parsing of the Church *****
                if ((church.getLoadLevel().ordinal() >= this.requiredLoadLevel.ordinal()) && (church.getUpdated() != null) && (!church.getUpdated().before(updated))) {
                    // we already have the most up-to-date version of this church at the required load level
                    // same or newer updated date, bail early
                    if (this.source == IOUtils.SOURCE.NEW_CONTENT_ONLY) {
                        // only new content was requested and the copy in memory is up to date,
                        // so throw a NoNewContentException to stop loading this church's content now
                        throw new IOUtils.NoNewContentException();
                    }

                    // For sources other than NEW_CONTENT_ONLY, the church is returned as it is,
                    // with no reset and no change to its load level.
                    return;
                }

                // Current areas by id, reused by addAreaToChurch
                Map<String, AbstractArea> oldAreasMap = new HashMap<>();

                // The snapshot must be taken before the reset below so existing area objects can
                // be matched by id; if two current areas share an id, the later one wins in the
                // map.
                for (AbstractArea a : church.getAreas()) {
                    oldAreasMap.put(a.getId(), a);
                }

                // reseting previous area and allocation
                church.reset();

                // DOM getAttribute returns an empty string for a missing attribute, so absent ids
                // are passed on as whatever getFromXML makes of "".
                church.setOrganizationId(XMLUtils.getFromXML(church_root.getAttribute("organizationId")));
                church.setLocationId(XMLUtils.getFromXML(church_root.getAttribute("locationId")));
                church.setUpdated(updated);


                NodeList lastPhotosUpdates = church_root.getElementsByTagName("lastPhotosUpdate");
                // The element is searched among all descendants. Only exactly one match counts;
                // zero or several set the date to null, which also suppresses the image refresh in
                // call().
                Date lastPhotosUpdate = (lastPhotosUpdates.getLength() == 1) ? ISO8601DateParser.parse(lastPhotosUpdates.item(0).getTextContent().trim()) : null;
                church.setLastPhotosUpdate(lastPhotosUpdate);

                // These URLs are only collected during the loop and acted on after it, so the
                // follow-up decoders start once the whole document has been read.
                String slideOutMenuURL = null;
                String notificationGroupsURL = null;
                String appFeedsURL = null;

                // Only direct children of the root; text and comment nodes are skipped by the type
                // check below.
                NodeList churchItems = church_root.getChildNodes();

                for (int ci = 0; ci < churchItems.getLength(); ci++) {

                    if (!(churchItems.item(ci).getNodeType() == Node.ELEMENT_NODE)) {
                        continue;
                    }
                    Element child = (Element) churchItems.item(ci);

                    String nodeName = child.getTagName();

                    // Unknown tag names match no case and are ignored. Areas are appended as their
                    // elements are met, so the relative order of services and options in the
                    // document sets the area order.
                    switch (nodeName) {

                        case "name": { // text
                            church.setName(XMLUtils.getFromXML(child.getTextContent()).trim());
                            break;
                        }

                        case "contact": { // object
                            // Only the listed contact tags are read; every value is decoded and
                            // trimmed, and unknown tags are ignored.
                            NodeList structAddr = child.getChildNodes();

                            for (int sai = 0; sai < structAddr.getLength(); sai++) {
                                if (!(structAddr.item(sai).getNodeType() == Node.ELEMENT_NODE)) {
                                    continue;
                                }
                                Element contactChild = (Element) structAddr.item(sai);

                                switch (contactChild.getTagName()) {

                                    case "address1": { // text
                                        church.setAddress1(XMLUtils.getFromXML(contactChild.getTextContent()).trim());
                                        break;
                                    }

                                    case "address2": { // text
                                        church.setAddress2(XMLUtils.getFromXML(contactChild.getTextContent()).trim());
                                        break;
                                    }

                                    case "city": { // text
                                        church.setCity(XMLUtils.getFromXML(contactChild.getTextContent()).trim());
                                        break;
                                    }

                                    case "state": { // text
                                        church.setState(XMLUtils.getFromXML(contactChild.getTextContent()).trim());
                                        break;
                                    }

                                    case "postal": { // text
                                        church.setPostalCode(XMLUtils.getFromXML(contactChild.getTextContent()).trim());
                                        break;
                                    }

                                    case "country": { // text
                                        church.setCountry(XMLUtils.getFromXML(contactChild.getTextContent()).trim());
                                        break;
                                    }

                                    case "phone": { // text
                                        church.setPhone(XMLUtils.getFromXML(contactChild.getTextContent()).trim());
                                        break;
                                    }

                                    case "email": {
                                        church.setEmail(XMLUtils.getFromXML(contactChild.getTextContent()).trim());
                                        break;
                                    }

                                    case "appSupportEmail": {
                                        church.setAppSupportEmail(XMLUtils.getFromXML(contactChild.getTextContent()).trim());
                                        break;
                                    }

                                    case "appWebsiteUrl": {
                                        church.setAppWebsiteUrl(XMLUtils.getFromXML(contactChild.getTextContent()).trim());
                                        break;
                                    }
                                }
                            }
                            break;
                        }

                        case "latitude": { // text
                            // Coordinates are stored as trimmed strings, not parsed into numbers.
                            church.setLatitude(XMLUtils.getFromXML(child.getTextContent()).trim());
                            break;
                        }

                        case "longitude": {// text
                            church.setLongitude(XMLUtils.getFromXML(child.getTextContent()).trim());
                            break;
                        }

                        case "noPhysicalAddress": {
                            // Boolean.parseBoolean is true only for "true" in any case; because
                            // the text is not trimmed, surrounding whitespace makes it false.
                            church.setNoPhysicalAddress(Boolean.parseBoolean(child.getTextContent()));
                            break;
                        }

                        case "website": {
                            String website = child.getTextContent();
                            // A blank website is not stored, so the value left by the reset stays
                            // in place.
                            if (StringUtils.isNotBlank(website)) {
                                church.setWebsite(XMLUtils.getFromXML(website).trim());
                            }
                            break;
                        }

                        case "appDownloadLink": {
                            String appDownloadLink = child.getTextContent();
                            // Same rule as website: a blank link is ignored.
                            if (StringUtils.isNotBlank(appDownloadLink)) {
                                church.setAppDownloadLink(XMLUtils.getFromXML(appDownloadLink).trim());
                            }
                            break;
                        }

                        case "facebookUserName": {
                            church.setFacebookUser(XMLUtils.getFromXML(child.getTextContent()).trim());
                            break;
                        }

                        case "twitterScreenName": {
                            church.setTwitterUser(XMLUtils.getFromXML(child.getTextContent()).trim());
                            break;
                        }

                        case "youTubeUserName": {
                            church.setYouTubeUser(XMLUtils.getFromXML(child.getTextContent()).trim());
                            break;
                        }

                        case "denomination": {
                            church.setDenomination(XMLUtils.getFromXML(child.getTextContent()).trim());
                            break;
                        }

                        case "appImages": {

                            // Matches img elements at any depth under appImages, not only direct
                            // children.
                            NodeList appImages = child.getElementsByTagName("img");
                            for (int i = 0; i < appImages.getLength(); i++) {
                                if (!(appImages.item(i).getNodeType() == Node.ELEMENT_NODE)) {
                                    continue;
                                }
                                Element imageElement = (Element) appImages.item(i);
                                String imageType = imageElement.getAttribute("type");
                                String imgurl = imageElement.getAttribute("url");

                                // set the image URL's based on the content
                                imgurl = loader.getImageURL(church.getId(), imgurl);
                                // Unknown image types are ignored; if the same type appears twice,
                                // the later img overwrites the earlier URL.
                                switch (imageType) {

                                    case "logo": {
                                        church.setLogoURL(imgurl);
                                        break;
                                    }

                                    case "banner": {
                                        church.setBannerURL(imgurl);
                                        break;
                                    }

                                    case "aboutus": {
                                        church.setAbouUsURL(imgurl);
                                        break;
                                    }

                                    case "navlogo": {
                                        church.setNavLogoURL(imgurl);
                                        break;
                                    }

                                    case "contactus": {
                                        church.setContactUsURL(imgurl);
                                        break;
                                    }
                                }

                            }

                            break;
                        }

                        case "services": { // object

                            List<Service> services = new ArrayList<>();

                            // Collects service elements at any depth under services, in document
                            // order.
                            NodeList servicesNodesList = child.getElementsByTagName("service");

                            for (int i = 0; i < servicesNodesList.getLength(); i++) {

                                if (!(servicesNodesList.item(i).getNodeType() == Node.ELEMENT_NODE)) {
                                    continue;
                                }
                                Element serviceElement = (Element) servicesNodesList.item(i);

                                // Each Service takes its day, start, end and title from
                                // attributes, each passed through XMLUtils.getFromXML.
                                Service service = new Service(XMLUtils.getFromXML(serviceElement.getAttribute("day")),
                                        XMLUtils.getFromXML(serviceElement.getAttribute("start")),
                                        XMLUtils.getFromXML(serviceElement.getAttribute("end")),
                                        XMLUtils.getFromXML(serviceElement.getAttribute("title")));

                                services.add(service);
                            }

                            // We only add this Area if there's at least 1 service
                            if (services.size() > 0) {

                                // Create ServiceArea on the fly
                                ServicesArea servicesArea = (ServicesArea) areaBuilder.buildArea(church, "services", "services", null);

                                // Example: name="Service Times" and shortName="Times" give the
                                // title "Times" and the long title "Service Times"; without
                                // shortName, both are "Service Times".
                                String name = child.getAttribute("name");

                                servicesArea.setTitle(name);
                                servicesArea.setLongTitle(name);
                                servicesArea.setServices(services);
                                String shortName = child.getAttribute("shortName");
                                if(StringUtils.isNotBlank(shortName))
                                {
                                    servicesArea.setTitle(shortName);
                                }

                                // The decimal value equals the hex code in the trailing comment.
                                servicesArea.setFAIcon(61463);// 0xf017

                                // Services area is added at the end
                                areaBuilder.addAreaToChurch(church, servicesArea);
                            }

                            break;
                        }

                        case "description": { // text
                            String desc = child.getTextContent();
                            // Uses the preformatted decoder and is not trimmed, unlike the other
                            // text fields.
                            desc = XMLUtils.getPreformattedFromXML(desc);
                            church.setDescription(desc);
                            break;
                        }

                        case "theme2": {// object

                            // Each color is read from an attribute of theme2, and the matching
                            // color resource is passed to the decoder as the fallback.
                            church.setThemeColorColor(ColorUtil.decodeHexColor(mContext, child, "themeColor", R.color.themeColor));
                            church.setNavBarColor(ColorUtil.decodeHexColor(mContext, child, "navBarColor", R.color.navBarColor));
                            church.setTabBarBackgroundColor(ColorUtil.decodeHexColor(mContext, child, "tabBarBackgroundColor", R.color.tabBarBackgroundColor));
                            church.setTabBarActiveIconColor(ColorUtil.decodeHexColor(mContext, child, "tabBarActiveIconColor", R.color.tabBarActiveIconColor));
                            church.setTabBarIconColor(ColorUtil.decodeHexColor(mContext, child, "tabBarIconColor", R.color.tabBarIconColor));

                            String disableSlideoutMenu = child.getAttribute("disableSlideoutMenu");
                            // A missing attribute gives "", which parses to false.
                            church.setDisableSlideoutMenu(Boolean.parseBoolean(disableSlideoutMenu));

                            break;
                        }


                        case "options": { // object


                            if (child.getAttribute("useExtBrowser_Android") != null) {
                                church.setUseExternalBrowser(Boolean.valueOf(child.getAttribute("useExtBrowser_Android")));
                            }

                            String isBreezeString = child.getAttribute("isBreeze");
                            // These three flags are set only when their attribute is present and
                            // non-blank, so an absent attribute keeps the value left by the reset.
                            if (!isBreezeString.isBlank()) {
                                church.setIsBreeze(Boolean.valueOf(child.getAttribute("isBreeze")));
                            }

                            String facebookLoginEnabled = child.getAttribute("facebookLoginEnabled");
                            if (!facebookLoginEnabled.isBlank()) {
                                church.setFacebookLoginEnabled(Boolean.valueOf(child.getAttribute("facebookLoginEnabled")));
                            }

                            String googleLoginEnabled = child.getAttribute("googleLoginEnabled");
                            if (!googleLoginEnabled.isBlank()) {
                                church.setGoogleLoginEnabled(Boolean.valueOf(child.getAttribute("googleLoginEnabled")));
                            }

                            String displayServices = child.getAttribute("displayServices");
                            // Unlike the flags above, these three are always written, so an absent
                            // attribute sets false.
                            church.setDisplayServices(Boolean.parseBoolean(displayServices));

                            String recentActShowPopupOptions = child.getAttribute("recentActShowPopupOptions");
                            church.setRecentActShowPopupOptions(Boolean.parseBoolean(recentActShowPopupOptions));

                            String disableGive = child.getAttribute("disableGive_Android");
                            church.setDisableGive(Boolean.parseBoolean(disableGive));

                            String aboutAppDescription = child.getAttribute("aboutAppDescription");
                            // Stored raw and untrimmed; it is an empty string when the attribute
                            // is absent.
                            church.setAboutAppDescription(aboutAppDescription);

                            // hasAttribute is used so that an absent attribute leaves the flag
                            // untouched, rather than forcing it to false.
                            if (child.hasAttribute("showOnboardingMessage")) {
                                String showOnboardingMessageStr = child.getAttribute("showOnboardingMessage");
                                boolean showOnboardingMessage = Boolean.parseBoolean(showOnboardingMessageStr);
                                church.setShowOnboardingMessage(showOnboardingMessage);
                            }

                            // Create the areas
                            if (child.getElementsByTagName("areas").getLength() == 1) {
                                addAreaToChurch(church, oldAreasMap, ((Element) child.getElementsByTagName("areas").item(0)).getElementsByTagName("a"));

                            }
                            // The user's areas (account, details, giving history), which the
                            // document does not list, opened in the user bottom sheet
                            for (String userAreaType : new String[]{UserProfileArea.AREA_TYPE, UserDetailsArea.AREA_TYPE, GivingHistoryArea.AREA_TYPE}) {
                                // The user areas are built fresh on every decode and appended
                                // after the listed areas. A null result is skipped, and nothing is
                                // built when the document has no options element.
                                AbstractArea userArea = areaBuilder.buildArea(church, userAreaType, userAreaType, null);
                                if (userArea != null) {
                                    areaBuilder.addAreaToChurch(church, userArea);
                                }
                            }
                            break;
                        }

                        case "floatingGiveButton": { // object


                            // Every floating-give attribute is stored as read; absent attributes
                            // give empty strings and a false showFloatingButton.
                            String showFloatingGiveButtonString = child.getAttribute("showFloatingButton");
                            boolean showFloatingButton = Boolean.parseBoolean(showFloatingGiveButtonString);
                            church.setShowFloatingGiveButton(showFloatingButton);

                            String buttonIcon = child.getAttribute("buttonIcon");
                            church.setFloatingGiveButtonIcon(buttonIcon);

                            String textToGiveLabel = child.getAttribute("textToGiveLabel");
                            church.setTextToGiveLabel(textToGiveLabel);

                            String floatingButtonGiveLabel = child.getAttribute("floatingButtonGiveLabel");
                            church.setFloatingButtonGiveLabel(floatingButtonGiveLabel);

                            String textToGiveNumber = child.getAttribute("textToGiveNumber");
                            church.setTextToGiveNumber(textToGiveNumber);

                            String floatingButtonGiveURL = child.getAttribute("floatingButtonGiveURL");
                            church.setFloatingButtonGiveURL(floatingButtonGiveURL);

                            String givingTabURL = child.getAttribute("givingTabURL");
                            church.setGivingTabURL(givingTabURL);

                            String giveAreaId = child.getAttribute("giveAreaId");
                            church.setGivingAreaId(giveAreaId);

                            break;
                        }

                        case "prayerWallSettings": { // object

                            String moderateNewPrayerWallPostsStr = child.getAttribute("moderateNewPosts");
                            // Missing or any value other than "true" in any case means posts are
                            // not moderated.
                            boolean moderateNewPrayerWallPosts = Boolean.parseBoolean(moderateNewPrayerWallPostsStr);
                            church.setModerateNewPrayerWallPosts(moderateNewPrayerWallPosts);

                            break;
                        }


                        case "churchInfoExtras": {// object


                            // The element text must be a JSON object containing feedInfos;
                            // getJSONObject throws when it is missing, which aborts the whole
                            // decode and makes call() return null.
                            JSONObject json_churchInfoExtras = new JSONObject(child.getTextContent());
                            JSONObject json_feedInfos = json_churchInfoExtras.getJSONObject("feedInfos");

                            // LiveStreams
                            JSONObject json_liveStreams = json_feedInfos.optJSONObject("livestreams");
                            if (json_liveStreams != null) {

                                // optInt yields 0 for a missing count, so the feed is then treated
                                // as absent. When count is positive, getString requires a url and
                                // throws without one.
                                int count = json_liveStreams.optInt("count");
                                if (count > 0) {
                                    church.setLiveStreamsUrl(json_liveStreams.getString("url"));
                                }
                            }


                            // AppFeeds
                            JSONObject json_appFeeds = json_feedInfos.optJSONObject("appFeeds");

                            if (json_appFeeds != null) {

                                int count = json_appFeeds.optInt("count");
                                if (count > 0) {
                                    // Only remembered here; the decoder that uses it is submitted
                                    // after the loop.
                                    appFeedsURL = json_appFeeds.getString("url");
                                }
                            }


                            // Notification Groups
                            JSONObject json_notification_groups = json_feedInfos.optJSONObject("notificationGroups");

                            if (json_notification_groups != null) {

                                int count = json_notification_groups.optInt("count");
                                if (count > 0) {
                                    // The updated date and the url are both required when count is
                                    // positive; the URL is used after the loop.
                                    Date lastUpdated = ISO8601DateParser.parse(json_notification_groups.getString("updated"));
                                    church.setNotificationGroupsLastUpdate(lastUpdated);
                                    notificationGroupsURL = json_notification_groups.getString("url");
                                }
                            }

                            // Group notifications
                            church.setNotificationGroupsLastDialog(mContext.getSettingsUtils().getGroupPushNotificationsUpdateDate(church.getId()));

                            // Slide out menu
                            JSONObject json_slideoutMenu = json_feedInfos.optJSONObject("slideoutMenu");
                            // If the slideoutMenu object is absent, the previous value, still
                            // null, is kept; if it is present it must contain a url.
                            slideOutMenuURL = (json_slideoutMenu != null) ? json_slideoutMenu.getString("url") : slideOutMenuURL;

                            // App Url Schemes
                            JSONObject json_appUrlSchemes = json_feedInfos.optJSONObject("appUrlSchemes");
                            if (json_appUrlSchemes != null) {

                                int count = json_appUrlSchemes.optInt("count");
                                if (count > 0) {
                                    // Unlike the other feeds, this decoder is submitted
                                    // immediately during parsing, and only for FULL_LOADED
                                    // requests.
                                    String appUrlSchemaURL = json_appUrlSchemes.optString("url");

                                    if ((appUrlSchemaURL != null) && requiredLoadLevel == Church.LOAD_LEVEL.FULL_LOADED) {
                                        executor.submit(new AppURLSchemasDecoder(this.loader, executor, church, appUrlSchemaURL));
                                    }
                                }
                            }

                            break;
                        }

                        case "multiCampus": {

                            //
                            // multicampus organizational settings
                            //


                            List<Church.MultiCampusMember> members = church.getMembers();

                            // The list returned by getMembers() is emptied and refilled below, so
                            // the members always reflect only this document.
                            members.clear();

                            String masterCampusMenuTitle = child.getAttribute("menuTitle");
                            masterCampusMenuTitle = masterCampusMenuTitle.trim();

                            String masterCampusId = child.getAttribute("masterCampusId");
                            // The title and the master id are trimmed; when absent they are empty
                            // strings.
                            masterCampusId = masterCampusId.trim();

                            // properties
                            church.setMembersMenuTitle(masterCampusMenuTitle);
                            church.setMasterCampusId(masterCampusId);

                            //
                            // members / sub-campuses
                            //

                            Set<String> enabledNotifications = mContext.getSettingsUtils().getAllMembersPushNotificationsEnabled();


                            // load members
                            NodeList memberNodes = child.getElementsByTagName("campus");

                            // load all member campuses
                            for (int i = 0; i < memberNodes.getLength(); i++) {

                                // Each campus element at any depth becomes a member, with its
                                // notification flag set from the stored set of ids that have
                                // notifications enabled.
                                Element e = (Element) memberNodes.item(i);

                                String churchId = e.getAttribute("id");
                                String churchName = e.getAttribute("name");

                                Church.MultiCampusMember memberCampus = new Church.MultiCampusMember(churchId, churchName);

                                boolean isMemberCampusIDinEnabledNotifications = enabledNotifications.contains(memberCampus.getChurchId());
                                memberCampus.setEnabledNotifications(isMemberCampusIDinEnabledNotifications);

                                members.add(memberCampus);
                            }

                            // with more than one member, check whether multicampus has been initialized
                            if (members.size() > 1) {
                                // Checked only with more than one member; with zero or one, the
                                // initialized flag is not set here.
                                boolean initializedMulticampus = mContext.getMultiCampusUtils().isMulticampusInitialized(church);
                                church.setInitializedMulticampus(initializedMulticampus);
                            }

                            break;
                        }

                        case "appNameSettings": {

                            // wallLikeButtonText
                            String likeButtonLabelValue = child.getAttribute("wallLikeButtonText");
                            // Trimmed first, so a whitespace-only label is treated as blank and no
                            // custom label is added.
                            likeButtonLabelValue = likeButtonLabelValue.trim();
                            if (StringUtils.isNotBlank(likeButtonLabelValue)) {
                                church.addCustomLabel(Church.CUSTOM_LABEL.wallLikeButtonText, likeButtonLabelValue);
                            }

                            // wallLikeCountText
                            String likeCountLabelValue = child.getAttribute("wallLikeCountText");
                            likeCountLabelValue = likeCountLabelValue.trim();
                            if (StringUtils.isNotBlank(likeCountLabelValue)) {
                                church.addCustomLabel(Church.CUSTOM_LABEL.wallLikeCountText, likeCountLabelValue);
                            }


                            break;
                        }
                    } // end of switch for each child church node
                }

                //
                // push notifications default settings (enabled unless a status was stored for this church)
                //

                Map<String, Boolean> existingPushSettings = mContext.getSettingsUtils().getAllMembersPushNotificationsStatus();
                // Notifications default to on when no status is stored for this church; a stored
                // value, true or false, is used as is.
                Boolean thischurchHasNotificationsEnabled = !existingPushSettings.containsKey(church.getId()) || existingPushSettings.get(church.getId());
                church.setEnabledNotifications(thischurchHasNotificationsEnabled);

                // Follow-up decoders are submitted only for FULL_LOADED requests, with the
                // caller's original source and the shared executor. The live streams URL is read
                // back from the church because it was stored there during parsing.
                if (requiredLoadLevel == Church.LOAD_LEVEL.FULL_LOADED) {
                    if (slideOutMenuURL != null) {
                        executor.submit(new SlideOutMenuDecoder(this.loader, executor, church, slideOutMenuURL, source));
                    }

                    if (notificationGroupsURL != null) {
                        executor.submit(new NotificationsGroupDecoder(this.loader, executor, church, notificationGroupsURL, source));
                    }

                    if (church.getLiveStreamsUrl() != null) {
                        executor.submit(new LiveStreamsDecoder(this.loader, executor, church, church.getLiveStreamsUrl(), source));
                    }

                    if (appFeedsURL != null) {
                        executor.submit(new AppFeedsDecoder(this.loader, executor, church, appFeedsURL, source));
                    }
                }

                // Reached only after a complete decode; every early return above leaves the load
                // level unchanged.
                church.setLoaded(requiredLoadLevel);
            }

        } catch (IOUtils.NoNewContentException e){
            throw e;  // propagate to the caller
        }
        catch (Exception e) {
            // Every other exception goes to call() too, which logs it and returns null: the
            // church may be reset and part-decoded.
            throw e;
        }
    }
}
