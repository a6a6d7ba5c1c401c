/*
 * Shows one podcast episode in detail and drives its play, notes, download and share buttons. When
 * an item is selected, onItemSelected swaps a video preview or image into the media container,
 * fills the text views, and enables each button according to which URLs the episode has. Download
 * state arrives through the item's observer in setupDownloadStatus, which switches between the
 * text and image download buttons and keeps the latest DownloadItem for onClick, which uses it to
 * choose between starting and deleting a download. The binding is built once in onCreateView and
 * reused until onDestroy, and setChurch writes into it when no item is selected yet, so it relies
 * on the view already existing.
 */
package com.vallenor.library.features.podcasts;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.common.util.UnstableApi;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.area.AbstractFeedArea;
import com.vallenor.library.area.NotesArea;
import com.vallenor.library.area.SermonSeriesArea;
import com.vallenor.library.databinding.FragmentPodcastDetailBinding;
import com.vallenor.library.downloadManager.DownloadItemViewModel;
import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.features.common.AbstractItemChurchFragment;
import com.vallenor.library.media.ImageFragment;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Icon;
import com.vallenor.library.model.Note;
import com.vallenor.library.model.PodCast;
import com.vallenor.library.util.DateUtils;
import com.vallenor.library.util.ShareHelper;
import com.google.android.material.button.MaterialButton;
import com.tonyodev.fetch2.Status;

import java.util.HashMap;
import java.util.Map;

public class PodCastDetailFragment extends AbstractItemChurchFragment<PodCast, AbstractFeedArea<PodCast, ?>, ChurchActivity> implements View.OnClickListener {

    private static final String TAG = PodCastDetailFragment.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Fixed font glyphs for the play and notes buttons, tinted with the church theme color by
     * setButtonIcon.
     */
    private static final Icon PLAY_ICON = new Icon(Icon.TYPE.FONTAWESOME_FONT, 0xf028);
    private static final Icon NOTES_ICON = new Icon(Icon.TYPE.FONTAWESOME_FONT, 0xf044);
    /**
     * Static cache shared by every instance and keyed only by glyph code, so each drawable keeps
     * the theme color that was in effect when it was first built.
     */
    private static final Map<Integer, Drawable> downloadIcons = new HashMap<>();

    private FragmentPodcastDetailBinding binding;

    private PodCast mPodCast;
    private DownloadItemViewModel mDownloadItemViewModel;
    /**
     * Latest record passed to setupDownloadStatus; null means there is no download for the current
     * episode, which onClick treats as Status.NONE.
     */
    private DownloadItem downloadItem = null;
    /**
     * Child fragment currently in mediaContainer, kept so that selecting an episode without media
     * can remove it.
     */
    private Fragment mediaFragment;
    private NotesArea notesArea;

    @Override
    public PodCast getSelectedItem() {
        return mPodCast;
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public boolean onItemSelected(PodCast item) {
        // The view is refilled only when the base class accepts the selection; otherwise false is
        // returned and the screen is left unchanged.
        if (super.onItemSelected(item)) {
            Fragment media = null;
            // Video takes precedence: an episode with both a video and an image URL shows the
            // video preview.
            if (mPodCast.hasVideoURL()) {
                media = mPodCast.getMedia().getPreviewFragment(owner);
            } else if (mPodCast.hasImageURL()) {
                media = ImageFragment.newInstance(mPodCast.getImageURL(), false, ImageView.ScaleType.CENTER_CROP);
            }
            if (media != null) {
                binding.mediaContainer.setVisibility(View.VISIBLE);
                // commitAllowingStateLoss lets the swap go through even if the fragment's state
                // has already been saved, instead of throwing.
                getChildFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.mediaContainer, media)
                        .commitAllowingStateLoss();
            } else {
                // The old fragment needs explicit removal only here, because replace already
                // discards it when there is new media.
                if (mediaFragment != null) {
                    getChildFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                            .remove(mediaFragment)
                            .commitAllowingStateLoss();
                }
                binding.mediaContainer.setVisibility(View.GONE);
            }
            // Remembered so that the next selection knows what it has to remove.
            mediaFragment = media;

            // Build series title
            if (getArea() instanceof SermonSeriesArea) {
                binding.seriesTitle.setText(getArea().getLongTitle());
                binding.seriesTitle.setVisibility(View.VISIBLE);
                // Selecting the view lets a marquee-ellipsized TextView scroll.
                binding.seriesTitle.setSelected(true);
            } else binding.seriesTitle.setVisibility(View.GONE);

            // Build title
            binding.title.setText(mPodCast.getTitle());
            binding.title.setSelected(true);

            // Build author name
            binding.authorName.setText(mPodCast.getAuthorName() != null ? mPodCast.getAuthorName() : "");

            // Build date
            binding.date.setText(DateUtils.formatMediumDate(owner, mPodCast.getDate()));

            // Configure media buttons
            binding.playButton.setLongClickable(false);
            // Play and download require an audio URL, notes requires an alternate URL, and share
            // is always enabled once an item is shown.
            enableButton(mPodCast.hasAudioURL(), binding.playButton);
            enableButton(item.hasAlternateURL(), binding.notesButton);
            enableButton(mPodCast.hasAudioURL(), binding.downloadButton);
            // Resets the buttons to the plain download state so the previous episode's status
            // isn't shown before the observer reports.
            setupDownloadStatus(null);
            // Bound to the view lifecycle, so each update re-renders the buttons only while the
            // view exists.
            item.observeDownload(mDownloadItemViewModel, getViewLifecycleOwner(), this::setupDownloadStatus);
            enableButton(true, binding.shareButton);

            // Build summary
            binding.summary.setText(mPodCast.getSummaryHTML());

            return true;
        }
        return false;
    }

    @Override
    protected void setSelectedItem(@Nullable PodCast item) {
        mPodCast = item;
    }

    /**
     * Disabled views are dimmed to half opacity as well as made unclickable.
     */
    private void enableButton(boolean isEnabled, View... views) {
        for (View view: views) {
            view.setAlpha(isEnabled ? 1f : 0.5f);
            view.setEnabled(isEnabled);
        }
    }

    public static PodCastDetailFragment newInstance(Bundle args) {
        PodCastDetailFragment f = new PodCastDetailFragment();
        f.setArguments(args);
        f.setHasOptionsMenu(true);
        return f;
    }

    private void setButtonIcon(MaterialButton button, Icon icon) {
        button.setIcon(
                icon.getDrawable(Icon.SIZE.PLAYER_BUTTON, getChurch().getThemeColor())
        );
    }

    /**
     * The item is stored before the isAdded check so that onClick always sees the latest state,
     * even if rendering is skipped because the fragment is detached.
     */
    private void setupDownloadStatus(DownloadItem item) {
        downloadItem = item;
        if (!isAdded()) return;

        DownloadItem.StatusData status = null;
        if (item != null) {
            // Pending and active downloads use the compact image button, and also the progress bar
            // when the total size is known.
            if (item.getDownloadStatus() == Status.QUEUED.getValue() ||
                item.getDownloadStatus() == Status.ADDED.getValue() ||
                item.getDownloadStatus() == Status.DOWNLOADING.getValue()) {
                binding.imageDownloadButton.setVisibility(View.VISIBLE);
                binding.downloadButton.setVisibility(View.GONE);
                // A size of 0 means the total is unknown, so the bar is hidden rather than given a
                // zero maximum.
                if (item.getSize() > 0) {
                    binding.downloadButtonProgressBar.setVisibility(View.VISIBLE);
                    binding.downloadButtonProgressBar.setMax((int) item.getSize());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        binding.downloadButtonProgressBar.setProgress((int) item.getDownloadedBytes(), true);
                    } else {
                        binding.downloadButtonProgressBar.setProgress((int) item.getDownloadedBytes());
                    }
                } else {
                    binding.downloadButtonProgressBar.setVisibility(View.GONE);
                }
                // A running download offers stop; ADDED and QUEUED show the item's own icon and
                // label.
                status = item.getDownloadStatus() == Status.DOWNLOADING.getValue() ? DownloadItem.getStopStatusIconAndLabel() : item.getStatusIconAndLabel();
            } else {
                // A finished download offers delete; other states such as failed or paused use the
                // item's own label with the full-size button.
                status = item.getDownloadStatus() == Status.COMPLETED.getValue() ? DownloadItem.getDeleteStatusIconAndLabel() : item.getStatusIconAndLabel();
                binding.downloadButtonProgressBar.setVisibility(View.GONE);
                binding.imageDownloadButton.setVisibility(View.GONE);
                binding.downloadButton.setVisibility(View.VISIBLE);
            }
        } else {
            status = DownloadItem.getDownloadIconAndLabel();
            binding.downloadButtonProgressBar.setVisibility(View.GONE);
            binding.imageDownloadButton.setVisibility(View.GONE);
            binding.downloadButton.setVisibility(View.VISIBLE);
        }

        if (status != null) {
            // Builds and caches the drawable on first use of a glyph code, then reuses it for
            // every later update.
            Drawable icon = downloadIcons.get(status.iconCode);
            if (icon == null) {
                icon = new Icon(Icon.TYPE.FONTAWESOME_FONT, status.iconCode)
                        .getDrawable(Icon.SIZE.PLAYER_BUTTON, getChurch().getThemeColor());
                downloadIcons.put(status.iconCode, icon);
            }
            binding.imageDownloadButton.setImageDrawable(icon);
            binding.downloadButton.setIcon(icon);
            binding.downloadButton.setText(status.status);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String tooltipText;
                // These are identity comparisons against the shared StatusData objects from the
                // getters; anything else, including an item's own labels, gets the stop hint.
                if (status == DownloadItem.getDownloadIconAndLabel()) {
                    tooltipText = getString(R.string.podcast_download_button_hint);
                } else if (status == DownloadItem.getDeleteStatusIconAndLabel()) {
                    tooltipText = getString(R.string.podcast_delete_button_hint);
                } else {
                    tooltipText = getString(R.string.podcast_stop_button_hint);
                }
                binding.imageDownloadButton.setTooltipText(tooltipText);
                binding.downloadButton.setTooltipText(tooltipText);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive before any episode is selected are ignored.
        if (mPodCast == null) return;

        int id = view.getId();
        if (id == R.id.playButton) {
            mPodCast.playAudio(owner);

        } else if (id == R.id.notesButton) {
            // An in-app note with the same URL is preferred; if the notes area is missing, not yet
            // loaded or has no match, the URL is opened instead.
            if (notesArea != null && notesArea.isLoaded()) {
                Note note = notesArea.getNoteByUrl(mPodCast.getAlternateURL());
                if (note != null) {
                    notesArea.showEntry(owner, note, null);
                    return;
                }
            }
            owner.goUrl(mPodCast.getAlternateURL(), null, getArea());

        } else if (id == R.id.downloadButton || id == R.id.imageDownloadButton) {
            // The action runs only after the permission callback fires, and it reads downloadItem
            // at that moment rather than at click time.
            owner.getPermissionsUtils().checkWriteStoragePermission(() -> {
                Status downloadItemStatus = Status.NONE;
                if (downloadItem != null) downloadItemStatus = Status.valueOf(downloadItem.getDownloadStatus());
                // FAILED, NONE, CANCELLED, DELETED and REMOVED start a new download; pending,
                // running, paused and completed downloads are deleted.
                switch (downloadItemStatus) {
                    case FAILED:
                    case NONE:
                    case CANCELLED:
                    case DELETED:
                    case REMOVED:
                        mPodCast.postDownload(getArea());
                        break;
                    case ADDED:
                    case QUEUED:
                    case DOWNLOADING:
                    case PAUSED:
                    case COMPLETED:
                        mDownloadItemViewModel
                                .deleteDownloadItemsFromArea(getChurch(), getArea().getId(), downloadItem);
                        // Resets the buttons immediately rather than waiting for the observer to
                        // report the deletion.
                        setupDownloadStatus(null);
                        break;
                }
            });

        } else if (id == R.id.shareButton) {
            String subject = mPodCast.getTitle();

            String htmlMessage = getString(R.string.fragment_podcast_share_podcast_title_html, mPodCast.getSummary());
            StringBuilder sb = new StringBuilder(htmlMessage);

            String textMessage = getString(R.string.fragment_podcast_share_podcast_title_text, mPodCast.getSummary());
            // The shared body starts from the plain-text summary line, and video and audio URL
            // lines are appended when present.
            sb = new StringBuilder(textMessage);

            if (mPodCast.hasVideoURL()) {
                htmlMessage = getString(R.string.fragment_podcast_share_podcast_video_html, mPodCast.getVideoURL());
                sb.append(getString(R.string.fragment_podcast_share_podcast_video_text, mPodCast.getVideoURL()));
            }
            if (mPodCast.hasAudioURL()) {
                sb.append(getString(R.string.fragment_podcast_share_podcast_audio_text, mPodCast.getAudioURL()));
            }

            new ShareHelper(owner, subject, sb.toString()).share();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both entries report the menu item as handled even when no episode is selected.
        if (id == R.id.menu_play_video) {
            if (mPodCast != null) mPodCast.playVideo(owner);
            return true;
        } else if (id == R.id.menu_play_audio) {
            if (mPodCast != null) mPodCast.playAudio(owner);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = new MenuInflater(getActivity());
        int id = v.getId();
        // Only the play button gets a context menu, offering video or audio playback.
        if (id == R.id.playButton) inflater.inflate(R.menu.menu_podcast_context_player, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The binding survives view recreation, so the view model, inflation and listeners are set
        // up only on the first call after creation or onDestroy.
        if (binding == null) {
            mDownloadItemViewModel = new ViewModelProvider(this).get(DownloadItemViewModel.class);
            binding = FragmentPodcastDetailBinding.inflate(inflater, container, false);
            binding.playButton.setOnClickListener(this);
            binding.notesButton.setOnClickListener(this);
            binding.downloadButton.setOnClickListener(this);
            binding.imageDownloadButton.setOnClickListener(this);
            binding.shareButton.setOnClickListener(this);

            // After a restore, recovers the child fragment the system re-attached, so that a later
            // media-less selection can remove it.
            if (savedInstanceState != null) mediaFragment = getChildFragmentManager().findFragmentById(R.id.mediaContainer);
        }
        // Hands the prebuilt root to the base class overload, which produces the returned view.
        return onCreateView(binding.getRoot(), inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDownloadItemViewModel = null;
        binding = null;
    }

    @Override
    public void setChurch(@Nullable Church church) {
        super.setChurch(church);
        if (church != null) {
            // May be null when the church has no area of that type; onClick checks for this before
            // using it.
            notesArea = (NotesArea) church.getAreaByType("notedoc");

            // Set up button graphics and disable buttons (by default)
            if (getSelectedItem() == null) {
                setButtonIcon(binding.playButton, PLAY_ICON);
                setButtonIcon(binding.notesButton, NOTES_ICON);
                enableButton(false, binding.playButton, binding.notesButton, binding.downloadButton, binding.shareButton);
            }
        }
    }
}
