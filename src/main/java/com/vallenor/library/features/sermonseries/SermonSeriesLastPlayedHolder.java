/*
 * Binds the "continue listening" row of the sermon series list. It reads the last played sermon,
 * its download record and its area from the fragment, fills in the label, title and date, and
 * shows play progress with the time remaining. Tapping the row plays that sermon's audio through
 * the hosting activity. bindView ignores its item and position and rebinds from fragment state, so
 * the fragment's last-played getters must be ready before binding, and onClick needs a bind to
 * have run first.
 */
package com.vallenor.library.features.sermonseries;

import android.os.Build;
import android.view.View;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.SermonSeriesArea;
import com.vallenor.library.databinding.ListitemSermonserieslistLastplayedBinding;
import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.model.PodCast;
import com.vallenor.library.util.DateUtils;

public class SermonSeriesLastPlayedHolder extends AreaItemHolder<SermonSeriesArea, ListitemSermonserieslistLastplayedBinding, SermonSeriesListAdapter, SermonSeriesListFragment> {
    private static final String TAG = SermonSeriesLastPlayedHolder.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Set by bindViewEntry and read by onClick; it stays null until the first bind.
     */
    private PodCast lastPlayedSermon;
    
    public SermonSeriesLastPlayedHolder(ListitemSermonserieslistLastplayedBinding binding, SermonSeriesListFragment fragment) {
        super(binding, fragment);
    }

    @Override
    public void bindViewEntry() {
        lastPlayedSermon = fragment.getLastPlayedSermon();
        DownloadItem downloadItem = fragment.getLastPlayedItem();
        AbstractArea previousPlayedItemArea = fragment.getLastPlayedItemArea();

        binding.label.setText(fragment.getString(R.string.sermonserieslist_continue_listening, previousPlayedItemArea.getTitle()));
        binding.title.setText(lastPlayedSermon.getTitle());
        binding.date.setText(DateUtils.formatMediumDate(fragment.getActivity(), lastPlayedSermon.getDate()));

        binding.playProgress.setMax((int) downloadItem.getPlayDuration());
        // Progress is set only when the value changes, so a rebind at the same position does not
        // replay the animation.
        if(binding.playProgress.getProgress() != (int) downloadItem.getPlayProgress()) {
            // The animated setProgress overload needs API 24 (N) or later; older devices set the
            // value without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                binding.playProgress.setProgress((int) downloadItem.getPlayProgress(), true);
            } else {
                binding.playProgress.setProgress((int) downloadItem.getPlayProgress());
            }
        }

        // Duration and progress are treated as milliseconds; for example, 300000 minus 90000 gives
        // 210 seconds left.
        long secondsLeft = (downloadItem.getPlayDuration() - downloadItem.getPlayProgress()) / 1000;
        if (secondsLeft < 60)
            binding.playRemaining.setText(
                    fragment.getQuantityString(
                            R.plurals.fragment_sermonseries_sermon_item_play_progress_secs,
                            (int) secondsLeft
                    ));
        else {
            // Integer division floors, so 210 seconds shows as 3 minutes.
            secondsLeft = secondsLeft / 60;
            binding.playRemaining.setText(
                    fragment.getQuantityString(
                            R.plurals.fragment_sermonseries_sermon_item_play_progress_mins,
                            (int) secondsLeft
                    ));
        }
    }
    
    @Override
    public void bindView(SermonSeriesArea item, int position) {
        bindViewEntry();
    }

    @Override
    public void onClick(View view) {
        // The cast requires the fragment to be hosted by a ChurchActivity.
        lastPlayedSermon.playAudio(((ChurchActivity) fragment.getActivity()));
    }
}
