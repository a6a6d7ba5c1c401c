/*
 * Shows a church's alerts in a pull-to-refresh list, with swipe buttons to archive a row or mark
 * it read, and a menu action that marks every loaded alert read. Setting the church tints the
 * unread icon and clears that church's badge count. A LiveData of unread counts, observed for the
 * view's lifetime, refreshes the menu and the rows whenever it changes. Archiving removes the
 * alert from both the adapter and the area's entries, and a snackbar undo puts it back in both and
 * clears its archived flag; justArchivedAlert and justArchivedPosition carry the pending undo from
 * the click to the snackbar callbacks.
 */
package com.vallenor.library.features.alerts;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.R;
import com.vallenor.library.area.AlertsArea;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;
import com.vallenor.library.features.common.ItemListSwipeHelper;
import com.vallenor.library.model.Alert;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Icon;
import com.vallenor.library.util.ThemeHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class AlertsFragment extends AbstractPullToRefreshListAreaFragment<Alert, AlertsArea, AlertsFragment, AlertHolder> {
    private static final String TAG = "AlertsFragment";
    private static final boolean DEBUG = false;

    @Override
    protected void setChurch(@Nullable Church church) {
        super.setChurch(church);
        // Tint the unread icon with the church's theme color
        if (church != null) {
            unreadIconDrawable.setColorFilter(getChurch().getThemeColorFilter());
            // the alerts are open: the church's badge count is cleared
            mApplication.clearBadgeCount(church.getId());
        }
    }

    public Drawable unreadIconDrawable;
    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, so the mark-all-read item
     * follows the new count; notifyDataSetChanged rebinds every row, and the null check covers a
     * change that arrives before the adapter exists.
     */
    private final Observer<Number> onUnreadAlertsChange = newUnreadAlertsCount -> {
        this.owner.invalidateOptionsMenu();
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    };
    private ItemListSwipeHelper itemListSwipeHelper;
    /**
     * Alert waiting for a possible undo, or null when there is none; the archive click sets it and
     * only its own snackbar's dismissal clears it.
     */
    private Alert justArchivedAlert = null;
    private int justArchivedPosition = -1;//keep account of the position for undo

    /**
     * Creates a new alerts fragment with the given arguments
     *
     * @return new AlertsFragment instance
     */
    public static AlertsFragment newInstance(Bundle bundle) {
        AlertsFragment fragment = new AlertsFragment();
        fragment.setArguments(bundle);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called,
        // so the mark-all-read item would never appear.
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_alerts, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        unreadIconDrawable = new Icon(Icon.TYPE.FONTAWESOME_FONT, 61713).getDrawable(Icon.SIZE.ALERT_READ);
        // Tied to the view lifecycle owner, so the callback stops when the view is destroyed and a
        // re-created view observes afresh.
        mApplication.getUnreadAlertsViewModel().getUnreadAlerts().observe(getViewLifecycleOwner(), onUnreadAlertsChange);

        //swipe actions: archive and mark as read
        if(mRecyclerView != null) {
            // Built only when the base class has made a RecyclerView; 64dp is converted to pixels
            // before it is passed.
            itemListSwipeHelper = new ItemListSwipeHelper(getContext(), mRecyclerView, (int) ThemeHelper.dipToPixels(64)) {
                @Override
                public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButton) {
                    // archive button
                    underlayButton.add(new UnderlayButton(getResources().getString(R.string.alerts_swipe_archive), R.drawable.ic_done_black_24dp /*icon to show*/, Color.parseColor("#5BD9A4"),
                            new UnderlayButtonClickListener() {
                                @Override
                                public void onClick(int pos) {
                                    //Archive clicked
                                    mApplication.getAlertsNotificationUtils().setAlertArchived(mAdapter.getItem(pos), true);
                                    justArchivedAlert = mAdapter.getItem(pos);
                                    justArchivedPosition = pos;
                                    Snackbar snackBar = Snackbar.make(getView(), getResources().getString(R.string.alerts_archive_snack_message, justArchivedAlert.getTitle()), Snackbar.LENGTH_LONG);
                                    snackBar.setAction(getResources().getString(R.string.alerts_archive_snack_action_undo), (v) -> {
                                        if (justArchivedAlert != null) {
                                            // addItem appends when the index equals the list size
                                            // and skips an index beyond it, so a list that has
                                            // shrunk below the old position does not get the alert
                                            // back here.
                                            mAdapter.addItem(justArchivedAlert, justArchivedPosition);
                                            // the area's entries take it back too, unless they are the adapter's list
                                            if (!getArea().getEntries().contains(justArchivedAlert)) {
                                                // Clamping keeps add from throwing when the area now
                                                // holds fewer entries: with position 4 and 2
                                                // entries, the alert goes in at index 2, the end.
                                                getArea().getEntries().add(Math.min(justArchivedPosition, getArea().getEntriesCount()), justArchivedAlert);
                                            }
                                            // and keeps it out of the archive, so a reload shows it
                                            mApplication.getAlertsNotificationUtils().setAlertArchived(justArchivedAlert, false);
                                        }
                                        snackBar.dismiss();
                                    });
                                    // Any dismissal, whether by undo, timeout or a newer snackbar,
                                    // clears this snackbar's pending alert so it can't be restored
                                    // later; a newer snackbar's alert is left for its own undo.
                                    snackBar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>(){
                                        // Set when the callback is built, after justArchivedAlert
                                        // was assigned, so each callback remembers the alert its
                                        // own snackbar was shown for.
                                        private final Alert alert = justArchivedAlert;

                                        @Override
                                        public void onDismissed(Snackbar snackbar, int event) {
                                            super.onDismissed(snackbar,event);
                                            // Compares by reference. Example: archive A, then B
                                            // before A's snackbar closes; A's dismissal finds B
                                            // pending and leaves it.
                                            if (justArchivedAlert == alert) {
                                                justArchivedAlert = null;
                                                justArchivedPosition = -1;
                                            }
                                        };
                                    });
                                    snackBar.show();
                                    mAdapter.removeItem(pos);
                                    // and the area's loaded entries drop it, so the list opened again leaves it out
                                    getArea().getEntries().remove(justArchivedAlert);
                                }
                            }
                    ));
                    // mark as read button
                    underlayButton.add(new UnderlayButton(getResources().getString(R.string.alerts_swipe_read), R.drawable.ic_drafts_black_24dp /*icon to show*/, Color.parseColor("#57B8D9"),
                            new UnderlayButtonClickListener() {
                                @Override
                                public void onClick(int pos) {
                                    // Only this row is rebound after the alert is marked read.
                                    mApplication.getAlertsNotificationUtils().setAlertRead(mAdapter.getItem(pos), true);
                                    mAdapter.notifyItemChanged(pos);
                                }
                            }
                    ));

                }
            };

        }

        return view;
    }

    @Override
    protected AlertsAdapter createAdapter(Bundle savedInstanceState) {
        return new AlertsAdapter(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Mark-all-read opens a confirmation dialog instead of acting at once; any other item goes
        // to the base class.
        if (item.getItemId() == R.id.menu_alerts_mark_all_read) {
            confirmAllRead();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem allRead = menu.findItem(R.id.menu_alerts_mark_all_read);
        if (allRead != null) {
            // Read from the area each time the menu is prepared. Example: 0 unread disables the
            // item and shows the already-read title; 3 unread enables it with the mark-all-read
            // title.
            int unreadCount = getArea().getUnreadCount();
            allRead.setEnabled(unreadCount > 0);
            allRead.setTitle(unreadCount > 0 ? R.string.menu_alerts_mark_all_read : R.string.menu_alerts_all_read_already);
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void confirmAllRead() {
        owner.showDialog(new MaterialAlertDialogBuilder(owner)
                .setTitle(R.string.dialog_alerts_mark_all_read_title)
                .setMessage(R.string.dialog_alerts_mark_all_read_message)
                .setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
                    // Marks every entry the area has loaded as read for this church; Cancel only
                    // closes the dialog.
                    mApplication.getAlertsNotificationUtils().setAlertsRead(getArea().getEntries(), getChurch().getId());
                })
                .setNegativeButton(R.string.cancel, null));
    }
}
