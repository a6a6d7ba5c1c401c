/*
 * Drives the people-groups screens end to end under Robolectric against TestServer, checking both
 * what the views show and the JSON the server then holds, read back through server(). setUp signs
 * in when no session exists, and tearDown logs out and drains the main looper, so each test begins
 * with a fresh signed-in user. The helpers chain together: groupsScreen opens ChurchActivity on
 * church 9001's groups area and waits for rows, row scrolls one group's row into view and returns
 * its binding, groupScreen taps that row and builds the details activity from the recorded intent,
 * and shown returns the top fragment after idling. Work runs asynchronously, so each check that
 * depends on loading waits through TestServer.idleUntil instead of asserting at once.
 */
package com.vallenor.library.features.peoplegroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.PeopleGroupDetailsActivity;
import com.vallenor.library.R;
import com.vallenor.library.ShadowGoogleApiAvailability;
import com.vallenor.library.TestServer;
import com.vallenor.library.area.PeopleGroupsArea;
import com.vallenor.library.databinding.ListitemGroupBinding;
import com.vallenor.library.features.peoplegroups.pendingrequest.PendingRequestsFragment;
import com.vallenor.library.features.thub.THubManager;
import com.vallenor.library.features.thub.THubTestSignIn;
import com.vallenor.library.model.PeopleGroup;
import com.vallenor.library.model.User;
import com.vallenor.library.notifications.FCMessagesListenerService;
import com.vallenor.library.repository.ErrorResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import arrow.core.Either;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * People groups with the signed-in user, on church 9001's groups area and the stub server's groups
 * (organization 501: the user leads group 1, which has a pending request of p-4; 2 is public, 3
 * private, 4 not shown in the app). The stub server lives for the whole run, so each test changes
 * other groups or members than the others check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class PeopleGroupsTest {

    /**
     * The application, used as the context for intents and to reach system services such as the
     * notification manager.
     */
    private LibApplication app;

    @Before
    public void setUp() {
        // Obtained first so the server is up before any screen starts loading; its return value is
        // not needed here.
        TestServer.get();
        app = (LibApplication) RuntimeEnvironment.getApplication();
        // Sign-in happens only when no user is logged in, so an existing session is reused rather
        // than replaced.
        if (!THubManager.INSTANCE.isLoggedIn()) {
            User user = THubTestSignIn.signIn("groups.member@vallenor.test", "501");
            // the groups API of the stub server answers for its member p-1 (as its chats API does)
            user.setPeopleUserId("p-1");
        }
    }

    @After
    public void tearDown() {
        THubManager.INSTANCE.logout();
        idle(); // the areas post their cleared state; undelivered posts would stall them in the next test
    }

    @Test
    public void theListShowsTheGroupsShownInTheAppAndATapOpensOne() {
        // Opening the groups screen already waits until the list has at least one row.
        ChurchActivity church = groupsScreen();
        RecyclerView list = groupsList(church);
        GroupsListAdapter adapter = (GroupsListAdapter) list.getAdapter();
        // Three of the server's four groups reach the adapter, because group 4 is left out of the
        // app.
        assertEquals(3, adapter.getItemCount());
        for (PeopleGroup group : adapter.getCurrentList()) {
            assertFalse("4".equals(group.getId())); // not shown in the app
        }

        // Group 1 is the one the user leads, so its button reads "Joined" rather than offering to
        // join.
        ListitemGroupBinding leader = row(list, "1");
        assertEquals("Joined", leader.joinButton.getText().toString());
        ListitemGroupBinding prayer = row(list, "3");
        assertEquals(View.VISIBLE, prayer.groupPrivate.getVisibility());
        assertEquals("Prayer team", prayer.groupName.getText().toString());

        // Robolectric records the started activity instead of launching it, so the intent can be
        // read back and checked for the tapped group's id.
        prayer.groupCard.performClick();
        Intent opened = shadowOf(church).getNextStartedActivity();
        assertEquals(PeopleGroupDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("3", opened.getStringExtra(LibApplication.XTRA_ENTRY_ID));
    }

    @Test
    public void aRowBoundAgainToAnotherGroupShowsOnlyThatGroup() {
        ChurchActivity church = groupsScreen();
        RecyclerView list = groupsList(church);
        GroupsListAdapter adapter = (GroupsListAdapter) list.getAdapter();
        // Scrolling group 1 into view first ensures a layout pass has run, so the holders at
        // groups 1 and 2 can be looked up by adapter position.
        row(list, "1");
        GroupsListAdapter.GroupViewHolder youth = (GroupsListAdapter.GroupViewHolder) list.findViewHolderForAdapterPosition(position(adapter, "1"));
        GroupsListAdapter.GroupViewHolder other = (GroupsListAdapter.GroupViewHolder) list.findViewHolderForAdapterPosition(position(adapter, "2"));

        // as on scrolling, the rows' holders are bound again: group 1's to group 3, another one to group 1
        adapter.bindViewHolder(youth, position(adapter, "3"));
        adapter.bindViewHolder(other, position(adapter, "1"));
        // Lets any work posted by the rebinding run before the holder is checked.
        idle();

        // The holder reports the group it was bound to last, so both its text and its click target
        // now belong to group 3, not group 1.
        assertEquals("3", youth.getGroup().getId());
        assertEquals("Prayer team", youth.getBinding().groupName.getText().toString());
        youth.getBinding().groupCard.performClick();
        assertEquals("3", shadowOf(church).getNextStartedActivity().getStringExtra(LibApplication.XTRA_ENTRY_ID));
    }

    @Test
    public void joiningAnOpenGroupMakesItJoinedAndAPrivateOnePending() {
        ChurchActivity church = groupsScreen();
        RecyclerView list = groupsList(church);

        // Group 2 is public, so joining it should take effect at once.
        row(list, "2").joinButton.performClick();
        // row is called afresh on every poll, because the list may rebind or replace the holder
        // while the join is running.
        TestServer.idleUntil(() -> "Joined".equals(row(list, "2").joinButton.getText().toString()));
        // The server's copy of group 2 now lists p-1 as a member.
        assertTrue(server("groups/2").contains("\"id\":\"p-1\""));

        // Group 3 is private, so a join only files a request.
        row(list, "3").joinButton.performClick();
        TestServer.idleUntil(() -> "Pending approval".equals(row(list, "3").joinButton.getText().toString()));
        // p-1 does not become a member; the request shows up under the user's own requests
        // instead.
        assertFalse(server("groups/3").contains("\"id\":\"p-1\""));
        assertTrue(server("group-requests/mine").contains("\"groupId\":\"3\""));

        // shown again, the list keeps both
        church.selectArea(church.getChurch().getAreaById("home"), null);
        idle();
        church.selectArea(church.getChurch().getAreaById("groups"), null);
        // groupsList is null until the groups fragment has its view again, hence the null check
        // before counting rows.
        TestServer.idleUntil(() -> groupsList(church) != null && groupsList(church).getAdapter().getItemCount() == 3);
        RecyclerView again = groupsList(church);
        assertEquals("Joined", row(again, "2").joinButton.getText().toString());
        assertEquals("Pending approval", row(again, "3").joinButton.getText().toString());

        // the joined group's screen leaves it
        PeopleGroupDetailsActivity screen = groupScreen(church, again, "2");
        MyGroupDetailsFragment details = (MyGroupDetailsFragment) shown(screen);
        // On a joined group's details screen this button leaves the group, and the screen switches
        // to the fragment used for groups the user has not joined.
        details.getBinding().groupJoinButton.performClick();
        TestServer.idleUntil(() -> shown(screen) instanceof OtherGroupDetailFragment);
        assertFalse(server("groups/2").contains("\"id\":\"p-1\""));
    }

    @Test
    public void aJoinedGroupShowsItsMeetingMembersAndEventsAndInvitesFriends() {
        // Group 1 is the group the user leads, so its details screen shows the member's view with
        // every extra control.
        PeopleGroupDetailsActivity screen = groupScreen("1");
        MyGroupDetailsFragment details = (MyGroupDetailsFragment) shown(screen);
        // The cast above would also accept the non-member fragment, so this checks that the
        // member's own variant is shown.
        assertFalse(details instanceof OtherGroupDetailFragment);
        assertEquals("Weekly · Friday · 19:00", details.getBinding().groupMeeting.getText().toString());
        assertEquals(View.VISIBLE, details.getBinding().groupMembersStrip.avatar1.member.getVisibility());
        // Events load separately from the group, so the test waits until at least one event row
        // exists.
        TestServer.idleUntil(() -> details.getBinding().groupEvents.getChildCount() > 0);
        boolean joinShown = false;
        // Scans every event row for the entry recording that a member joined; the position of that
        // row does not matter.
        for (int i = 0; i < details.getBinding().groupEvents.getChildCount(); i++) {
            View event = details.getBinding().groupEvents.getChildAt(i);
            joinShown |= "Alex Moreno joined the group".contentEquals(((android.widget.TextView) event.findViewById(R.id.event)).getText());
        }
        assertTrue(joinShown);

        // Invite starts a chooser whose wrapped intent, under EXTRA_INTENT, carries the shared
        // text with the group's name and a store link for this package.
        details.getBinding().groupInviteButton.performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Youth group"));
        assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=" + screen.getPackageName()));
    }

    @Test
    public void theLeaderAcceptsARequestAndTheMemberAppears() {
        PeopleGroupDetailsActivity screen = groupScreen("1");
        MyGroupDetailsFragment details = (MyGroupDetailsFragment) shown(screen);
        // The requests button is shown here because the user leads group 1.
        assertEquals(View.VISIBLE, details.getBinding().groupRequestsButton.getVisibility());

        details.getBinding().groupRequestsButton.performClick();
        idle();
        // Opening the requests puts the pending-requests panel on top of the details fragment.
        PendingRequestsFragment panel = (PendingRequestsFragment) shown(screen);
        RecyclerView requests = panel.requireView().findViewById(R.id.pending_requests_list);
        // Group 1 has exactly one pending request, which comes from p-4.
        TestServer.idleUntil(() -> requests.getChildCount() == 1);
        requests.getChildAt(0).findViewById(R.id.accept_button).performClick();

        // Accepting updates the view model's group, and the server moves p-4 out of the requests
        // list and into the group.
        TestServer.idleUntil(() -> screen.getViewModel().getGroup().getValue().isMember("p-4"));
        assertTrue(server("groups/1").contains("\"id\":\"p-4\""));
        assertFalse(server("group-requests").contains("\"peopleUserId\":\"p-4\""));
    }

    @Test
    public void toggleLeaderAndRemoveMemberChangeTheServersGroup() {
        PeopleGroupDetailsActivity screen = groupScreen("1");
        ((MyGroupDetailsFragment) shown(screen)).getBinding().groupMembersButton.performClick();
        idle();
        MyGroupDetailsMembersFragment members = (MyGroupDetailsMembersFragment) shown(screen);
        RecyclerView grid = members.requireView().findViewById(R.id.members_list);
        // The grid fills asynchronously, so the test waits until the member's cell appears before
        // tapping it.
        TestServer.idleUntil(() -> memberCell(grid, "Alex Moreno") != null);

        // Selecting a member enables the member actions; each one asks for confirmation, which
        // confirm() accepts.
        memberCell(grid, "Alex Moreno").performClick();
        members.requireView().findViewById(R.id.toggle_leader_button).performClick();
        confirm();
        // Matches the server's JSON text exactly, so it relies on "leader" following "id" within
        // the member entry.
        TestServer.idleUntil(() -> server("groups/1").contains("\"id\":\"p-2\",\"leader\":true"));

        members.requireView().findViewById(R.id.remove_member_button).performClick();
        confirm();
        // Removal must show up both on the server and in the screen's view model.
        TestServer.idleUntil(() -> !server("groups/1").contains("\"id\":\"p-2\""));
        TestServer.idleUntil(() -> !screen.getViewModel().getGroup().getValue().isMember("p-2"));
    }

    @Test
    public void aLeadersGroupEditIsSaved() {
        PeopleGroupDetailsActivity screen = groupScreen("1");
        MyGroupDetailsFragment details = (MyGroupDetailsFragment) shown(screen);
        // Edit opens an AlertDialog whose description field is filled in, and its positive button
        // saves the change.
        details.getBinding().groupEditButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_group_description)).setText("Games and talks on Fridays.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // JOIN_STATE.SAVED marks that the save has finished; only after that are the server and
        // the view compared.
        TestServer.idleUntil(() -> screen.getViewModel().getJoinStatus().getValue() == PeopleGroup.JOIN_STATE.SAVED);
        assertTrue(server("groups/1").contains("\"description\":\"Games and talks on Fridays.\""));
        assertEquals("Games and talks on Fridays.", details.getBinding().groupDescription.getText().toString());
    }

    @Test
    public void theJoinRequestPushGivesTheGroupsNotificationThatOpensTheRequests() {
        // The message's data payload; its type, church and group keys select the notification that
        // is built.
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("type", "pending_request");
        data.put("church_id", "9001");
        data.put("group_id", "1");
        // Firebase's delivery is outside: the message is built here as the platform hands it on
        Robolectric.setupService(FCMessagesListenerService.class).onMessageReceived(
                new com.google.firebase.messaging.RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(data).build());
        // The service posts the notification asynchronously, so the test polls until one exists.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestServer.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification belongs to the groups channel.
        assertEquals("groups", notification.getChannelId());

        // Robolectric keeps the intent wrapped by the PendingIntent, so a tap can be replayed by
        // building ChurchActivity with it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ChurchActivity church = Robolectric.buildActivity(ChurchActivity.class, tap).setup().get();
        // ChurchActivity passes the tap on by starting the group's details screen, which then
        // opens directly on the pending requests.
        TestServer.idleUntil(() -> shadowOf(church).peekNextStartedActivity() != null);
        Intent group = shadowOf(church).getNextStartedActivity();
        PeopleGroupDetailsActivity screen = Robolectric.buildActivity(PeopleGroupDetailsActivity.class, group).setup().get();
        TestServer.idleUntil(() -> shown(screen) instanceof PendingRequestsFragment);
    }

    @Test
    public void theRepositoryGivesARefusalsBodyAsTheLeftAndNeedsAUser() throws Exception {
        // Opening the screen first loads the groups area, so its entries can be looked up.
        ChurchActivity church = groupsScreen();
        PeopleGroupsArea area = (PeopleGroupsArea) church.getChurch().getAreaById("groups");
        // a copy of group 1 that believes the user has not joined it: the server knows better
        PeopleGroup joined = ((Either.Right<PeopleGroup>) BuildersKt.runBlocking(Dispatchers.getIO(),
                (scope, continuation) -> AppsGroupsRepository.INSTANCE.getGroup(area.getEntryById("1"), continuation))).getValue();
        // Set so the repository attempts a join; the server refuses because p-1 already belongs to
        // group 1.
        joined.setJoinState(PeopleGroup.JOIN_STATE.NOT_JOINED);
        // runBlocking on the IO dispatcher calls the suspending repository function from Java,
        // with the lambda passing the continuation along.
        Either<ErrorResult, PeopleGroup> result = BuildersKt.runBlocking(Dispatchers.getIO(),
                (scope, continuation) -> AppsGroupsRepository.INSTANCE.joinGroup(joined, continuation));
        // The refusal comes back as a Left holding the server's cause and message, not as an
        // exception.
        ErrorResult error = ((Either.Left<ErrorResult>) result).getValue();
        assertEquals("Already a member", error.getCause());
        assertEquals("You are already a member of this group.", error.getMessage());

        // With no user signed in, loading returns the authentication error as a Left.
        THubManager.INSTANCE.logout();
        Either<ErrorResult, ?> signedOut = BuildersKt.runBlocking(Dispatchers.getIO(),
                (scope, continuation) -> AppsGroupsRepository.INSTANCE.loadInitial(area, null, continuation));
        assertEquals(new ErrorResult("Authentication Error", "Not logged in"), ((Either.Left<ErrorResult>) signedOut).getValue());
    }

    // ------------------------------------------------------------------------------------------

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChurchActivity groupsScreen() {
        // The church and area extras make ChurchActivity open straight onto the groups area.
        Intent intent = new Intent(app, ChurchActivity.class)
                .putExtra(LibApplication.XTRA_CHURCH_ID, "9001").putExtra(LibApplication.XTRA_AREA_ID, "groups");
        ChurchActivity church = Robolectric.buildActivity(ChurchActivity.class, intent).setup().get();
        TestServer.idleUntil(() -> groupsList(church) != null && groupsList(church).getAdapter().getItemCount() > 0);
        return church;
    }

    private static RecyclerView groupsList(ChurchActivity church) {
        Fragment f = church.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Returns null while the content frame holds another fragment or its view is not created
        // yet; the idleUntil conditions depend on that null.
        return f instanceof GroupsFragment && f.getView() != null ? f.getView().findViewById(R.id.groupsList) : null;
    }

    /**
     * Finds the adapter position of a group id in the current list; throwing AssertionError makes
     * the test fail and name the missing group.
     */
    private static int position(GroupsListAdapter adapter, String groupId) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getCurrentList().get(i).getId().equals(groupId)) {
                return i;
            }
        }
        throw new AssertionError("no group " + groupId);
    }

    /** The row of the group, scrolled into view. */
    private static ListitemGroupBinding row(RecyclerView list, String groupId) {
        GroupsListAdapter adapter = (GroupsListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getCurrentList().get(i).getId().equals(groupId)) {
                // Scrolling only requests a layout, so the holder may appear only after idling and
                // further polling.
                list.scrollToPosition(i);
                idle();
                final int position = i;
                TestServer.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
                return ((GroupsListAdapter.GroupViewHolder) list.findViewHolderForAdapterPosition(i)).getBinding();
            }
        }
        throw new AssertionError("no group " + groupId);
    }

    private PeopleGroupDetailsActivity groupScreen(String groupId) {
        ChurchActivity church = groupsScreen();
        return groupScreen(church, groupsList(church), groupId);
    }

    /** The group's screen as a tap on its row opens it, once it shows the group in full. */
    private static PeopleGroupDetailsActivity groupScreen(ChurchActivity church, RecyclerView list, String groupId) {
        // The row's tap is recorded rather than launched, and its intent is used to build the
        // details activity by hand.
        row(list, groupId).groupCard.performClick();
        Intent intent = shadowOf(church).getNextStartedActivity();
        PeopleGroupDetailsActivity screen = Robolectric.buildActivity(PeopleGroupDetailsActivity.class, intent).setup().get();
        // Waits until a fragment is shown and the view model holds the fully loaded group, so the
        // detail fields are already filled in.
        TestServer.idleUntil(() -> shown(screen) != null && screen.getViewModel().getGroup().getValue() != null
                && screen.getViewModel().getGroup().getValue().isFullLoaded());
        return screen;
    }

    private static Fragment shown(PeopleGroupDetailsActivity screen) {
        idle();
        java.util.List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        // Treats the last fragment in the manager's list as the one on top; returns null while
        // none is attached.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    private static View memberCell(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Matches a cell by its name text; returns null when no cell matches, so it can be
            // used inside idleUntil.
            if (name.contentEquals(((android.widget.TextView) cell.findViewById(R.id.name)).getText())) {
                return cell;
            }
        }
        return null;
    }

    private static void confirm() {
        // Takes the most recently shown dialog, which is the confirmation the last action opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the action started by the confirmation begin before the caller polls.
        idle();
    }

    /** The JSON of the stub server's groups API of organization 501 at the path. */
    private static String server(String path) {
        // Reads the server's state directly, separately from the app, so the checks see what was
        // really stored; an IOException becomes an AssertionError that fails the test.
        try (InputStream in = new URL("http://127.0.0.1:8765/apps/organizations/501/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
