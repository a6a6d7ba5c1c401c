package com.vallenor.library.features

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.vallenor.library.BuildConfig
import com.vallenor.library.ChurchActivity
import com.vallenor.library.CustomTabs
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.AbstractArea
import com.vallenor.library.area.BlogsArea
import com.vallenor.library.area.LinkArea
import com.vallenor.library.features.common.AbstractFragment
import com.vallenor.library.model.Church
import com.vallenor.library.model.ClickTarget
import com.vallenor.library.util.ShareHelper
import com.vallenor.library.util.StringUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.net.URISyntaxException

/*
 * Use the full URL as the parameter in the static factory method.
 */
open class WebBrowserFragment<A : AbstractArea> : AbstractFragment<A, LibAbstractActivity<LibApplication>>() {
    /**
     * Kept across view re-creation. onCreateView builds and configures it only while it is null,
     * otherwise re-adds the same instance to the new placeholder, so the loaded page and history
     * survive.
     */
    protected var _mWebView: WebView? = null
    private var waitSpinner: ProgressBar? = null
    private var placeHolder: ViewGroup? = null
    /**
     * Starts as the ARG_TITLE argument in onCreateView and is returned by getTitle, which onResume
     * copies to the owner's title when not blank.
     */
    private var pageTitle: String? = null
    /**
     * Set at every page start; shouldOverrideUrlLoading measures against it to tell automatic
     * redirects from user navigation.
     */
    private var pageLoadedTimestamp: Long = 0

    /**
     * Incremented for each navigation requested within AUTOMATIC_REDIRECT_THRESHOLD_MILIS of the
     * last page start and reset to zero otherwise. onBackPressed then moves backCount + 1 entries,
     * so a value of 2 gives goBackOrForward(-3).
     */
    @Suppress("LocalVariableName")
    private var backCount = 0 // how many steps we need to take back in the history

    // download attachment to download manager
    private var downloadManager: DownloadManager? = null
    /**
     * Holds the ids returned by enqueue in the download listener. The receiver acts on an id only
     * if it is here and removes it first, so a repeated broadcast for the same id is ignored. The
     * set is emptied in onDestroyView.
     */
    private val ongoingDownloads: MutableSet<Long> = HashSet()

    /**
     * When true, the URL loads from notifyChurch once a church and the WebView exist. When false,
     * it loads from setArea as soon as a non-null area arrives.
     */
    @Suppress("ConstantConditionIf")
    open val loadFromChurch: Boolean = true

    /**
     * Reads the single DownloadManager row for this id and opens the file only when the status is
     * successful and a local URI is recorded. An unknown id or a failed or pending download does
     * nothing.
     */
    @SuppressLint("Range")
    private fun openDownloadedAttachment(context: Context, downloadId: Long) {
        val downloadQuery = DownloadManager.Query()
        downloadQuery.setFilterById(downloadId)
        val cursor = downloadManager!!.query(downloadQuery)
        if (cursor.moveToFirst()) {
            val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
            val downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType)
            }
        }
        // Closed whether or not a row was found.
        cursor.close()
    }

    /**
     * Opens a downloaded file in another app with ACTION_VIEW and a read grant. A null URI does
     * nothing, and a missing viewer app produces a toast instead of a crash.
     */
    private fun openDownloadedAttachment(context: Context, attachmentUri: Uri?, attachmentMimeType: String) {
        var attachmentUri = attachmentUri
        if (attachmentUri != null) {
            // FileUri - Not good, hence we convert it into Content Uri
            if (ContentResolver.SCHEME_FILE == attachmentUri.scheme) {
                val file = File(attachmentUri.path)
                attachmentUri = FileProvider.getUriForFile(context, context.packageName + ".fileProvider", file)
            }
            val openAttachmentIntent = Intent(Intent.ACTION_VIEW)
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType)
            openAttachmentIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            try {
                context.startActivity(openAttachmentIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, context.getString(R.string.webbrowser_unable_to_open_file), Toast.LENGTH_LONG).show()
            }
        }
    }

    // Activity event management
    private val onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("Range")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                // we need to process this only for "our" download
                val currentDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                // The completion broadcast is not limited to this fragment's downloads, so only
                // ids recorded by the download listener are opened.
                if (ongoingDownloads.contains(currentDownloadId)) {
                    ongoingDownloads.remove(currentDownloadId)

                    // open donwloaded file
                    openDownloadedAttachment(context, currentDownloadId)
                }
            }
        }
    }

    override fun getTitle(): String? = pageTitle

    /**
     * Loads right away only in area-driven mode. This needs the spinner and WebView from
     * onCreateView, since loadUrl dereferences both with !!.
     */
    override fun setArea(newArea: A?) {
        super.setArea(newArea)
        if (newArea != null && !loadFromChurch) {
            loadUrl()
        }
    }

    @get:LayoutRes
    protected open val layoutId: Int
        get() = R.layout.fragment_webbrowser

    val titleArg: String?
        get() {
            return arguments?.getString(ARG_TITLE)
        }

    /**
     * An arguments bundle takes priority even when it lacks ARG_URL, which yields null. The
     * activity intent extra is read only when the fragment has no arguments at all, and
     * requireActivity throws if the fragment is detached.
     */
    protected open val url: String?
        get() {
            val args = arguments
            return if (args != null) args.getString(ARG_URL) else requireActivity().intent.getStringExtra(ARG_URL)
        }

    /**
     * A null or blank URL does nothing. Otherwise the spinner is shown here and later hidden by
     * onPageFinished or onReceivedError.
     */
    private fun loadUrl() {
        if (!url.isNullOrBlank()) {
            waitSpinner!!.visibility = View.VISIBLE
            mWebView.loadUrl(url!!)
        }
    }

    /**
     * A church delivered before onCreateView has created the WebView starts no load.
     */
    override fun notifyChurch(newChurch: Church?) {
        super.notifyChurch(newChurch)
        if (_mWebView != null && newChurch != null) {
            if (loadFromChurch) {
                loadUrl()
            }
        }
    }

    /**
     * Shares the title and gotoUrl of the blog entry named in the arguments, separated by a blank
     * line, through ShareHelper. It silently does nothing when the area, entry id or entry is
     * missing. The cast relies on the share item being inflated only for BlogsArea.
     */
    private fun onSendBlogPostDetails() {
        if (getArea() != null) {
            val entryId = requireArguments().getString("com.vallenor.XTRA_ENTRY_ID")
            if (entryId != null) {
                val entry = (getArea() as BlogsArea).getEntryById(entryId)
                if (entry != null) {
                    val shareText = """
                        ${entry.title}
                        
                        ${entry.gotoUrl}
                        """.trimIndent()

                    // let user pick an app to submit to
                    ShareHelper(owner, "", shareText).share()
                }
            }
        }
    }

    private inner class BlinkImgeLinkWebViewInterface {
        @JavascriptInterface
        fun openBlankLink(url: String) {
            // A URL that maps to an app area selects that area in the ChurchActivity. Any other
            // URL opens externally, and a mapped URL with a non-ChurchActivity owner is dropped.
            val areaId = ClickTarget.Companion.getAreaIdFromAppUrl(url)
            if (areaId == null) {
                openExternalBrowser(url)
            } else {
                val owner = owner
                if (owner is ChurchActivity) {
                    owner.runOnUiThread { this@WebBrowserFragment.owner?.let { owner.selectArea(owner.church?.getAreaById(areaId), null) } }
                }
            }
        }
    }

    /**
     * Requires an attached owner and a non-null URL; both are dereferenced with !!.
     */
    private fun openExternalBrowser(url: String?) {
        val customTabs = CustomTabs()
        customTabs.openUrl(owner!!, url!!)
    }

    /**
     * The name registered here must match the object the script injected by onPageFinished calls.
     * Overrides need to call super to keep _blank handling.
     */
    open fun addJavaScriptInterfaces() {

        // script for triggering msg about opening url in external app to work
        mWebView.addJavascriptInterface(BlinkImgeLinkWebViewInterface(), "__cyvaroBlankLinksInterface")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The receiver registered here is unregistered in onDestroyView, so registration and
        // removal stay paired per view lifecycle.
        downloadManager = owner!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // ContextCompat.registerReceiver needs core 1.9; the flag exists from API 33
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from the system and this
            // app.
            owner!!.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED)
        } else {
            owner!!.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
        val rootView = inflater.inflate(layoutId, container, false)
        pageTitle = titleArg

        // set up wait spinner
        waitSpinner = rootView.findViewById(R.id.waitSpinnerProgressBar)
        // The spinner is themed only when a church is known.
        if (getChurch() != null) {
            getThemeHelper().setProgressBarTheme(waitSpinner)
        }
        placeHolder = rootView.findViewById(R.id.webViewPlaceholder)
        if (_mWebView == null) {
            // init webview
            _mWebView = WebView(owner!!)
            // Remote inspection of page content is enabled only in debug builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
            mWebView.setFocusable(true)
            mWebView.setFocusableInTouchMode(true)
            mWebView.requestFocusFromTouch()
            mWebView.requestFocus(View.FOCUS_DOWN)
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
            val settings = mWebView.settings
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            // HTTPS pages are not allowed to load HTTP subresources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.setGeolocationEnabled(true)
            settings.setGeolocationDatabasePath(mApplication!!.filesDir.path + "databases/")
            settings.domStorageEnabled = true
            settings.saveFormData = true
            // With multiple windows enabled, window.open and _blank navigations reach
            // onCreateWindow instead of replacing the current page.
            settings.setSupportMultipleWindows(true)
            addJavaScriptInterfaces()
            mWebView.setWebViewClient(object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // The timestamp is refreshed before the hook runs, so redirect timing counts
                    // from this page start.
                    pageLoadedTimestamp = System.currentTimeMillis()
                    waitSpinner!!.visibility = View.VISIBLE
                    this@WebBrowserFragment.onPageStarted(view, url)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (view != null) {
                        waitSpinner!!.visibility = View.GONE
                        // The subclass hook, which in the base class injects the _blank script,
                        // runs before focus is reset on the view.
                        this@WebBrowserFragment.onPageFinished(view, url)
                        view.clearFocus()
                        view.requestFocus()
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    waitSpinner!!.visibility = View.GONE
                    // ERROR_UNKNOWN only hides the spinner; any other error also shows a toast
                    // containing the description.
                    if (errorCode != WebViewClient.ERROR_UNKNOWN) {
                        val owner = owner
                        if (owner != null) {
                            owner.errorToast(getString(R.string.webbrowser_undetermined_error, description))
                        }
                    }
                }

                // Routes the String overload to the open method below so subclasses can change
                // navigation.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return this@WebBrowserFragment.shouldOverrideUrlLoading(view, url)
                }
            })
            mWebView.setWebChromeClient(object : WebChromeClient() {
                /** Handles _blank links that the pages may open */
                override fun onCreateWindow(view: WebView?, isDialog: Boolean,
                                            isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    if (view != null) {
                        // requestFocusNodeHref fills this message's data with the focused anchor
                        // under the "url" key. When that is empty, the hit-test extra for the last
                        // touched element is used.
                        val href = view.handler.obtainMessage() // This is the message that will receive the URL
                        view.requestFocusNodeHref(href)
                        var url = href.data.getString("url")
                        if (url == null) {
                            // fall back to the hit test result
                            val hitResult = view.hitTestResult
                            url = hitResult.extra
                        }
                        if (url != null) {
                            openExternalBrowser(url)
                            return true
                        } else {
                            Toast.makeText(context, "There was an error trying to open the link. Try again, please.", Toast.LENGTH_LONG).show()
                        }
                    }
                    // Returning false creates no new window.
                    return false
                }

                /** The user answers each page that asks for the location; the answer is not kept. */
                override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setMessage(getString(R.string.webbrowser_geolocation_prompt, origin))
                        .setPositiveButton(R.string.webbrowser_geolocation_allow) { _, _ -> callback?.invoke(origin, true, false) }
                        .setNegativeButton(R.string.webbrowser_geolocation_deny) { _, _ -> callback?.invoke(origin, false, false) }
                        .show()
                }

                override fun onProgressChanged(view: WebView?, progress: Int) {
                    super.onProgressChanged(view, progress)
                    val owner = owner
                    if (owner == null) {
                        return
                    }
                    // Only turns the toolbar's indeterminate progress off, at 100 percent; nothing
                    // here turns it on.
                    if (progress == 100) {
                        owner.setToolbarProgressBarIndeterminateVisibility(false)
                    }
                }
            })
            mWebView.setDownloadListener(mDownloadListener)
        } else {
            // A reused WebView starts no load here, so the spinner is hidden.
            waitSpinner!!.visibility = View.GONE
        }
        // Width MATCH_PARENT and height WRAP_CONTENT, built as the params class of whichever
        // container type the placeholder is.
        val params: ViewGroup.MarginLayoutParams? = if (placeHolder is FrameLayout) FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) else if (placeHolder is RelativeLayout) RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) else null
        if (params != null) {
            // addView throws if the WebView still has a parent, which is why onDestroyView removes
            // it from the old placeholder.
            placeHolder!!.addView(mWebView, params)
        } else {
            var addWebView = {
                placeHolder!!.addView(mWebView)
                Unit
            }
        }
        return rootView
    }

    /**
     * Throws if read before onCreateView has created the WebView.
     */
    protected val mWebView: WebView
        get() = _mWebView!!

    open fun onPageStarted(view: WebView?, url: String?) {}

    /**
     * Gives every anchor whose target is _blank an onclick that cancels the default action and
     * passes href to the JavaScript interface. It runs after each load, so anchors added later by
     * page scripts are not covered. Overrides need to call super to keep it.
     */
    open fun onPageFinished(view: WebView?, url: String?) {
        mWebView.loadUrl("javascript:(function() {" +
                "var links = document.getElementsByTagName('a');" +
                "for(i in links) {" +
                "if (links[i].target == '_blank') {" +
                "links[i].onclick=function(event) { " +
                "event.preventDefault(); " +
                "__cyvaroBlankLinksInterface.openBlankLink(this.href); " +
                "}" +
                "}" +
                "}" +
                "})" +
                "()")
    }

    /**
     *
     * @param url the link to load into the WebView instance
     * @return false if the WebView should load the link itself; true if the link was handled here
     */
    open fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (owner != null && !StringUtils.isBlank(url) && view != null && url != null) {
            var targetUrl: String? = url
            // If the URL uses the intent scheme, parse it and start a matching activity,
            // otherwise use its browser fallback url
            if (url.startsWith("intent://")) {
                try {
                    val context = view.context
                    // A malformed intent URI throws URISyntaxException, which is caught so the
                    // original URL continues down the normal path.
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    if (intent != null) {
                        // Adding BROWSABLE and clearing the component and selector limits the
                        // launch to activities that accept browsable links, not an explicit
                        // component named by the page.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        view.stopLoading()
                        val packageManager = context.packageManager
                        val info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        if (info != null) {
                            context.startActivity(intent)
                            return true
                        } else {
                            // Without a handling app, the page's browser_fallback_url extra is
                            // used. It may be absent, which cancels navigation below.
                            targetUrl = intent.getStringExtra("browser_fallback_url")
                        }
                    }
                } catch (e: URISyntaxException) {
                    //not an intent uri
                }
            }
            // A blank target, for example an intent URL with no app and no fallback, cancels the
            // navigation.
            if (StringUtils.isBlank(targetUrl)) {
                return true
            }

            val fixedUrl = LinkArea.Companion.fixURls(targetUrl)
            if (LinkArea.Companion.checkUseExternalBrowser(fixedUrl, getArea(), getChurch())) {
                openExternalBrowser(fixedUrl)
                return true
            }
            // With the page started at 10000 ms, a request at 10400 ms (400 < 1000) counts as a
            // redirect and increments backCount. A request at 12500 ms resets it to 0.
            if (System.currentTimeMillis() - pageLoadedTimestamp < AUTOMATIC_REDIRECT_THRESHOLD_MILIS) {
                backCount++
            } else {
                backCount = 0
            }
            waitSpinner!!.visibility = View.VISIBLE
            // A rewritten URL is loaded explicitly and the original navigation cancelled. An
            // unchanged one returns false so the WebView loads it.
            if (fixedUrl != url) {
                mWebView.loadUrl(fixedUrl!!)
                return true
            }
            return false
        }
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView state goes into the fragment's bundle and is restored in
        // onViewStateRestored. Both require the WebView to exist.
        mWebView.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState)
        }
    }

    /**
     * Nothing is queued until the write-storage permission check runs its callback. The page's
     * cookies for this URL and the WebView user agent are forwarded so the download server sees
     * the same session.
     */
    private val mDownloadListener = DownloadListener { url: String, userAgent: String, contentDisposition: String?, mimetype: String, contentLength: Long ->
        owner!!.getPermissionsUtils().checkWriteStoragePermission {
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            //------------------------COOKIE!!------------------------
            val cookies = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("cookie", cookies)
            //------------------------COOKIE!!------------------------
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription(getString(R.string.webbrowser_downloading_file))
            // The name guessed from the URL, Content-Disposition and MIME type serves as both the
            // notification title and the file name in the public Downloads directory.
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // save attachment to default download directory in external device
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype))

            // enqueue this request
            // save id so that we refer to this later in case we want to track this download exclusively
            val currentDownloadId = downloadManager!!.enqueue(request)
            // Recorded so the completion receiver recognises this download.
            ongoingDownloads.add(currentDownloadId)
            Toast.makeText(owner!!.applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
        }
    }

    /*
    Blog Detail Share
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only blog areas get the share menu. setArguments repeats this check when the area
        // changes after attach.
        if (getArea() is BlogsArea) {
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (getArea() is BlogsArea) {
            inflater.inflate(R.menu.menu_blog_detail, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_share_blog) {
            onSendBlogPostDetails()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
    /*
        End Blog Detail Share
     */
    /**
     * Returns true is the web view can go back to an earlier page
     */
    override fun onBackPressed(): Boolean {
        if (_mWebView != null && _mWebView!!.canGoBack()) {
            if (backCount == 0) {
                return if (mWebView.canGoBackOrForward(-1)) {
                    mWebView.goBack()
                    true
                } else {
                    false
                }
            } else if (mWebView.canGoBackOrForward(-backCount - 1)) {

                // Sometimes, there are pages that redirect automatically
                // This means that if this code is to run, there a page that has
                // been replaced by an automatic redirect from another page in the history
                // the counter helps determine how many steps to go back in the history
                // to get to the earliest page (closest to the page load call) that is associated
                // with the page that the user wants
                mWebView.goBackOrForward(-backCount - 1)
                return true
            }
        }
        return super.onBackPressed()
    }

    /**
     * Detaches the WebView so the reused instance can join the next view's placeholder, and stops
     * loading; failures are only logged. Unregistering the receiver and clearing the ids means
     * downloads finishing later are not opened.
     */
    override fun onDestroyView() {
        if (_mWebView != null) {
            try {
                placeHolder!!.removeAllViews()
                mWebView.stopLoading()
                val owner = owner
                if (owner != null) {
                    owner.setToolbarProgressBarIndeterminateVisibility(false)
                }
            } catch (e: Exception) {
                Log.w(TAG, e)
            }
        }
        owner!!.unregisterReceiver(onComplete)
        ongoingDownloads.clear()
        super.onDestroyView()
    }

    /**
     * When arguments change while attached, the area is restored from them and the options menu is
     * refreshed for blog areas.
     */
    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        if (owner != null) {
            restoreArea()
            if (getArea() is BlogsArea) {
                setHasOptionsMenu(true)
                owner!!.invalidateOptionsMenu()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // update the main title to this page title
        if (StringUtils.isNotBlank(getTitle())) {
            owner!!.title = getTitle()
        }
        // WebView.onResume is called through reflection. Any failure, including the throw from
        // mWebView when no WebView exists yet, is swallowed.
        try {
            val cls = Class.forName("android.webkit.WebView")
            val method = cls.getMethod("onResume")
            method.invoke(mWebView)
        } catch (ignore: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()

        // call WebView#onPause through reflection, ignoring any failure
        try {
            // Mirrors onResume, with failures likewise ignored.
            val cls = Class.forName("android.webkit.WebView")
            val method = cls.getMethod("onPause")
            method.invoke(mWebView)
        } catch (ignore: Exception) {
        }
    }

    companion object {
        private val TAG = WebBrowserFragment::class.java.simpleName

        const val ARG_URL = "com.vallenor.library.fragment.WebBrowserFragment.ARG_URL"
        const val ARG_TITLE = "com.vallenor.library.fragment.WebBrowserFragment.ARG_TITLE"
        const val SET_PAGE_TITLE = "com.vallenor.library.fragment.WebBrowserFragment.SET_PAGE_TITLE"

        /**
         * Navigations requested within this many milliseconds of a page start count as automatic
         * redirects.
         */
        private const val AUTOMATIC_REDIRECT_THRESHOLD_MILIS = 1000L

        @Suppress("unused")
        private const val DEBUG = false

        /**
         * @return A new instance of WebBrowserFragment for the given url and area id.
         */
        fun newInstance(url: String?, area: String?): WebBrowserFragment<*> {
            // Stores the URL under ARG_URL so the url getter reads the arguments, and stores the
            // area id under the area extra key. The fragment is created with the base AbstractArea
            // type.
            val fragment: WebBrowserFragment<*> = WebBrowserFragment<AbstractArea>()
            val args = Bundle()
            args.putString("com.vallenor.XTRA_AREA_ID", area)
            args.putString(ARG_URL, url)
            fragment.arguments = args
            return fragment
        }
    }
}
