/*
 * Builds the notification settings screen: one master push switch, one switch per notification
 * group, and one per campus member. setChurch creates the switches from the church model, and
 * onCheckedChanged saves each toggle through SettingsUtils, then redraws the dependent switches
 * through updateGroupNotifications. The updated* fields track, per switch, whether it was flipped
 * an odd number of times since onResume, and onStop reports a change to the application only if at
 * least one switch ended up different. settingsUtils is assigned in onCreateView and read by
 * setChurch, so onCreateView must run first.
 */
package com.vallenor.library.features;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.area.NotificationsSettingsArea;
import com.vallenor.library.features.common.AbstractFragment;
import com.vallenor.library.features.settings.SettingsUtils;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.NotificationGroup;
import com.vallenor.library.util.ThemeHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NotificationSettingsFragment extends AbstractFragment<NotificationsSettingsArea, ChurchActivity> implements
        CompoundButton.OnCheckedChangeListener {
    private static final boolean DEBUG = false;
    private static final String TAG = NotificationSettingsFragment.class.getSimpleName();
    /**
     * Group switches, keyed by notification group id.
     */
    private final Map<String, SwitchCompat> groupsCheckboxes = new HashMap<>();
    /**
     * Campus switches, keyed by member church id.
     */
    private final Map<String, SwitchCompat> membersCheckboxes = new HashMap<>();
    /**
     * Toggle parity per key: true after an odd number of flips since onResume, so switching on and
     * then off again counts as no change.
     */
    private final Map<String, Boolean> updatedGroups = new HashMap<>();
    private final Map<String, Boolean> updatedMembers = new HashMap<>();
    private SettingsUtils settingsUtils;

    /**
     * Same parity flag for the master switch.
     */
    private boolean updatedlNotificationsEnabled;

    /**
     * Group switches share one view id and member switches share another, so onCheckedChanged
     * tells the kinds apart by id and the items by the key stored as the tag.
     */
    private void addCheckBox(@NonNull LayoutInflater layoutInflater, ViewGroup root, int viewId, String label, String key, boolean isFeatureEnabled, boolean isServerEnabled, Map<String, SwitchCompat> checkboxesList) {
        SwitchCompat checkbox = (SwitchCompat) layoutInflater.inflate(R.layout.settings_member_checkbox, root, false);
        checkbox.setId(viewId);
        checkbox.setText(label);
        // Checked only when both the feature and the stored server flag are on, while clickability
        // follows the feature flag alone. For example, with push turned off a switch is disabled
        // and unchecked even if its group is enabled on the server.
        checkbox.setChecked(isFeatureEnabled && isServerEnabled);
        checkbox.setEnabled(isFeatureEnabled);
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // a save.
        checkbox.setOnCheckedChangeListener(this);
        checkbox.setTag(key);
        root.addView(checkbox);
        // 18 dp of horizontal padding, converted to pixels for the current screen density.
        int padding = (int) ThemeHelper.dipToPixels(18.0F);
        checkbox.setPadding(padding, 0, padding, 0);
        checkboxesList.put(key, checkbox);
    }

    private void updateGroupNotifications(boolean isGlobalNotificationsEnabled, boolean isChurchNotificationsEnabled) {
        if (DEBUG) {
            Log.i(TAG, "  Global and church notifications status: " + isGlobalNotificationsEnabled + " : " + isChurchNotificationsEnabled);
        }

        // Enabled state comes from the church model, not from the switches, so the redraw reflects
        // what was last saved.
        Set<String> enabledGroupIds = new HashSet<>();
        for (NotificationGroup group : getChurch().getNotificationGroups()) {
            if (group.isEnabledNotifications()) {
                enabledGroupIds.add(group.getId());
            }
        }

        boolean hasEnabledGroups = false;
        for (Map.Entry<String, SwitchCompat> entry : groupsCheckboxes.entrySet()) {
            SwitchCompat checkBox = entry.getValue();
            // The listener is detached while the switch is changed from code, so setChecked does
            // not call back into onCheckedChanged and save or flip parity again.
            checkBox.setOnCheckedChangeListener(null);
            boolean isGroupEnabled = enabledGroupIds.contains(entry.getKey());
            hasEnabledGroups |= isGroupEnabled;
            // Group switches need both the master and the church-level flag on, while campus
            // switches below need only the master flag.
            checkBox.setEnabled(isGlobalNotificationsEnabled && isChurchNotificationsEnabled);
            checkBox.setChecked(isGlobalNotificationsEnabled && isChurchNotificationsEnabled && isGroupEnabled);
            checkBox.setOnCheckedChangeListener(this);
        }

        Set<String> enabledChurchIds = new HashSet<>();
        for (Church.MultiCampusMember member : getChurch().getMembers()) {
            if (member.isEnabledNotifications()) {
                enabledChurchIds.add(member.getChurchId());
            }
        }

        boolean hasEnabledMembers = false;
        for (Map.Entry<String, SwitchCompat> entry : membersCheckboxes.entrySet()) {
            SwitchCompat checkBox = entry.getValue();
            checkBox.setOnCheckedChangeListener(null);
            boolean isMemberEnabled = enabledChurchIds.contains(entry.getKey());
            hasEnabledMembers |= isMemberEnabled;
            checkBox.setEnabled(isGlobalNotificationsEnabled);
            checkBox.setChecked(isGlobalNotificationsEnabled && isMemberEnabled);
            checkBox.setOnCheckedChangeListener(this);
        }

        // Hints appear only if something is enabled in the model. With push off, the master dialog
        // is shown; with push on, church off and some group enabled, the church dialog is shown;
        // with only campuses enabled, no dialog is shown.
        if (hasEnabledGroups || hasEnabledMembers) {
            // show hints about global state
            if (!isGlobalNotificationsEnabled) {
                owner.createDialog(
                        getString(R.string.settings_notifications_master_enable_dialog_title),
                        getString(R.string.settings_notifications_master_enable_dialog_body))
                        .show();
            } else if (!isChurchNotificationsEnabled && hasEnabledGroups) {
                owner.createDialog(
                        getString(R.string.settings_notifications_church_enable_dialog_title),
                        getString(R.string.settings_notifications_church_enable_dialog_body))
                        .show();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int viewId = buttonView.getId();
        if (viewId == R.id.settings_push_notifications) {
            settingsUtils.setPushNotificationsEnabled(isChecked);
            // Flipping rather than setting true lets a double toggle cancel out.
            updatedlNotificationsEnabled = !updatedlNotificationsEnabled;

            if (DEBUG) {
                Log.i(TAG, "Global checkbox: " + isChecked);
            }

            // The new master state is combined with the church's stored flag to redraw the
            // dependent switches.
            updateGroupNotifications(isChecked, getChurch().isEnabledNotifications());
        } else if (viewId == R.id.settings_notification_group) {
            String uid = (String) buttonView.getTag();

            settingsUtils.setGroupPushNotificationsEnabled(getChurch(), uid, isChecked);
            // Flips the parity that onResume seeded for this group id.
            updatedGroups.put(uid, !updatedGroups.get(uid));
        } else if (viewId == R.id.settings_notification_member) {
            String tag = (String) buttonView.getTag();
            settingsUtils.setMemberPushNotificationsEnabled(getChurch().getMasterCampusId(), tag, isChecked);
            updatedMembers.put(tag, !updatedMembers.get(tag));

            Church church = getChurch();
            // recorded first: the campus switches below are redrawn from it
            church.setMemberEnabledNotifications(tag, isChecked);
            // The toggled campus is the church currently shown, so its church-level flag changes
            // too and the group switches must follow it.
            if (church.getId().equals(tag)) {
                church.setEnabledNotifications(isChecked);

                updateGroupNotifications(settingsUtils.isPushNotificationsEnabled(), isChecked);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_settings_notifications, container, false);

        // setChurch reads settingsUtils and calls getView(), so it depends on this method having
        // run first.
        settingsUtils = mApplication.getSettingsUtils();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        owner.setTitle(R.string.settings_notifications_title);

        // Tracking restarts on every resume, seeded false for each switch built so far.
        updatedlNotificationsEnabled = false;
        updatedGroups.clear();
        for (String id : groupsCheckboxes.keySet()) {
            updatedGroups.put(id, false);
        }
        updatedMembers.clear();
        for (String id : membersCheckboxes.keySet()) {
            updatedMembers.put(id, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // A single flipped parity anywhere, whether master, group or campus, is enough to send one
        // report.
        boolean reportUpdate = updatedlNotificationsEnabled;
        if (!reportUpdate) {
            for (Boolean value : updatedGroups.values()) {
                if (value) {
                    reportUpdate = true;
                    break;
                }
            }
        }
        if (!reportUpdate) {
            for (Boolean value : updatedMembers.values()) {
                if (value) {
                    reportUpdate = true;
                    break;
                }
            }
        }

        if (reportUpdate) {
            mApplication.reportHomeOrFavoritesChanges();
        }
    }

    @Override
    protected void setChurch(@Nullable Church church) {
        super.setChurch(church);

        // A null church leaves the existing views as they are.
        if (church != null) {
            boolean isGlobalNotificationsEnabled = settingsUtils.isPushNotificationsEnabled();
            boolean isChurchNotificationsEnabled = getChurch().isEnabledNotifications();

            // set Global checkbox
            SwitchCompat checkBox = getView().findViewById(R.id.settings_push_notifications);
            // Checked before the listener is attached, so the initial state is not saved back.
            checkBox.setChecked(isGlobalNotificationsEnabled);
            checkBox.setOnCheckedChangeListener(this);

            TextView groupsTextView = getView().findViewById(R.id.settings_group_push_notifications);
            LinearLayout notificationGroupsLayout = getView().findViewById(R.id.groups);
            // With no groups, the group header and its container are hidden.
            if (getChurch().getNotificationGroups().size() > 0) {
                groupsCheckboxes.clear();
                // a later church update builds the switches again
                notificationGroupsLayout.removeAllViews();
                for (NotificationGroup notificationGroup : getChurch().getNotificationGroups()) {
                    // set Group checkboxes
                    addCheckBox(getLayoutInflater(), notificationGroupsLayout, R.id.settings_notification_group,
                            notificationGroup.getName(), notificationGroup.getId(), isGlobalNotificationsEnabled
                                    && isChurchNotificationsEnabled, notificationGroup.isEnabledNotifications(),
                            groupsCheckboxes);
                }
            } else {
                groupsTextView.setVisibility(View.GONE);
                notificationGroupsLayout.setVisibility(View.GONE);
            }

            TextView campusTextView = getView().findViewById(R.id.settings_campus_push_notifications);
            LinearLayout membersLayout = getView().findViewById(R.id.members);
            // The campus section appears only when the church has a multicampus area and at least
            // one member.
            if (getChurch().getAreaByType("multicampus") != null && getChurch().getMembers().size() > 0) {
                campusTextView.setText(R.string.settings_notifications_campus_section);
                membersCheckboxes.clear();
                membersLayout.removeAllViews();
                for (Church.MultiCampusMember member : getChurch().getMembers()) {
                    // set Member checkboxes
                    addCheckBox(getLayoutInflater(), membersLayout, R.id.settings_notification_member, member.getName(), member.getChurchId(), isGlobalNotificationsEnabled, member.isEnabledNotifications(), membersCheckboxes);
                }
            } else {
                campusTextView.setVisibility(View.GONE);
                membersLayout.setVisibility(View.GONE);
            }
        }
    }
}
