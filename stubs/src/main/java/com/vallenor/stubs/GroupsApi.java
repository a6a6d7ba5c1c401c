/*
 * GroupsApi: the Apps people groups API of the stub server (the calls of
 * com.vallenor.library.features.peoplegroups.AppsGroupService, Retrofit base {base}apps/), kept in
 * memory per server:
 *
 *   GET    /apps/organizations/{org}/groups                                   {"data": [group, ...]}
 *   GET    /apps/organizations/{org}/groups/{group}                           {"data": group}
 *   PUT    /apps/organizations/{org}/groups/{group}      {"data": {name, description, avatarImage, meeting}}
 *                                                                             {"data": group} (leaders only)
 *   POST   /apps/organizations/{org}/groups/{group}/join                      {"result": "success"}
 *   POST   /apps/organizations/{org}/groups/{group}/leave                     {"result": "success"}
 *   DELETE /apps/organizations/{org}/groups/{group}/members/{person}          {"result": "success"} (leaders only)
 *   PUT    /apps/organizations/{org}/groups/{group}/members/{person}  {"data": {"leader": bool}}
 *                                                                             {"result": "success"} (leaders only)
 *   GET    /apps/organizations/{org}/groups/{group}/events                    {"data": [event, ...]} (members only)
 *   GET    /apps/organizations/{org}/group-requests                           {"data": [request, ...]} of the groups led
 *   GET    /apps/organizations/{org}/group-requests/mine                      {"data": [request, ...]} of the caller
 *   POST   /apps/organizations/{org}/groups/{group}/requests/{request}/accept {"message": ...} (leaders only)
 *   POST   /apps/organizations/{org}/groups/{group}/requests/{request}/decline {"message": ...} (leaders only)
 *
 * A join adds the caller to an open public group, or files a pending request for a private one;
 * accepting a request adds its person as a member. Joins and leaves are kept as group events.
 * Refusals answer 4xx {"error", "message"}. The groups API reads no headers, so the caller is always the
 * member ChatsApi.ME_PEOPLE_ID. Organization 501 (the church 9001's) starts with four groups: "1"
 * (the caller leads it; one pending request), "2" (public), "3" (private) and "4" (not shown in
 * the app).
 */
package com.vallenor.stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GroupsApi {

    private static final String ME = ChatsApi.ME_PEOPLE_ID;
    private static final String BASE = "/apps/organizations/{org}";

    private static final class Person {
        final String id;
        final String firstName;
        final String lastName;
        final int avatarColor;

        Person(String id, String firstName, String lastName, int avatarColor) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.avatarColor = avatarColor;
        }
    }

    private static final class Group {
        final String id;
        String name;
        String description;
        String avatarImage;
        /** The raw JSON object of the meeting, or null. */
        String meetingJson;
        final boolean isPrivate;
        final boolean open;
        final boolean showInApp;
        /** People ids in joining order, with whether each leads the group. */
        final Map<String, Boolean> members = new LinkedHashMap<>();
        /** JSON of the joins and leaves, oldest first. */
        final List<String> events = new ArrayList<>();
        /** Pending requests: id to People id. */
        final Map<String, String> requests = new LinkedHashMap<>();

        Group(String id, String name, String description, String meetingJson, boolean isPrivate, boolean open, boolean showInApp) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.meetingJson = meetingJson;
            this.isPrivate = isPrivate;
            this.open = open;
            this.showInApp = showInApp;
        }
    }

    private final Map<String, Person> people = new HashMap<>();
    /** Groups by organization, then by id. */
    private final Map<String, Map<String, Group>> groups = new HashMap<>();
    private int nextId = 1;

    private GroupsApi() {
        for (Person p : new Person[]{
                new Person(ME, "Sam", "Rivers", 0xFF3F51B5),
                new Person("p-2", "Alex", "Moreno", 0xFF009688),
                new Person("p-3", "Jordan", "Lee", 0xFFFF9800),
                new Person("p-4", "Dana", "Whitfield", 0xFF9C27B0),
                new Person("p-5", "Chris", "Okafor", 0xFF795548)}) {
            people.put(p.id, p);
        }
        Group youth = add(new Group(ChatsApi.SEED_GROUP_ID, "Youth group", "Games, talks and food for teenagers.",
                "{\"day\":\"Friday\",\"time\":\"19:00\",\"frequency\":\"Weekly\"}", false, true, true));
        youth.members.put(ME, true);
        youth.members.put("p-2", false);
        youth.events.add(eventJson("2", "join", "p-2", Instant.parse("2024-04-20T10:00:00Z")));
        youth.requests.put("r-1", "p-4");
        Group study = add(new Group("2", "Bible study", "We read a book of the Bible together.",
                "{\"day\":\"Wednesday\",\"time\":\"20:00\",\"frequency\":\"Weekly\"}", false, true, true));
        study.members.put("p-2", true);
        study.members.put("p-3", false);
        Group prayer = add(new Group("3", "Prayer team", "We pray for the requests of the church.", null, true, true, true));
        prayer.members.put("p-3", true);
        prayer.members.put("p-5", false);
        Group staff = add(new Group("4", "Staff", "The church's staff.", null, true, false, false));
        staff.members.put("p-5", true);
    }

    private Group add(Group g) {
        groups.computeIfAbsent(ChatsApi.SEED_ORG, k -> new LinkedHashMap<>()).put(g.id, g);
        return g;
    }

    static void register(StubServer s) {
        GroupsApi api = new GroupsApi();
        s.route("GET", BASE + "/groups", api::listGroups);
        s.route("GET", BASE + "/groups/{group}", api::getGroup);
        s.route("PUT", BASE + "/groups/{group}", api::updateGroup);
        s.route("POST", BASE + "/groups/{group}/join", api::join);
        s.route("POST", BASE + "/groups/{group}/leave", api::leave);
        s.route("DELETE", BASE + "/groups/{group}/members/{person}", api::removeMember);
        s.route("PUT", BASE + "/groups/{group}/members/{person}", api::setLeader);
        s.route("GET", BASE + "/groups/{group}/events", api::events);
        s.route("GET", BASE + "/group-requests", req -> api.requests(req, false));
        s.route("GET", BASE + "/group-requests/mine", req -> api.requests(req, true));
        s.route("POST", BASE + "/groups/{group}/requests/{request}/accept", req -> api.answerRequest(req, true));
        s.route("POST", BASE + "/groups/{group}/requests/{request}/decline", req -> api.answerRequest(req, false));
    }

    // ------------------------------------------------------------------------------------------
    // Routes

    private synchronized StubServer.Response listGroups(StubServer.Request req) {
        List<String> data = new ArrayList<>();
        for (Group g : groups.getOrDefault(req.params.get("org"), Map.of()).values()) {
            data.add(groupJson(g));
        }
        return data("[" + String.join(",", data) + "]");
    }

    private synchronized StubServer.Response getGroup(StubServer.Request req) {
        Group g = group(req);
        return g == null ? notFound() : data(groupJson(g));
    }

    private synchronized StubServer.Response updateGroup(StubServer.Request req) {
        Group g = group(req);
        if (g == null) {
            return notFound();
        }
        if (!isLeader(g, ME)) {
            return notLeader();
        }
        String name = StubServer.stringField(req.body, "name");
        if (name != null) {
            if (name.isBlank()) {
                return error(400, "Invalid group", "A group needs a name.");
            }
            g.name = name;
        }
        String description = StubServer.stringField(req.body, "description");
        if (description != null) {
            g.description = description;
        }
        String avatar = StubServer.stringField(req.body, "avatarImage");
        if (avatar != null) {
            g.avatarImage = avatar;
        }
        Matcher meeting = Pattern.compile("\"meeting\"\\s*:\\s*(\\{[^}]*\\})").matcher(req.body);
        if (meeting.find()) {
            g.meetingJson = meeting.group(1);
        }
        return data(groupJson(g));
    }

    private synchronized StubServer.Response join(StubServer.Request req) {
        Group g = group(req);
        if (g == null) {
            return notFound();
        }
        if (g.members.containsKey(ME)) {
            return error(400, "Already a member", "You are already a member of this group.");
        }
        if (!g.open) {
            return error(400, "Group closed", "This group does not take new members.");
        }
        if (g.isPrivate) {
            if (!g.requests.containsValue(ME)) {
                g.requests.put("r-" + (100 + nextId++), ME);
            }
        } else {
            addMember(g, ME);
        }
        return success();
    }

    private synchronized StubServer.Response leave(StubServer.Request req) {
        Group g = group(req);
        if (g == null) {
            return notFound();
        }
        if (g.members.remove(ME) == null) {
            return error(400, "Not a member", "You are not a member of this group.");
        }
        g.events.add(eventJson(String.valueOf(100 + nextId++), "leave", ME, Instant.now()));
        return success();
    }

    private synchronized StubServer.Response removeMember(StubServer.Request req) {
        Group g = group(req);
        if (g == null) {
            return notFound();
        }
        if (!isLeader(g, ME)) {
            return notLeader();
        }
        String person = req.params.get("person");
        if (g.members.remove(person) == null) {
            return error(404, "Not found", "This person is not a member of the group.");
        }
        g.events.add(eventJson(String.valueOf(100 + nextId++), "leave", person, Instant.now()));
        return success();
    }

    private synchronized StubServer.Response setLeader(StubServer.Request req) {
        Group g = group(req);
        if (g == null) {
            return notFound();
        }
        if (!isLeader(g, ME)) {
            return notLeader();
        }
        String person = req.params.get("person");
        Matcher leader = Pattern.compile("\"leader\"\\s*:\\s*(true|false)").matcher(req.body);
        if (!g.members.containsKey(person)) {
            return error(404, "Not found", "This person is not a member of the group.");
        }
        if (!leader.find()) {
            return error(400, "Invalid request", "The body needs data.leader.");
        }
        g.members.put(person, Boolean.parseBoolean(leader.group(1)));
        return success();
    }

    private synchronized StubServer.Response events(StubServer.Request req) {
        Group g = group(req);
        if (g == null) {
            return notFound();
        }
        if (!g.members.containsKey(ME)) {
            return error(403, "Forbidden", "Only members see the group's events.");
        }
        return data("[" + String.join(",", g.events) + "]");
    }

    /** The pending requests of the groups the caller leads, or the caller's own ones. */
    private synchronized StubServer.Response requests(StubServer.Request req, boolean mine) {
        List<String> data = new ArrayList<>();
        for (Group g : groups.getOrDefault(req.params.get("org"), Map.of()).values()) {
            if (!mine && !isLeader(g, ME)) {
                continue;
            }
            for (Map.Entry<String, String> r : g.requests.entrySet()) {
                if (!mine || ME.equals(r.getValue())) {
                    Person p = person(r.getValue());
                    data.add("{\"id\":" + quote(r.getKey()) + ",\"groupId\":" + quote(g.id) + ",\"peopleUserId\":" + quote(p.id)
                            + ",\"firstName\":" + quote(p.firstName) + ",\"lastName\":" + quote(p.lastName) + "}");
                }
            }
        }
        return data("[" + String.join(",", data) + "]");
    }

    private synchronized StubServer.Response answerRequest(StubServer.Request req, boolean accept) {
        Group g = group(req);
        if (g == null) {
            return notFound();
        }
        if (!isLeader(g, ME)) {
            return notLeader();
        }
        String person = g.requests.remove(req.params.get("request"));
        if (person == null) {
            return error(404, "Not found", "No such request.");
        }
        if (accept) {
            addMember(g, person);
        }
        return StubServer.Response.json(200, "{\"message\":" + quote(accept ? "The request has been accepted." : "The request has been declined.") + "}");
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    private void addMember(Group g, String person) {
        g.members.put(person, false);
        g.events.add(eventJson(String.valueOf(100 + nextId++), "join", person, Instant.now()));
    }

    private Group group(StubServer.Request req) {
        return groups.getOrDefault(req.params.get("org"), Map.of()).get(req.params.get("group"));
    }

    private Person person(String id) {
        return people.getOrDefault(id, new Person(id, "Unknown", "Member", 0));
    }

    private static boolean isLeader(Group g, String person) {
        return Boolean.TRUE.equals(g.members.get(person));
    }

    private String groupJson(Group g) {
        List<String> members = new ArrayList<>();
        for (Map.Entry<String, Boolean> m : g.members.entrySet()) {
            Person p = person(m.getKey());
            members.add("{\"id\":" + quote(p.id) + ",\"leader\":" + m.getValue() + ",\"firstName\":" + quote(p.firstName)
                    + ",\"lastName\":" + quote(p.lastName) + ",\"avatarColor\":" + p.avatarColor + "}");
        }
        return "{\"id\":" + quote(g.id) + ",\"name\":" + quote(g.name) + ",\"description\":" + quote(g.description)
                + (g.avatarImage == null ? "" : ",\"avatarImage\":" + quote(g.avatarImage))
                + (g.meetingJson == null ? "" : ",\"meeting\":" + g.meetingJson)
                + ",\"groupChat\":" + ChatsApi.SEED_GROUP_ID.equals(g.id)
                + ",\"groupAccess\":" + quote(g.isPrivate ? "private" : "public") + ",\"status\":" + quote(g.open ? "open" : "closed")
                + ",\"memberCount\":" + g.members.size() + ",\"showInApp\":" + g.showInApp
                + ",\"members\":[" + String.join(",", members) + "]}";
    }

    private String eventJson(String id, String action, String person, Instant at) {
        Person p = person(person);
        return "{\"id\":" + quote(id) + ",\"details\":{\"action\":" + quote(action) + ",\"startDate\":" + quote(at.toString())
                + "},\"actionBy\":{\"peopleUserId\":" + quote(p.id) + ",\"firstName\":" + quote(p.firstName)
                + ",\"lastName\":" + quote(p.lastName) + "}}";
    }

    private static StubServer.Response data(String json) {
        return StubServer.Response.json(200, "{\"data\":" + json + "}");
    }

    private static StubServer.Response success() {
        return StubServer.Response.json(200, "{\"result\":\"success\"}");
    }

    private static StubServer.Response notFound() {
        return error(404, "Not found", "No such group.");
    }

    private static StubServer.Response notLeader() {
        return error(403, "Forbidden", "Only the group's leaders may do this.");
    }

    private static StubServer.Response error(int status, String error, String message) {
        return StubServer.Response.json(status, "{\"error\":" + quote(error) + ",\"message\":" + quote(message) + "}");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
