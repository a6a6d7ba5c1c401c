/*
 * Opens a URI in one of three ways: first a native app through DeviceUtil, then a Chrome Custom
 * Tab, and last a plain browsable ACTION_VIEW intent. openUrl parses the string and passes it to
 * openUri. launchCustomTabs binds to Chrome's custom tabs service and does all of the tab setup
 * inside the connection callback, using the shared builder, session and client fields. If the bind
 * call returns false, the browsable intent is started instead. Any ActivityNotFoundException ends
 * in a snackbar on the activity.
 */
package com.vallenor.library

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import com.vallenor.library.util.DeviceUtil
import com.vallenor.library.util.ImageUtils
import com.vallenor.library.util.StringUtils

/**
 * Utility class to deal with Chrome Custom Tabs
 */
class CustomTabs {
    companion object {
        private val TAG = CustomTabs::class.java.simpleName
        private const val DEBUG = false
        private const val CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome"
    }

    /**
     * One builder serves every launch, so a toolbar colour or close icon set by one launch carries
     * into the next unless it is overwritten.
     */
    var builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()

    /**
     * Both fields are assigned only in the connection callback; reading them before the service
     * connects throws UninitializedPropertyAccessException.
     */
    lateinit var session: CustomTabsSession
    lateinit var mClient: CustomTabsClient

    /**
     * Replaced on each launch; the callback unbinds itself through this.
     */
    private var serviceConnection : CustomTabsServiceConnection? = null

    /**
     * Launching happens inside the connection callback, so nothing opens until the service
     * connects; the connection is unbound once it has launched.
     */
    private fun launchCustomTabs(activity: LibAbstractActivity<*>, uri: Uri) {

        //If we can't connect to a service, we can use the old intent method instead
        serviceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {

                //Pre-warming
                mClient = client
                // Asks the browser process to start ahead of the launch; 0 is the flags argument.
                mClient.warmup(0)

                // Created with no navigation callback; a null session leads to the snackbar branch
                // below.
                val newSession = mClient.newSession(null)
                if (newSession != null) {
                    session = newSession

                    builder.setSession(session)
                    // Hints the URL to the browser for preloading, with no extras and no
                    // alternative URLs.
                    session.mayLaunchUrl(uri, null, null)
                    val church = activity.church
                    // With no church loaded, the toolbar colour stays at the builder's default or
                    // at the one set by an earlier launch.
                    church?.let {
                        val params = CustomTabColorSchemeParams.Builder().setToolbarColor(church.navBarColor).build()

                        builder.setDefaultColorSchemeParams(params)
                    }
                    builder.setCloseButtonIcon(ImageUtils.bitmapFromDrawable(activity, R.drawable.ic_bell))

                    try {

                        builder.build().apply {
                            launchUrl(activity, uri)
                        }
                    }
                    catch (activityNotFoundExecption : ActivityNotFoundException) {

                        Log.w(TAG, "launchCustomTabs()", activityNotFoundExecption)

                        activity.showSnackBar("Error launching application", "Seems like there is not any application installed on your device to handle the url '" + StringUtils.ellipsize(uri.toString(), 32) + "'")
                    }

                }

                else {

                    Log.w(TAG, "launchCustomTabs() failed")

                    activity.showSnackBar("Error launching application", "Seems like there is not any application installed on your device to handle the url '" + StringUtils.ellipsize(uri.toString(), 32) + "'")
                }
                // One launch a binding: released here, so a reconnect cannot launch the URL again.
                activity.unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }

        // A true result means only that the bind started, and nothing opens until the callback
        // runs; false covers the case where Chrome cannot be bound at all.
        val customTabsClientBound: Boolean = CustomTabsClient.bindCustomTabsService(activity, CUSTOM_TAB_PACKAGE_NAME, serviceConnection!!)

        if (!customTabsClientBound) {

            // CATEGORY_BROWSABLE limits the choice to activities that accept links opened from a
            // browser.
            val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            try {

                activity.startActivity(intent)
            }

            catch (activityNotFoundExecption : ActivityNotFoundException) {

                Log.w(TAG, "launchCustomTabs()", activityNotFoundExecption)

                activity.showSnackBar("Error launching application",
                        "Seems like there is not any application installed on your device to handle the url '"
                                + StringUtils.ellipsize(uri.toString(), 32) + "'")
            }
        }
    }

    fun openUri(activity: LibAbstractActivity<*>, uri: Uri ) {

        // Custom tabs are tried only when launchNativeApp returns false.
        if (!DeviceUtil.launchNativeApp(activity, uri)) {

            launchCustomTabs(activity, uri)
        }
    }

    fun openUrl(activity: LibAbstractActivity<*>, url: String) {

        // Uri.parse does not validate, so a malformed string still goes through the same path.
        openUri(activity, Uri.parse(url))
    }
}
