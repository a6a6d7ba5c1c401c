/*
 * Acts as the process-wide application object. onCreate builds the shared helpers, including
 * preferences, config, push-message handlers, the download manager, view models and lifecycle
 * callbacks, and exposes them through getters and the static instance. A background thread then
 * opens the database, prepares downloads for the home church, reloads settings and clears server
 * badge counts. It reports success or failure both in asyncInitializedSuccessfully and as a local
 * broadcast, which the launcher screen waits for. The home church id is kept in SharedPreferences
 * and falls back to the config_churchId resource; per-church badge counts live in memory, and each
 * change is broadcast locally.
 */
package com.vallenor.library;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vallenor.library.analytics.Stats;
import com.vallenor.library.area.MultiCampusArea;
import com.vallenor.library.downloadManager.DownloadManager;
import com.vallenor.library.features.alerts.AlertsNotificationUtils;
import com.vallenor.library.features.common.chats.ChatsNotificationUtils;
import com.vallenor.library.features.multicampus.MulticampusUtils;
import com.vallenor.library.features.peoplegroups.pendingrequest.PendingRequestUtils;
import com.vallenor.library.features.prayerwall.PrayerWallUtils;
import com.vallenor.library.features.settings.SettingsUtils;
import com.vallenor.library.features.thub.AppsUserDataRepository;
import com.vallenor.library.features.thub.THubManager;
import com.vallenor.library.model.BasicClickTarget;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.FavChurch;
import com.vallenor.library.notifications.AppsDeviceRepository;
import com.vallenor.library.notifications.BaseAppsDevicesRepository;
import com.vallenor.library.notifications.FCMSession;
import com.vallenor.library.notifications.FCMessagesListenerService;
import com.vallenor.library.repository.ChurchRepository;
import com.vallenor.library.repository.IOUtils;
import com.vallenor.library.util.DeviceUtil;
import com.vallenor.library.util.DeviceUuidFactory;
import com.vallenor.library.util.NotificationUtils;
import com.vallenor.library.util.StringUtils;
import com.vallenor.library.viewmodel.PlayingPodcastViewModel;
import com.vallenor.library.viewmodel.UnreadAlertsViewModel;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class LibApplication extends Application implements ViewModelStoreOwner {
    private static final boolean DEBUG = false;
    private static final String TAG = "LibApplication";

    /**
     * Name of the private SharedPreferences file opened in onCreate; PREFS_HOME_ID is the key that
     * holds the home church id inside it.
     */
    private static final String PREFS_NAME = "ValleNorPrefs";
    private static final String PREFS_HOME_ID = "HOME_CHURCH_ID";

    public static final String PREFS_USER_PROFILE_IMAGE_URL = "PREFS_USER_PROFILE_IMAGE_URL";
    /**
     * These templates take one positional argument through String.format, e.g.
     * PREFS_PROFILE_USER_NAME_%1$s with argument abc gives PREFS_PROFILE_USER_NAME_abc, so one key
     * exists per argument value.
     */
    public static final String PREFS_PREFFERED_SERVICE_TEMPLATE = "PREFS_PREFFERED_SERVICE_%1$s";
    public static final String PREFS_PROFILE_USER_NAME_TEMPLATE = "PREFS_PROFILE_USER_NAME_%1$s";
    public static final String PREFS_SERMON_NOTES_EMAIL_TEMPLATE = "PREFS_SERMON_NOTES_EMAIL_%1$s";
    public static final String PREFS_PRAYERWALL_NAME_TEMPLATE = "PREFS_PRAYERWALL_NAME_%1$s";


    /**
     * Local broadcast sent by newBadgeCountBroadcastMessage, carrying the church id and the new
     * count in the two extras that follow.
     */
    public static final String BROADCAST_NEW_BADGET_ACTION = "com.vallenor.BROADCAST_NEW_BADGET_ACTION";
    public static final String XTRA_NEW_BADGET_CHURCH_ID = "com.vallenor.XTRA_NEW_BADGET_CHURCH_ID";
    public static final String XTRA_NEW_BADGET_COUNT = "com.vallenor.XTRA_NEW_BADGET_COUNT";

    /**
     * Local broadcast sent once the background initialization ends; XTRA_INITIALIZED carries true
     * or false.
     */
    public static final String BROADCAST_INITIALIZED_ACTION = "com.vallenor.library.BROADCAST_INITIALIZED_ACTION";
    public static final String XTRA_INITIALIZED = "com.vallenor.library.XTRA_INITIALIZED";

    public static final String XTRA_CHURCH_ID = "com.vallenor.XTRA_CHURCH_ID";
    public static final String XTRA_AREA_ID = "com.vallenor.XTRA_AREA_ID";
    public static final String XTRA_ENTRY_ID = "com.vallenor.XTRA_ENTRY_ID";
    public static final String XTRA_CHURCH_LAST_UPDATED = "com.vallenor.XTRA_CHURCH_LAST_UPDATED";
    public static final String XTRA_ENTRY_INDEX = "com.vallenor.XTRA_ENTRY_INDEX";
    /**
     * Null while the background initialization is still running, then true or false, so callers
     * can tell "not finished yet" apart from a result.
     */
    private Boolean asyncInitializedSuccessfully = null;

    /**
     * Handlers for incoming push messages, filled in onCreate in this order: alerts, chats,
     * pending requests.
     */
    private List<FCMessagesListenerService.IncomingMessagesHandler> firebaseIncomingMessagesHandler = new ArrayList<>();
    private Stats stats;
    protected ChurchAreaBuilder churchAreaBuilder;


    private PrayerWallUtils prayerWallUtils;
    private MulticampusUtils multiCampusUtils;
    private DownloadManager downloadManager;
    private PlayingPodcastViewModel playingPodcastViewModel;
    private UnreadAlertsViewModel unreadAlertsViewModel;
    /**
     * Only stages the home id in the given editor; the caller must apply or commit it, unlike the
     * one-argument overload.
     */
    public void saveHomeChurch(@NotNull SharedPreferences.Editor editor, @NotNull Church church){
        editor.putString(PREFS_HOME_ID, church.getId());
    }

    /**
     * Persists the home id with apply and points the download manager at the same church, so that
     * both agree on which church is home.
     */
    public void saveHomeChurch(@NotNull Church church){
        SharedPreferences.Editor editor = settings.edit();
        saveHomeChurch(editor, church);
        editor.apply();
        downloadManager.setCurrentChurch(church.getId());
    }

    /**
     * Runs on a new thread so onCreate does not block on database or network work. The
     * badge-clearing step has its own try, so a failure there is only logged and the result is
     * still reported as success; a failure in any earlier step reports false.
     */
    private void asyncInitialization(){
        new Thread(() -> {
                try {
                    getDatabase();
                    // Reads downloadManager and the home id from settings, so this thread must
                    // start after both are assigned in onCreate.
                    downloadManager.init(getHomeChurchId());
                    // Replaces the config built in onCreate with the one loadSettings returns when
                    // given that config.
                    mConfig = ChurchRepository.loadSettings(mConfig);
                    try {
                        String registrationToken = FCMSession.getRegistrationToken(LibApplication.this);
                        if (StringUtils.isNotBlank(registrationToken)) {
                            gcmServerUtilities.clearBadgetCount(registrationToken);
                        }
                    } catch (Exception e){
                        Log.w(TAG, "Exception clearing badgets", e);
                    }
                    broadcastInitializationResult(true);
                } catch (Exception e){
                    Log.w(TAG, "Exception initializing", e);
                    broadcastInitializationResult(false);
                }
            }
        ).start();
    }

    /**
     * Stores the result before broadcasting, so a screen that registers after the broadcast has
     * gone out can still read it through isAsyncInitializedSucessfully.
     */
    private void broadcastInitializationResult(boolean initializedOk){
        asyncInitializedSuccessfully = initializedOk;
        Intent intent = new Intent(BROADCAST_INITIALIZED_ACTION);
        intent.putExtra(XTRA_INITIALIZED, initializedOk);
        LocalBroadcastManager.getInstance(LibApplication.this).sendBroadcast(intent);

    }


    private IOUtils mLoader;
    private Config mConfig;
    protected SharedPreferences settings;
    private SettingsUtils settingsUtils;
    private BaseAppsDevicesRepository gcmServerUtilities;
    private AlertsNotificationUtils alertsNotificationUtils;


    /**
     * In-memory badge count per church id; only positive counts are stored, and a missing key
     * reads as zero.
     */
    private final Map<String, Integer> badgets = new HashMap<>();
    private ActivityCounterActivityCallback mActivityCounterActivityCallback;
    private AudioPlayerActivityCallback mAudioPlayerActivityCallback;

    /**
     * Assigned near the start of onCreate, before most helpers are built, and returned by
     * getInstance.
     */
    private static LibApplication instance;

    private String mCyvaroDeviceId;
    private String mCyvaroDeviceIdHash;

    private ApplicationLifecycleObserver mApplicationLifecycleObserver;


    @NonNull
    public static LibApplication getInstance() {
        return instance;
    }

    /**
     * Compares only against the home church id; when no home has been saved, that id is the
     * config_churchId resource.
     */
    public boolean isHomeOrFavorite(@NotNull String churchId) {
        return getHomeChurchId().equals(churchId);
    }

    /**
     * Returns true when the id equals the home id or no home id exists. Otherwise it builds the
     * home church and, only if that church has a multicampus area, accepts the id when it matches
     * one of the church's members. For example, home A with members B and C accepts B but rejects
     * D.
     */
    public boolean isValidHomeChurch(@Nullable String churchId) {//Could be it's "AREA CAMPUS"
        if(DEBUG) Log.d(TAG, "isValidHomeChurch() churchId: " + churchId);
        String home = getHomeChurchId();
        if (home != null && !home.equals(churchId)) {
            //check and compare one by one
            Church church = ChurchRepository.createChurch(home);
            MultiCampusArea areaContent = (MultiCampusArea) church.getAreaByType("multicampus");
            if (areaContent != null) {
                for (Church.MultiCampusMember member : church.getMembers()) {
                    if (member.getChurchId().equals(churchId)) return true;
                }
            }
            return false;
        } else {
            return true;
        }

    }


    /**
     * Runs the ping and the user-data save off the main thread; the ping is skipped when no
     * registration token is stored.
     */
    public void reportHomeOrFavoritesChanges() {
        new Thread(() -> {
            String registrationToken = FCMSession.getRegistrationToken(LibApplication.this);
            if (StringUtils.isNotBlank(registrationToken)) {
                gcmServerUtilities.ping(registrationToken);
            }
            AppsUserDataRepository.INSTANCE.saveAppDataAsync();
        }).start();
    }


    @NotNull
    public SettingsUtils getSettingsUtils(){
        return settingsUtils;
    }

    /**
     * Does nothing when the church has no stored badge. Otherwise it asks the server to clear
     * counts on a background thread and at once resets the local count to zero and broadcasts it,
     * without waiting for the server.
     */
    public void clearBadgeCount(@NotNull String churchId) {
        if (getBadgetCount(churchId) > 0) {
            new Thread(() -> {
                try {
                    String registrationToken = FCMSession.getRegistrationToken(LibApplication.this);
                    if (StringUtils.isNotBlank(registrationToken)) {
                        gcmServerUtilities.clearBadgetCount(registrationToken);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "clearBadgeCount() Exception clearing badgets!!", e);
                }
            }
            ).start();
            newBadgeCountBroadcastMessage(churchId, 0);
        }
    }

    @NotNull
    protected ChurchAreaBuilder createChurchAreaBuilder() {
        return new ChurchAreaBuilder<>(LibApplication.this);
    }

    /**
     * Called in onCreate to choose the device repository used for pings and badge clearing, before
     * the background thread first uses it.
     */
    protected BaseAppsDevicesRepository createGCMServerUtilities() {
        return AppsDeviceRepository.INSTANCE;
    }

    @SuppressWarnings("unused")
    @NonNull
    public String[] getAlertMessageParts(@NotNull String messageTxt) {
        Church church = ChurchRepository.getCurrentChurch();
        if(church==null) {
            church = ChurchRepository.createChurch(getHomeChurchId());
            if (!church.isLoaded()) {
                church = ChurchRepository.loadChurchFull(church, IOUtils.SOURCE.ANY_CACHED_THEN_NETWORK_CONTENT);
            }
        }
        return new String[]{
                church != null ? church.getName() : "", messageTxt};
    }


    @NotNull
    public AlertsNotificationUtils getAlertsNotificationUtils() {
        return alertsNotificationUtils;
    }

    public List<BasicClickTarget> getDrawerBottomListItems(ChurchActivity context){
        return null;
    }

    @NonNull
    public String getAppDownloadLink(@NotNull Church church){
        if(StringUtils.isNotBlank(church.getAppDownloadLink())){
            return church.getAppDownloadLink();
        }
        return DeviceUtil.getPlayStoreAppUrl(getPackageName());

    }


    @NonNull
    public String getAppShareText(@NotNull Church church){
        if(StringUtils.isNotBlank(church.getAppDownloadLink())){
            return getString(R.string.text_share_us_custom_app, church.getAppDownloadLink());
        }

        return getString(R.string.text_share_us_custom_app, DeviceUtil.getPlayStoreAppUrl(getPackageName()));
    }

    @NonNull
    public ApplicationLifecycleObserver getApplicationLifecycleObserver(){
        return mApplicationLifecycleObserver;
    }

    /**
     * Missing entries count as zero.
     */
    public int getBadgetCount(String churchId) {
        Integer badged = badgets.get(churchId);
        return badged != null? badged : 0;
    }

    @NonNull
    public ChurchAreaBuilder getChurchAreaBuilder() {
        return churchAreaBuilder;
    }

    @NotNull
    public Config getConfig() {
        return mConfig;
    }

    /**
     * Returns the currently displayed activity
     *
     * @return The activity, if the app is running in foreground, null otherwise.
     */

    @Nullable
    public LibAbstractActivity getCurrentActivity() {
        return mActivityCounterActivityCallback.getCurrentActivity();
    }

    @NotNull
    public AppDatabase getDatabase() { return AppDatabase.get(LibApplication.this); }

    @NotNull
    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    @NotNull
    public List<FavChurch> getFavorites() {
        List<FavChurch> favs = new ArrayList<>();
        favs.add(new FavChurch(getHomeChurchId()));
        return favs;
    }

    @NotNull
    public List<FCMessagesListenerService.IncomingMessagesHandler> getFirebaseIncomingMessagesHandler() {
        return firebaseIncomingMessagesHandler;
    }

    @NotNull
    public BaseAppsDevicesRepository getGcmServerUtilities() {
        return gcmServerUtilities;
    }

    /**
     * The Home Church ID
     */
    @Nullable
    public String getHomeChurchId() {
        // Falls back to the config_churchId resource when no home has been saved.
        return settings.getString(PREFS_HOME_ID, getString(R.string.config_churchId));
    }

    /**
     * The IO handler.
     */
    @NotNull
    public IOUtils getLoader() {
        return mLoader;
    }

    /**
     * Uses the master campus id of the current church when one is loaded; otherwise it uses the
     * configured church id.
     */
    public String getMasterChurchId() {
        Church church = ChurchRepository.getCurrentChurch();
        if (church != null) {
            return church.getMasterCampusId();
        } else {
            return getString(R.string.config_churchId);
        }
    }

    @NotNull
    public MulticampusUtils getMultiCampusUtils() {
        return multiCampusUtils;
    }

    @NonNull
    public PlayingPodcastViewModel getPlayingPodcastViewModel() {
        return playingPodcastViewModel;
    }

    @NotNull
    public PrayerWallUtils getPrayerWallUtils() {
        return prayerWallUtils;
    }

    @NotNull
    public SharedPreferences getSettings(){
        return settings;
    }
    @NonNull
    public Stats getStats() {
        return stats;
    }


    @NotNull
    public String getCyvaroDeviceId() {
        return mCyvaroDeviceId;
    }

    @NotNull
    public String getCyvaroDeviceIdHash() {
        return mCyvaroDeviceIdHash;
    }

    @NonNull
    public UnreadAlertsViewModel getUnreadAlertsViewModel(){
        return unreadAlertsViewModel;
    }
    @Override
    @NonNull
    public ViewModelStore getViewModelStore(){
        return appViewModelStore;
    }

    private ViewModelStore appViewModelStore;

    public boolean isAppOnForeground() {
        // The LiveData value can be null before the first lifecycle event, and null counts as
        // background.
        Boolean foreground = mApplicationLifecycleObserver.getForeground().getValue();
        return foreground != null && foreground ;
    }

    public Boolean isAsyncInitializedSucessfully() { return asyncInitializedSuccessfully; }

    public boolean isExited() {
        return mActivityCounterActivityCallback.isExited();
    }


    /**
     * A positive count is stored, while zero or a negative count removes the entry; e.g. count 3
     * stores 3 and count 0 clears it. The broadcast then carries the count as it was passed in.
     */
    public void newBadgeCountBroadcastMessage(@NonNull String churchId, int count) {
        if (count > 0) {
            badgets.put(churchId, count);
        } else {
            badgets.remove(churchId);
        }
        if (getBadgetCount(churchId) >= 0) {
            Intent intent = new Intent(BROADCAST_NEW_BADGET_ACTION);
            intent.putExtra(XTRA_NEW_BADGET_CHURCH_ID, churchId);
            intent.putExtra(XTRA_NEW_BADGET_COUNT, count);
            LocalBroadcastManager.getInstance(LibApplication.this).sendBroadcast(intent);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        com.vallenor.library.util.ImageSizeDecoder.register(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Assigned early so that helpers built below can reach the application through
        // getInstance.
        instance = this;
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(this);
        // Both device identifiers are computed once here and then only read through their getters.
        mCyvaroDeviceId = deviceUuidFactory.getDeviceUuid().toString();
        mCyvaroDeviceIdHash = deviceUuidFactory.getDeviceUuidHashWithHmac256();
        mLoader = new IOUtils(this);
        mConfig = new Config(this);
        // Preferences must be open before asyncInitialization starts, because its thread reads the
        // home church id.
        settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        settingsUtils = new SettingsUtils(this);
        playingPodcastViewModel = new PlayingPodcastViewModel(this);
        unreadAlertsViewModel = new UnreadAlertsViewModel(this);

        // Must be set before the background thread and clearBadgeCount use it.
        gcmServerUtilities = createGCMServerUtilities();
        // push messages: Firebase, from the app's Firebase settings (values/config_firebase.xml)
        FirebaseApp.initializeApp(this);
        NotificationUtils.INSTANCE.initChannels(this);
        alertsNotificationUtils = new AlertsNotificationUtils(this);
        // The order of these adds is the order of the list returned by
        // getFirebaseIncomingMessagesHandler.
        firebaseIncomingMessagesHandler.add(alertsNotificationUtils);

        firebaseIncomingMessagesHandler.add(ChatsNotificationUtils.INSTANCE);
        firebaseIncomingMessagesHandler.add(PendingRequestUtils.INSTANCE);
        prayerWallUtils = new PrayerWallUtils(this);
        multiCampusUtils = new MulticampusUtils(this);

        downloadManager = new DownloadManager(this);

        THubManager.INSTANCE.onCreate();


        churchAreaBuilder = createChurchAreaBuilder();
        // Started after every field its thread reads has been assigned; the lifecycle observer and
        // the fields set after it are not used by that thread.
        asyncInitialization();

        mApplicationLifecycleObserver = new ApplicationLifecycleObserver(this);
        // Tracks foreground and background state for the whole process; isAppOnForeground and the
        // observer below read it.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(mApplicationLifecycleObserver);

        mActivityCounterActivityCallback = new ActivityCounterActivityCallback(LibApplication.this);
        // Tracks the current activity and the exited flag used by getCurrentActivity, isExited and
        // setExited.
        this.registerActivityLifecycleCallbacks(mActivityCounterActivityCallback);

        mAudioPlayerActivityCallback = new AudioPlayerActivityCallback(LibApplication.this);
        this.registerActivityLifecycleCallbacks(mAudioPlayerActivityCallback);


        stats = new Stats();

        // Each time the process returns to the foreground, the church view model refreshes the
        // church.
        mApplicationLifecycleObserver.getForeground().observeForever(foreground -> {
            if (foreground) {
                ChurchRepository.getChurchViewModel().refreshChurch();
            }
        }
        );

        // Backs getViewModelStore, so view models scoped to the application live as long as the
        // process.
        appViewModelStore = new ViewModelStore();
    }



    /**
     * Saves the given church as home only when it differs from the stored home; a null church is
     * ignored.
     */
    public void setCurrentChurch(@Nullable Church church) {
        String home = getHomeChurchId();

        if (church != null && !church.getId().equals(home)) {
            saveHomeChurch(church);
        }
    }

    public void setExited() {
        mActivityCounterActivityCallback.setExited();
    }

    public void setFavorite(@NonNull List<FavChurch> favs) {
    }

    /**
     * Opens the offline screen and finishes the calling activity so that Back does not return to
     * it.
     */
    public void showChurchOfflineDialog(LibAbstractActivity context){
        Intent intent = new Intent(LibApplication.this, OfflineChurchActivity.class);
        context.startActivity(intent);
        context.finish();
    }

    /**
     * Replays the resume callback so the audio player callback syncs with the given activity
     * without waiting for a lifecycle event.
     */
    public void syncAudioPlayer(@NotNull LibAbstractActivity activity){
        mAudioPlayerActivityCallback.onActivityResumed(activity);
    }
}
