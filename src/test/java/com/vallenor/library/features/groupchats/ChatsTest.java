/*
 * Robolectric tests of church 9001's group chats against the stub server, with a signed-in member
 * of organization 501. Tests open ChatsActivity directly through open, from a group's screen
 * through openFromGroupScreen, or by the list through roomFromList, then wait with
 * TestServer.idleUntil until the room's view model holds messages. They act through the UI, with
 * typing, long-press action dialogs and picker results, and check outcomes both in the view model
 * and through the stub server's HTTP API via get and post. Push tests feed built messages to
 * FCMessagesListenerService and read the shadow NotificationManager; setUp signs in when needed
 * and tearDown logs out after each test.
 */
package com.vallenor.library.features.groupchats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.PeopleGroupDetailsActivity;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.features.common.SharedBlockedUsersViewModel;
import com.vallenor.library.features.common.chats.ChatNotificationSettingsFragment;
import com.vallenor.library.features.common.chats.ChatsActivity;
import com.vallenor.library.features.common.chats.ChatsNotificationUtils;
import com.vallenor.library.features.common.chats.db.ChatSettings;
import com.vallenor.library.features.common.chats.media.ChatImageViewerActivity;
import com.vallenor.library.features.peoplegroups.GroupsFragment;
import com.vallenor.library.features.peoplegroups.GroupsListAdapter;
import com.vallenor.library.features.thub.THubManager;
import com.vallenor.library.features.thub.THubTestSignIn;
import com.vallenor.library.model.CHATMESSAGE_TYPE;
import com.vallenor.library.model.ChatMediaMeta;
import com.vallenor.library.model.ChatMessage;
import com.vallenor.library.model.User;
import com.vallenor.library.notifications.FCMessagesListenerService;
import com.vallenor.library.util.NetworkState;
import com.vallenor.library.viewmodel.ChurchDependantViewModelFactory;
import com.vallenor.stubs.NotificationsApi;
import com.vallenor.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chats of church 9001 with a signed-in user, on the stub server: the chat list, the chat
 * room's messages, reactions, deletion, moderation and media, realtime, and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class ChatsTest {

    /**
     * Path of a chat's messages on the stub server; %s is the chat id, and up to 100 messages are
     * asked for.
     */
    private static final String MESSAGES = "apps/organizations/501/chats/%s/messages?limit=100";
    /**
     * Notification subscriptions of organization 501 on the stub server; posting a channel here
     * changes its subscription.
     */
    private static final String SUBSCRIPTIONS = "apps/organizations/501/notifications/subscriptions";

    private LibApplication app;
    private StubServer server;

    @Before
    public void setUp() {
        // The stub server is kept for its base URL and for building chat pushes.
        server = TestServer.get();
        app = (LibApplication) RuntimeEnvironment.getApplication();
        // Signs in only when no one is logged in, and then sets the member id that the stub's
        // chats answer for.
        if (!THubManager.INSTANCE.isLoggedIn()) {
            User user = THubTestSignIn.signIn("chats.member@vallenor.test", "501");
            // the chats API of the stub server answers for its member p-1 (as its groups API does)
            user.setPeopleUserId("p-1");
        }
    }

    @After
    public void tearDown() {
        THubManager.INSTANCE.logout();
        // Idles the main looper so work posted by the logout runs before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------------------------------
    // Tests

    @Test
    public void theChatListShowsTheChatWithTheNewestMessageFirst() throws IOException {
        ChatsActivity activity = openFromGroupScreen();
        RecyclerView list = activity.findViewById(R.id.chats_list);
        TestServer.idleUntil(() -> rows(list) == 2);
        // Finds the chat on the bottom row by comparing its last message with the first text in
        // chat-1's messages from the server.
        String bottom = text(list, 1, R.id.chat_last_message);
        String bottomChat = bottom.equals(lastText("chat-1")) ? "chat-1" : "chat-2";

        String text = "Newest " + System.nanoTime();
        // Posting a new message straight to the server makes that bottom chat the newest, so a
        // freshly opened list must put it on top.
        post("apps/organizations/501/chats/" + bottomChat + "/messages", "{\"content\":{\"text\":\"" + text + "\"}}");
        ChatsActivity reopened = open(null);
        RecyclerView newList = reopened.findViewById(R.id.chats_list);
        // The new list is awaited until row 0 shows the posted text.
        TestServer.idleUntil(() -> rows(newList) == 2 && text.equals(text(newList, 0, R.id.chat_last_message)));
    }

    @Test
    public void aSentMessageWithAMentionReachesTheServerAndShowsInTheRoom() throws IOException {
        GroupChatRoomFragment room = roomFromList("chat-1");
        // The nanoTime suffix makes the text unique, so shown and the server's JSON find this
        // message alone.
        String text = "Hello @Alex " + System.nanoTime();
        type(room, text);
        room.getView().findViewById(R.id.chat_send).performClick();

        TestServer.idleUntil(() -> shown(room, text) != null);
        String json = get(String.format(MESSAGES, "chat-1"));
        // The JSON from the text up to the next closing brace holds this message's remaining
        // fields, which must list p-2 as mentioned.
        String sent = json.substring(json.indexOf(text));
        assertTrue(sent.substring(0, sent.indexOf('}')).contains("\"mentions\":[\"p-2\"]"));
        // Sending clears the input field.
        assertEquals("", ((EditText) room.getView().findViewById(R.id.chat_input)).getText().toString());
    }

    @Test
    public void aReactionAndADeleteChangeTheServersMessage() throws IOException {
        GroupChatRoomFragment room = room("chat-1");
        String text = "React to me " + System.nanoTime();
        type(room, text);
        room.getView().findViewById(R.id.chat_send).performClick();
        TestServer.idleUntil(() -> shown(room, text) != null);

        // The react action adds a thumbs-up from p-1, the signed-in member, which the server's
        // JSON then carries in its reactions.
        chooseAction(room, text, R.string.chat_action_react);
        TestServer.idleUntil(() -> !shown(room, text).getReactions().isEmpty());
        String json = get(String.format(MESSAGES, "chat-1"));
        assertTrue(json.contains("\"text\":\"" + text + "\",\"isBlocked\":false,\"isHidden\":false,\"reactions\":[{\"emoji\":\"👍\",\"userIds\":[\"p-1\"]}]"));

        // Delete removes the message both from the room and from the server.
        chooseAction(room, text, R.string.chat_action_delete);
        TestServer.idleUntil(() -> shown(room, text) == null);
        assertFalse(get(String.format(MESSAGES, "chat-1")).contains(text));
    }

    @Test
    public void hideAndBlockAreConfirmedByTheServerAndTheMessageShowsAsBlocked() throws IOException {
        GroupChatRoomFragment room = room("chat-1");
        String welcome = "Welcome to the group chat!";
        TestServer.idleUntil(() -> shown(room, welcome) != null);

        // Hiding turns the message into the blocked text type, shown with the blocked placeholder.
        chooseAction(room, welcome, R.string.chat_action_hide);
        TestServer.idleUntil(() -> shown(room, welcome).getMsgType() == CHATMESSAGE_TYPE.BLOCKED_TEXT);
        assertEquals(app.getString(R.string.chat_message_blocked), rowText(room, welcome));

        // The author's other message is concealed too once the author is blocked
        chooseAction(room, "We meet on Friday.", R.string.chat_action_block);
        TestServer.idleUntil(() -> shown(room, "We meet on Friday.").isBlocked());
        // The server's blocked list now holds the author's thub id t-2.
        assertTrue(get("apps/chat/organizations/501/users/blocked").contains("\"blockedThubUserId\":\"t-2\""));
        assertEquals(app.getString(R.string.chat_message_blocked), rowText(room, "We meet on Friday."));

        // Unblocking and unhiding undo both steps, restoring the text type and removing t-2 from
        // the server's blocked list.
        chooseAction(room, "We meet on Friday.", R.string.chat_action_unblock);
        TestServer.idleUntil(() -> !shown(room, "We meet on Friday.").isBlocked());
        chooseAction(room, welcome, R.string.chat_action_unhide);
        TestServer.idleUntil(() -> shown(room, welcome).getMsgType() == CHATMESSAGE_TYPE.TEXT);
        assertFalse(get("apps/chat/organizations/501/users/blocked").contains("t-2"));
    }

    @Test
    public void anUploadedImageIsSentWithTheServersMediaUrl() throws IOException {
        ChatsActivity activity = open("chat-1");
        GroupChatRoomFragment room = room(activity);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            // The bytes begin with the JPEG start-of-image marker, and the server records the
            // upload as image/jpeg.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0});
        }
        room.getView().findViewById(R.id.chat_attach).performClick();
        // The attach button starts a picker for a result; the test answers it with the file's URI
        // as if the user had picked it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestServer.idleUntil(() -> room.getView().findViewById(R.id.chat_attachment).getVisibility() == View.VISIBLE);

        String text = "A picture " + System.nanoTime();
        type(room, text);
        room.getView().findViewById(R.id.chat_send).performClick();
        TestServer.idleUntil(() -> shown(room, text) != null);
        String url = shown(room, text).getMedia().get(0).getUrl();
        // The sent message's media URL lies under chat-1's media path on the stub server and ends
        // with the file name.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "apps/organizations/501/chats/chat-1/media/"));
        assertTrue(url.endsWith("/photo.jpg"));
        String json = get(String.format(MESSAGES, "chat-1"));
        assertTrue(json.contains("\"url\":\"" + url + "\",\"type\":\"image/jpeg\""));
        // the picture is read back from its URL, byte for byte
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }

        // Shown full screen, and downloaded with the user's authorization
        row(room, text).findViewById(R.id.message_media).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringExtra("com.vallenor.library.ImageViewerActivity.XTRA_IMAGE_URL"));
        ChatImageViewerActivity shownImage = Robolectric.buildActivity(ChatImageViewerActivity.class, viewer).setup().get();
        shownImage.findViewById(R.id.downloadButton).performClick();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        boolean authorized = false;
        // Scans ids 0 through count + 1 so the request is found whatever id it got; for the
        // request of this URL, any Bearer Authorization header sets authorized.
        for (long id = 0; id <= shadowOf(downloads).getRequestCount() + 1; id++) {
            DownloadManager.Request request = shadowOf(downloads).getRequest(id);
            if (request != null && Uri.parse(url).equals(shadowOf(request).getUri())) {
                for (android.util.Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
                    authorized |= "Authorization".equals(header.first) && header.second.startsWith("Bearer ");
                }
            }
        }
        assertTrue(authorized);
    }

    @Test
    public void theRoomKeepsItsMessagesOldestFirstSoReadingTheNewestLeavesNoneUnread() throws IOException {
        String text = "Read me " + System.nanoTime();
        // The message is posted before the room opens, so it is the newest one when loaded.
        post("apps/organizations/501/chats/chat-1/messages", "{\"content\":{\"text\":\"" + text + "\"}}");
        GroupChatRoomFragment room = room("chat-1");
        TestServer.idleUntil(() -> shown(room, text) != null);
        shadowOf(Looper.getMainLooper()).idle();

        List<ChatMessage> messages = room.getViewModel().getMessages().getValue();
        // The newest message is last in the view model's list, and with it shown the unread count
        // is 0.
        assertEquals(text, messages.get(messages.size() - 1).getText());
        assertEquals(Integer.valueOf(0), room.getViewModel().getUnreadMessagesCount().getValue());
    }

    @Test
    public void aMediaThumbnailKeepsItsSize() throws IOException {
        String text = "A sized picture " + System.nanoTime();
        String url = server.getBaseUrl() + "apps/organizations/501/chats/chat-1/media/0/sized.jpg";
        // Posts a message whose thumbnail is 64 wide and 36 high, sizes that must come through
        // parsing unchanged.
        post("apps/organizations/501/chats/chat-1/messages", "{\"content\":{\"text\":\"" + text + "\",\"media\":[{\"source\":\"uploaded\",\"url\":\""
                + url + "\",\"type\":\"image/jpeg\",\"thumbnail\":{\"url\":\"" + url + "\",\"type\":\"image/jpeg\",\"meta\":{\"width\":64,\"height\":36}}}]}}");
        GroupChatRoomFragment room = room("chat-1");
        TestServer.idleUntil(() -> shown(room, text) != null);

        ChatMediaMeta meta = shown(room, text).getMedia().get(0).getThumbnail().getMeta();
        assertEquals(Integer.valueOf(64), meta.getWidth());
        assertEquals(Integer.valueOf(36), meta.getHeight());
    }

    @Test
    public void mediaOnAnotherHostIsShownAndDownloadedWithoutTheUsersToken() throws IOException {
        List<String> authorizations = Collections.synchronizedList(new ArrayList<>());
        // A second local HTTP server on a free port stands for another host; it records each
        // Authorization header, as the string null when absent, and answers 404.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        other.start();
        try {
            String url = "http://127.0.0.1:" + other.getAddress().getPort() + "/elsewhere.jpg";
            String text = "A picture from elsewhere " + System.nanoTime();
            post("apps/organizations/501/chats/chat-1/messages", "{\"content\":{\"text\":\"" + text
                    + "\",\"media\":[{\"source\":\"uploaded\",\"url\":\"" + url + "\",\"type\":\"image/jpeg\"}]}}");
            ChatsActivity activity = open("chat-1");
            GroupChatRoomFragment room = room(activity);
            TestServer.idleUntil(() -> shown(room, text) != null);

            // the viewer's plain load fails, and so does its fallback
            row(room, text).findViewById(R.id.message_media).performClick();
            ChatImageViewerActivity viewer = Robolectric.buildActivity(ChatImageViewerActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            View spinner = viewer.findViewById(R.id.waitSpinnerProgressBar);
            // Waits for at least two requests, the plain load and its fallback, and for the
            // spinner to hide after both fail.
            TestServer.idleUntil(() -> authorizations.size() >= 2 && spinner.getVisibility() == View.GONE);
            viewer.findViewById(R.id.downloadButton).performClick();

            // No request to the other host carried a Bearer token.
            assertFalse(authorizations.toString(), authorizations.stream().anyMatch(a -> a.startsWith("Bearer")));
            DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            boolean queued = false;
            // Same scan as in the upload test, but here the request must exist and carry no
            // Authorization header at all.
            for (long id = 0; id <= shadowOf(downloads).getRequestCount() + 1; id++) {
                DownloadManager.Request request = shadowOf(downloads).getRequest(id);
                if (request != null && Uri.parse(url).equals(shadowOf(request).getUri())) {
                    queued = true;
                    for (android.util.Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
                        assertFalse("Authorization".equals(header.first));
                    }
                }
            }
            assertTrue(queued);
        } finally {
            // Stops the other server even when an assertion fails.
            other.stop(0);
        }
    }

    @Test
    public void aBlockOrUnblockTheServerRefusesShowsAsFailed() {
        GroupChatRoomFragment room = room("chat-1");
        // Gets the blocked-users view model scoped to the activity, with the factory given the
        // room's church.
        SharedBlockedUsersViewModel blocked = new ViewModelProvider(room.requireActivity(),
                new ChurchDependantViewModelFactory(app, room.getViewModel().getArea().getChurch())).get(SharedBlockedUsersViewModel.class);
        // the room's own load of the blocked users ends first
        TestServer.idleUntil(() -> blocked.getNetworkStatus().getValue() == NetworkState.Status.SUCCESS);
        // Records only terminal statuses; the clear below drops the SUCCESS that observeForever
        // delivers at once from the current value.
        List<NetworkState.Status> ends = new ArrayList<>();
        blocked.getNetworkStatus().observeForever(status -> {
            if (status == NetworkState.Status.SUCCESS || status == NetworkState.Status.FAILED) {
                ends.add(status);
            }
        });
        ends.clear();

        // Four calls in turn: unblocking an unblocked user fails, blocking succeeds, blocking
        // again fails, unblocking succeeds; each waits for its end before the next starts.
        blocked.unblockUser("501", "t-nobody"); // not blocked
        TestServer.idleUntil(() -> ends.size() == 1);
        blocked.blockUser("501", "t-nobody");
        TestServer.idleUntil(() -> ends.size() == 2);
        blocked.blockUser("501", "t-nobody"); // already blocked
        TestServer.idleUntil(() -> ends.size() == 3);
        blocked.unblockUser("501", "t-nobody");
        TestServer.idleUntil(() -> ends.size() == 4);
        assertEquals(List.of(NetworkState.Status.FAILED, NetworkState.Status.SUCCESS, NetworkState.Status.FAILED, NetworkState.Status.SUCCESS), ends);
    }

    @Test
    public void aRealtimeNewMessageFromTheServerAppearsInTheOpenRoom() throws IOException {
        GroupChatRoomFragment room = room("chat-1");
        // Waits for the room's realtime channel subscription, so the event arrives after the room
        // listens.
        TestServer.idleUntil(() -> room.getViewModel().isChannelSubscribed());

        String text = "Live from Alex " + System.nanoTime();
        // Builds a message from p-2 created now, then posts it to the stub's realtime events
        // endpoint as a new-message event on chat-1's private channel, its data being the message
        // as a quoted JSON string.
        String message = "{\"id\":\"rt-" + System.nanoTime() + "\",\"chatId\":\"chat-1\",\"organizationId\":\"501\","
                + "\"peopleUserId\":\"p-2\",\"thubUserId\":\"t-2\",\"createdAt\":\"" + Instant.now() + "\","
                + "\"text\":\"" + text + "\",\"isBlocked\":false,\"isHidden\":false,\"reactions\":[]}";
        post("pusher/apps/1/events", "{\"name\":\"new-message\",\"channels\":[\"private-chat-chat-1\"],\"data\":"
                + quote(message) + "}");

        TestServer.idleUntil(() -> shown(room, text) != null);
        assertEquals(text, rowText(room, text));
    }

    @Test
    public void aChatPushNotifiesUnlessThatChatIsOpen() {
        // The list's load registers and subscribes the chats, so the stub server can build pushes
        // for them.
        openListAndSync();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opens chat-1, so it is the open chat when the pushes arrive.
        room("chat-1");

        // Firebase's delivery is outside: the push is handed on as the platform hands it on
        FCMessagesListenerService service = Robolectric.setupService(FCMessagesListenerService.class);
        // A push for chat-2, which is not open, raises notifications on the chats channel; their
        // number is kept for the next check.
        Map<String, String> otherChat = NotificationsApi.chatPush(server, "501", "groups", "chat-2", "m-3", Instant.now(), false);
        service.onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(otherChat).build());
        TestServer.idleUntil(() -> shadowOf(notifications).size() > 0);
        int shown = shadowOf(notifications).size();
        assertEquals("chats", shadowOf(notifications).getAllNotifications().get(0).getChannelId());

        // A push for the open chat-1 must add no notification.
        Map<String, String> openChat = NotificationsApi.chatPush(server, "501", "groups", "chat-1", "m-2", Instant.now(), false);
        service.onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(openChat).build());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(shown, shadowOf(notifications).size());
    }

    @Test
    public void eachChatPushShowsItsOwnMessageBesideTheChatsSummary() {
        openListAndSync();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        room("chat-1");
        FCMessagesListenerService service = Robolectric.setupService(FCMessagesListenerService.class);
        // Two pushes for chat-2, each with its own message id.
        for (String messageId : new String[] {"m-3", "m-4"}) {
            Map<String, String> push = NotificationsApi.chatPush(server, "501", "groups", "chat-2", messageId, Instant.now(), false);
            service.onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(push).build());
        }
        // two messages and the chat's summary, each under an id of its own
        TestServer.idleUntil(() -> shadowOf(notifications).size() == 3);
        // each message's tap opens the chat on that message
        Set<String> opened = new HashSet<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Skips the summary, so only the message notifications' intents are checked for chat-2
            // and for their own message ids.
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
                assertEquals("chat-2", tapped.getStringExtra(LibApplication.XTRA_ENTRY_ID));
                opened.add(tapped.getStringExtra(ChatsNotificationUtils.XTRA_CHAT_MESSAGE_ID));
            }
        }
        assertEquals(Set.of("m-3", "m-4"), opened);
    }

    @Test
    public void aMutedChatGetsNoPush() throws Exception {
        openListAndSync();
        GroupChatRoomFragment room = room("chat-2");
        TestServer.idleUntil(() -> shown(room, "Praying for you all.") != null);
        // Opens the chat's notification settings from a message's action dialog.
        chooseAction(room, "Praying for you all.", R.string.chat_action_notifications);
        ChatsActivity activity = (ChatsActivity) room.requireActivity();
        TestServer.idleUntil(() -> current(activity) instanceof ChatNotificationSettingsFragment);
        RadioGroup options = current(activity).getView().findViewById(R.id.chat_settings_mute);
        // Waits until the settings have loaded and one choice is checked.
        TestServer.idleUntil(() -> options.getCheckedRadioButtonId() != View.NO_ID);

        options.getChildAt(1).performClick(); // Mute for 1 hour
        // Once muted, the stub server builds no push for chat-2, so chatPush returns null.
        TestServer.idleUntil(() -> NotificationsApi.chatPush(server, "501", "groups", "chat-2", "m-3", Instant.now(), false) == null);
        ChatSettings settings = null;
        // the DAO runs off the main thread, as the app calls it
        ExecutorService io = Executors.newSingleThreadExecutor();
        List<ChatSettings> stored = io.submit(() -> app.getDatabase().chatSettingsDao().loadByClient("groups")).get();
        io.shutdown();
        for (ChatSettings s : stored) {
            if ("chat-2".equals(s.getChatId())) {
                settings = s;
            }
        }
        // Muting for one hour stores 3600 seconds for chat-2 in the device's database.
        assertEquals(3600, settings.getMutedFor());

        options.getChildAt(0).performClick(); // Notify me
        // Notify me makes the server build pushes for chat-2 again.
        TestServer.idleUntil(() -> NotificationsApi.chatPush(server, "501", "groups", "chat-2", "m-3", Instant.now(), false) != null);
    }

    @Test
    public void aChatMutedForATimeElsewhereKeepsItsMuteEndOnThisDevice() throws Exception {
        String channel = "app/org/501/system/chats/client/groups/chat-2/";
        // A mute end one hour ahead, cut to whole seconds so it can equal the stored value after
        // the round trip.
        Instant from = Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.SECONDS);
        // Sets chat-2's messages subscription to be valid from that time, as muting it on another
        // device would.
        post(SUBSCRIPTIONS, "{\"channel\":\"" + channel + "messages\",\"validFrom\":\"" + from + "\"}");
        try {
            // this device has no settings of the chat yet: the chat list's load brings them
            open(null);
            TestServer.idleUntil(() -> stored("chat-2") != null);
            // The stored mute end equals the server's validFrom.
            assertEquals(from, stored("chat-2").getMutedUntil().toInstant());
        } finally {
            // Posting each channel without validFrom restores both subscriptions for the other
            // tests.
            post(SUBSCRIPTIONS, "{\"channel\":\"" + channel + "messages\"}");
            post(SUBSCRIPTIONS, "{\"channel\":\"" + channel + "mentions\"}");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    /** The chat's notification settings stored on the device, or null; the DAO runs off the main thread, as the app calls it. */
    private ChatSettings stored(String chatId) {
        // Uses a single-thread executor per call, shut down in finally; the loop returns the first
        // settings with the chat id.
        ExecutorService io = Executors.newSingleThreadExecutor();
        try {
            for (ChatSettings s : io.submit(() -> app.getDatabase().chatSettingsDao().loadByClient("groups")).get()) {
                if (chatId.equals(s.getChatId())) {
                    return s;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            io.shutdown();
        }
    }

    /**
     * Opens ChatsActivity for church 9001, on the chat list when chatId is null or on that chat
     * otherwise, and waits until the container's fragment has a view.
     */
    private ChatsActivity open(String chatId) {
        Intent intent = new Intent(app, ChatsActivity.class).putExtra(LibApplication.XTRA_CHURCH_ID, "9001");
        if (chatId != null) {
            intent.putExtra(LibApplication.XTRA_ENTRY_ID, chatId);
        }
        ChatsActivity activity = Robolectric.buildActivity(ChatsActivity.class, intent).setup().get();
        TestServer.idleUntil(() -> current(activity) != null && current(activity).getView() != null);
        return activity;
    }

    /** The chats screen as the chat button of group 1's screen (church 9001's groups area) opens it. */
    private ChatsActivity openFromGroupScreen() {
        Intent groups = new Intent(app, ChurchActivity.class)
                .putExtra(LibApplication.XTRA_CHURCH_ID, "9001").putExtra(LibApplication.XTRA_AREA_ID, "groups");
        ChurchActivity church = Robolectric.buildActivity(ChurchActivity.class, groups).setup().get();
        // Waits for the groups fragment's list to have items.
        TestServer.idleUntil(() -> groupsList(church) != null && groupsList(church).getAdapter().getItemCount() > 0);
        RecyclerView list = groupsList(church);
        // Lays out the list so its rows exist as children; the returned count is not needed.
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            GroupsListAdapter.GroupViewHolder holder = (GroupsListAdapter.GroupViewHolder) list.getChildViewHolder(list.getChildAt(i));
            // Clicks the card of the group whose id is 1, matched through each holder's adapter
            // position.
            if ("1".equals(((GroupsListAdapter) list.getAdapter()).getCurrentList().get(holder.getAdapterPosition()).getId())) {
                holder.getBinding().groupCard.performClick();
            }
        }
        // The group screen is built from the intent the card started.
        PeopleGroupDetailsActivity screen = Robolectric.buildActivity(PeopleGroupDetailsActivity.class,
                shadowOf(church).getNextStartedActivity()).setup().get();
        // Waits until the chat button is visible, then follows its intent into ChatsActivity.
        TestServer.idleUntil(() -> screen.findViewById(R.id.group_chat_button) != null
                && screen.findViewById(R.id.group_chat_button).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.group_chat_button).performClick();
        Intent chats = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatsActivity.class.getName(), chats.getComponent().getClassName());
        ChatsActivity activity = Robolectric.buildActivity(ChatsActivity.class, chats).setup().get();
        TestServer.idleUntil(() -> current(activity) != null && current(activity).getView() != null);
        return activity;
    }

    private static RecyclerView groupsList(ChurchActivity church) {
        Fragment f = church.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null until the groups fragment is shown with its view, so the wait condition can be
        // checked before the fragment exists.
        return f instanceof GroupsFragment && f.getView() != null ? f.getView().findViewById(R.id.groupsList) : null;
    }

    private static Fragment current(ChatsActivity activity) {
        // The fragment in the chats container: the chat list or a room.
        return activity.getSupportFragmentManager().findFragmentById(R.id.chats_container);
    }

    private GroupChatRoomFragment room(String chatId) {
        return room(open(chatId));
    }

    private static GroupChatRoomFragment room(ChatsActivity activity) {
        GroupChatRoomFragment room = (GroupChatRoomFragment) current(activity);
        // Waits until the view model has the chat and a non-empty message list; the cast fails if
        // the container holds the list instead of a room.
        TestServer.idleUntil(() -> room.getViewModel().getChat().getValue() != null
                && !room.getViewModel().getMessages().getValue().isEmpty());
        return room;
    }

    /** The room opened from the chat list, as the user does. */
    private GroupChatRoomFragment roomFromList(String chatId) {
        ChatsActivity activity = open(null);
        RecyclerView list = activity.findViewById(R.id.chats_list);
        TestServer.idleUntil(() -> rows(list) == 2);
        // showChat moves the same activity from its list to the chat, as a row tap would.
        activity.showChat(chatId, null);
        TestServer.idleUntil(() -> current(activity) instanceof GroupChatRoomFragment && current(activity).getView() != null);
        return room(activity);
    }

    /** Opens the chat list, whose load registers the chats and subscribes them on the server. */
    private void openListAndSync() {
        ChatsActivity activity = open(null);
        RecyclerView list = activity.findViewById(R.id.chats_list);
        // A push for chat-2 can be built only once the chats are subscribed on the server.
        TestServer.idleUntil(() -> rows(list) == 2
                && NotificationsApi.chatPush(server, "501", "groups", "chat-2", "m-3", Instant.now(), false) != null);
    }

    private static int rows(RecyclerView list) {
        // Measures and lays out at 480 by 800 so the rows are created; the child count is the
        // number of rows on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildCount();
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private String lastText(String chatId) throws IOException {
        String json = get(String.format(MESSAGES, chatId));
        // Takes the first text value in the messages JSON: 8 is the length of the key pattern, so
        // at points just past its opening quote, and the value ends at the next quote.
        int at = json.indexOf("\"text\":\"") + 8;
        return json.substring(at, json.indexOf('"', at));
    }

    private static void type(GroupChatRoomFragment room, String text) {
        ((EditText) room.getView().findViewById(R.id.chat_input)).setText(text);
    }

    /** The shown message with the text (its text kept while concealed), or null. */
    private static ChatMessage shown(GroupChatRoomFragment room, String text) {
        // Matches on the text, which stays set while a message is hidden or blocked.
        List<ChatMessage> messages = room.getViewModel().getMessages().getValue();
        for (ChatMessage message : messages) {
            if (text.equals(message.getText())) {
                return message;
            }
        }
        return null;
    }

    /** The row of the message as the room shows it. */
    private static View row(GroupChatRoomFragment room, String text) {
        RecyclerView list = room.getView().findViewById(R.id.chat_messages);
        rows(list);
        List<ChatMessage> messages = room.getViewModel().getMessages().getValue();
        ChatMessage message = shown(room, text);
        // The adapter position is the count of messages created earlier, as the room keeps them
        // oldest first; with two older messages the position is 2.
        int position = 0;
        for (ChatMessage m : messages) {
            if (m.getCreatedAt().toInstant().isBefore(message.getCreatedAt().toInstant())) {
                position++;
            }
        }
        // Scrolls there and lays out again so a holder exists for the position; assertNotNull
        // fails the test otherwise.
        list.scrollToPosition(position);
        rows(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private static String rowText(GroupChatRoomFragment room, String text) {
        return ((TextView) row(room, text).findViewById(R.id.message_text)).getText().toString();
    }

    /** Long-presses the message and picks the action of the dialog. */
    private static void chooseAction(GroupChatRoomFragment room, String text, int action) {
        // The long press opens the action dialog, whose list items are the action labels.
        row(room, text).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        String label = room.getString(action);
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks the item whose label matches the action's string; no match fails the test.
            if (label.equals(items.getItemAtPosition(i))) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no action " + label);
    }

    private String get(String path) throws IOException {
        return call("GET", path, null);
    }

    private String post(String path, String body) throws IOException {
        return call("POST", path, body);
    }

    private String call(String method, String path, String body) throws IOException {
        // Sends a request to the stub server outside the app; a body makes it a JSON request.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reads the error stream for codes 400 and up, so a failure returns its body instead of
        // throwing.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String quote(String s) {
        // Turns a string into a JSON string literal, escaping backslashes before quotes so the
        // backslashes added for quotes are not doubled; a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
