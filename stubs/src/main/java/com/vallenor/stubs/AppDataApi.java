/*
 * AppDataApi: the signed-in user's app data of the Apps API (AppsUserDataService, base {base}apps/),
 * kept in memory per server. The stub server knows one user, "me":
 *
 *   PUT /apps/users/me/appdata   body {"church_id": "...", "read_alerts": [...], "archived_alerts": [...]}
 *                                replaces the data of that church; answers 204
 *   GET /apps/users/me/appdata   the data of every church, as a JSON array in saving order
 */
package com.vallenor.stubs;

import java.util.LinkedHashMap;
import java.util.Map;

final class AppDataApi {

    /** The last body saved for each church id. */
    private final Map<String, String> appData = new LinkedHashMap<>();

    private AppDataApi() {
    }

    static void register(StubServer s) {
        AppDataApi api = new AppDataApi();
        s.route("PUT", "/apps/users/me/appdata", api::save);
        s.route("GET", "/apps/users/me/appdata", req -> api.list());
    }

    private synchronized StubServer.Response save(StubServer.Request req) {
        String churchId = StubServer.stringField(req.body, "church_id");
        if (churchId == null) {
            return StubServer.Response.json(400, "{\"message\": \"church_id is missing.\"}");
        }
        appData.remove(churchId);
        appData.put(churchId, req.body);
        return StubServer.Response.json(204, "");
    }

    private synchronized StubServer.Response list() {
        return StubServer.Response.json(200, "[" + String.join(",", appData.values()) + "]");
    }
}
