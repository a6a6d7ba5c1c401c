/*
 * Shows the prayer wall as a pull-to-refresh list whose rows come from ChurchPrayRequestAdapter. A
 * tap on a row opens a dialog with the request. Committing to pray and posting a new request both
 * go through PrayerWallViewModel, which runs the network work in the background and hands back a
 * LiveData. The fragment observes that LiveData with its view lifecycle and answers with a toast.
 * After a post that is on the wall at once, the list is reloaded, while a moderated post only gets
 * a notice.
 */
package com.vallenor.library.features.prayerwall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.vallenor.library.R;
import com.vallenor.library.area.PrayerWallArea;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.features.common.AbstractFragment;
import com.vallenor.library.features.common.AbstractPullToRefreshListAreaFragment;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.PrayRequest;
import com.vallenor.library.util.StringUtils;

/**
 * The prayer wall: the church's prayer requests (month, day, title, author). A tap shows the
 * request with its "commit to pray" button; the menu posts a new request under the name kept for
 * the church (PrayerWallUtils), which waits for the church's approval when the church moderates
 * its wall and is on the wall at once otherwise.
 */
public class PrayerWallFragment extends AbstractPullToRefreshListAreaFragment<PrayRequest, PrayerWallArea, PrayerWallFragment, PayerWallHolder> {

    /**
     * Created on first use by getPrayerWallViewModel and then reused, so every dialog of this
     * fragment talks to the same view model.
     */
    private PrayerWallViewModel prayerWallViewModel;

    public static PrayerWallFragment newInstance(Bundle args) {
        PrayerWallFragment fragment = new PrayerWallFragment();
        fragment.setArguments(args);
        // Without this the fragment's onCreateOptionsMenu is not called, and the "new request"
        // item never appears.
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    protected AbstractAreaItemsAdapter<PrayRequest, PrayerWallArea, PayerWallHolder, ? extends AbstractPullToRefreshListAreaFragment<PrayRequest, PrayerWallArea, PrayerWallFragment, PayerWallHolder>> createAdapter(Bundle savedInstanceState) {
        return new ChurchPrayRequestAdapter(this);
    }

    @NonNull
    public PrayerWallViewModel getPrayerWallViewModel() {
        if (prayerWallViewModel == null) {
            // Scoped to this fragment, so the view model lives as long as the fragment does, not
            // the activity.
            prayerWallViewModel = new ViewModelProvider(this).get(PrayerWallViewModel.class);
        }
        return prayerWallViewModel;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prayerwall, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_prayerwall_new_request) {
            showNewRequestDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The request with its text and author, and the button that commits the user to pray for it.
     */
    @Override
    public void selectEntry(PrayRequest request) {
        Church church = getChurch();
        // Shows nothing once the fragment is no longer live for its owner, or when no church is
        // loaded, because the labels below need the church.
        if (!AbstractFragment.Companion.isLiveFragment(owner, this) || church == null) {
            return;
        }
        // The author line is only added when there is a name. For example, an author of "Ann"
        // gives the suffix "\n\n— Ann", and a blank author gives an empty suffix.
        String author = StringUtils.isNotBlank(request.getAuthor()) ? "\n\n— " + request.getAuthor() : "";
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(owner)
                .setTitle(request.getTitle())
                .setMessage(request.getContentOrSummaryHTML() + author)
                .setNegativeButton(church.getCustomLabel(Church.CUSTOM_LABEL.close, R.string.cancel), null);
        // A committed request gets an extra note and no positive button, so the user cannot commit
        // to it a second time from this dialog.
        if (request.isAlreadyCommited()) {
            builder.setMessage(request.getContentOrSummaryHTML() + author + "\n\n" + getString(R.string.prayerwall_already_praying));
        } else {
            // The count is the prayer count from PrayerWallUtils.commitToPray, which is 0 when the
            // server failed. So any count above 0 means success, and 0 shows the failure toast.
            builder.setPositiveButton(church.getCustomLabel(Church.CUSTOM_LABEL.wallLikeButtonText, R.string.prayerwall_pray),
                    (dialog, which) -> getPrayerWallViewModel().commitToPray(church, request).observe(getViewLifecycleOwner(), count ->
                            owner.infoToast(count > 0 ? R.string.prayerwall_commit_to_pray_thank_you : R.string.prayerwall_commit_to_pray_failed)));
        }
        // The dialog is built from the church's custom labels, falling back to the default strings
        // when the church has none.
        owner.showDialog(builder);
    }

    private void showNewRequestDialog() {
        Church church = getChurch();
        // Without a church there is no settings key for the stored name and no server URL, so no
        // dialog is shown.
        if (church == null) {
            return;
        }
        // There is no parent view yet, because the form becomes the dialog's content view.
        View form = LayoutInflater.from(owner).inflate(R.layout.dialog_prayerwall_request, null);
        EditText name = form.findViewById(R.id.prayerwall_name);
        EditText title = form.findViewById(R.id.prayerwall_title);
        EditText content = form.findViewById(R.id.prayerwall_content);
        // Prefills the name the user last posted under for this church. postRequest stores the
        // name again on every post.
        name.setText(mApplication.getPrayerWallUtils().getName(church));
        // The positive button is given a null listener here and gets its own click listener below.
        // A listener set through the builder would close the dialog on every click, even when the
        // title is blank.
        AlertDialog dialog = owner.showDialog(new MaterialAlertDialogBuilder(owner)
                .setTitle(R.string.prayerwall_new_request)
                .setView(form)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.prayerwall_new_request_post, null));
        // the dialog stays open until the request has a title
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (StringUtils.isBlank(title.getText().toString())) {
                title.setError(getString(R.string.prayerwall_new_request_no_title));
                return;
            }
            // The dialog closes before the post is sent, so a slow network does not keep the form
            // on screen.
            dialog.dismiss();
            // The LiveData emits once: null when the post failed, true when it waits for the
            // church's approval, and false when it is on the wall.
            getPrayerWallViewModel().postRequest(church, name.getText().toString(), title.getText().toString(), content.getText().toString())
                    .observe(getViewLifecycleOwner(), pending -> {
                        if (pending == null) {
                            owner.warningToast(R.string.prayerwall_new_request_failed);
                        } else if (pending) {
                            owner.infoToast(R.string.prayerwall_new_request_moderated);
                        } else {
                            owner.infoToast(R.string.prayerwall_new_request_posted);
                            // Only a post that is already on the wall changes the feed, so only
                            // this case reloads the list.
                            refreshList(0);
                        }
                    });
        });
    }
}
