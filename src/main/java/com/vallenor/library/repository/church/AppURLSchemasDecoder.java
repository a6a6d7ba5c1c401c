package com.vallenor.library.repository.church;

import android.util.Log;

import com.vallenor.library.externalapps.ExternalApp;
import com.vallenor.library.model.Church;
import com.vallenor.library.repository.IOUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;

/**
 * Decodes the church's app URL schemes: the partner apps its links may open (besides the built-in
 * Elvanto, Spotify and YouVersion), added with Church.addExternalApp, and the default texts of
 * the "app not installed" dialog. Read with VALID_CACHED_THEN_NETWORK_CONTENT (the list changes
 * rarely).
 *
 * Format (JSON, feedInfos.appUrlSchemes.url of the church document):
 * <pre>
 * {"defaultCloseBtnTitle": "Not now",                 // optional defaults for every app
 *  "defaultDownloadBtnTitle": "Get it",
 *  "defaultFailureInstructionsMessage": "Install %%appname%% from %%storename%% to open this link.",
 *  "apps": [                                          // each one read by ExternalApp.parseJSON
 *    {"id": "planningcenter", "appName": "Church Center", "appScheme": "churchcenter://",
 *     "androidAppPackage": "com.ministrycentered.churchcenter",
 *     "acceptedURLs": ["https://churchcenter.com/"],
 *     "closeBtnTitle": "…", "downloadBtnTitle": "…", "failureInstructionsMessage": "…"}  // optional
 *  ]}
 * </pre>
 * The defaults are set before the apps are parsed, since parseJSON falls back on them.
 */
public class AppURLSchemasDecoder implements Runnable {
    private static final String TAG = AppURLSchemasDecoder.class.getSimpleName();

    private final IOUtils loader;
    private final Church church;
    private final String url;

    public AppURLSchemasDecoder(IOUtils loader, ExecutorService executor, Church church, String url) {
        this.loader = loader;
        this.church = church;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            JSONObject json = new JSONObject(loader.getJSONContent(url, IOUtils.SOURCE.VALID_CACHED_THEN_NETWORK_CONTENT));
            church.setDefaultCloseBtnTitle(json.optString("defaultCloseBtnTitle", null));
            church.setDefaultDownloadBtnTitle(json.optString("defaultDownloadBtnTitle", null));
            church.setDefaultFailureInstructionsMessage(json.optString("defaultFailureInstructionsMessage", null));

            JSONArray apps = json.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                ExternalApp app = ExternalApp.parseJSON(church, apps.getJSONObject(i));
                if (app != null) {
                    church.addExternalApp(app);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "run() could not load the app URL schemes " + url, e);
        }
    }
}
