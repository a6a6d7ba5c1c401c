package com.vallenor.library.features.prayerwall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.PrayRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The app-wide helper of the prayer wall feature, created with the application. It talks to the
 * prayer wall server ({@code R.string.default_church_prayerwall_url} of the church): "commit to
 * pray" for a request ({@code POST …/{requestId}/pray}, answered {"count": n}) and posting a new
 * request ({@code POST …} with name, title, content and whether the church moderates new posts,
 * answered {"id": "…", "pending": true|false}). In the app settings it keeps, per church, the
 * name the user posts under and the requests the user has committed to pray for.
 */
public class PrayerWallUtils {

    private static final String PREFS_PRAYERWALL_NAME_PREFIX = "PREFS_PRAYERWALL_NAME_";
    private static final String PREFS_PRAYERWALL_COMMITTED_PREFIX = "PREFS_PRAYERWALL_COMMITTED_";

    private final LibApplication mApplication;

    public PrayerWallUtils(@NonNull LibApplication application) {
        mApplication = application;
    }

    /**
     * The name the user last posted under on this church's prayer wall, "" before any.
     */
    @NonNull
    public String getName(@NonNull Church church) {
        return mApplication.getSettings().getString(PREFS_PRAYERWALL_NAME_PREFIX + church.getId(), "");
    }

    public void setName(@NonNull Church church, @Nullable String name) {
        mApplication.getSettings().edit().putString(PREFS_PRAYERWALL_NAME_PREFIX + church.getId(), name != null ? name.trim() : "").apply();
    }

    /**
     * Whether the user has committed to pray for the request of this church.
     */
    public boolean isCommitted(@NonNull Church church, @Nullable String requestId) {
        return requestId != null && mApplication.getSettings().getStringSet(PREFS_PRAYERWALL_COMMITTED_PREFIX + church.getId(), new HashSet<>()).contains(requestId);
    }

    /**
     * Commits the user to pray for the request: the server counts one more prayer and the request
     * is marked committed.
     *
     * @return the request's prayer count after the commit, 0 when the server could not be reached
     */
    @WorkerThread
    public int commitToPray(@NonNull Church church, @NonNull PrayRequest request) {
        try {
            String answer = mApplication.getLoader().postJSON(getUrl(church) + "/" + request.getId() + "/pray", "{}");
            int count = new JSONObject(answer).getInt("count");
            String key = PREFS_PRAYERWALL_COMMITTED_PREFIX + church.getId();
            Set<String> committed = new HashSet<>(mApplication.getSettings().getStringSet(key, new HashSet<>()));
            committed.add(request.getId());
            mApplication.getSettings().edit().putStringSet(key, committed).apply();
            request.setAlreadyCommited(true);
            return count;
        } catch (IOException | JSONException e) {
            return 0;
        }
    }

    /**
     * Posts a new request under the user's name, which is kept for the next request.
     *
     * @return true when the request waits for the church's moderation, false when it is on the
     * wall
     * @throws IOException when the server could not be reached or refused the request
     */
    @WorkerThread
    public boolean postRequest(@NonNull Church church, @NonNull String name, @NonNull String title, @NonNull String content) throws IOException {
        setName(church, name);
        try {
            JSONObject body = new JSONObject()
                    .put("name", name.trim())
                    .put("title", title.trim())
                    .put("content", content.trim())
                    .put("moderated", church.isModerateNewPrayerWallPosts());
            return new JSONObject(mApplication.getLoader().postJSON(getUrl(church), body.toString())).optBoolean("pending");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @NonNull
    private String getUrl(@NonNull Church church) {
        return mApplication.getString(R.string.default_church_prayerwall_url, church.getId());
    }
}
