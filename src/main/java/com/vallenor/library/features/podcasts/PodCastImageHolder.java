/*
 * Binds one podcast list row: an image, the title, an author and date line, and a playback
 * progress bar. bindViewEntry fills the views and ends by calling setupPlayStatus with null, which
 * hides the bar. Given a DownloadItem, setupPlayStatus shows progress only while playback is
 * partway through.
 */
package com.vallenor.library.features.podcasts;

import android.os.Build;
import android.view.View;

import com.vallenor.library.databinding.PodcastImageItemBinding;
import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.model.PodCast;
import com.vallenor.library.util.DateUtils;
import com.vallenor.library.util.StringUtils;

public class PodCastImageHolder extends AreaItemHolder<PodCast, PodcastImageItemBinding, PodCastAdapter, PodCastsFragment> {

    private static final String TAG = PodCastImageHolder.class.getSimpleName();
    private static final boolean DEBUG = false;

    public PodCastImageHolder(PodcastImageItemBinding binding, PodCastsFragment fragment) {
        super(binding, fragment);
    }


    /**
     * For example, progress 30 of duration 100 shows the bar at 30/100, while progress 0 or
     * progress equal to the duration hides it. INVISIBLE keeps the row height stable.
     */
    private void setupPlayStatus(DownloadItem item) {
        if (item != null) {
            binding.playProgress.setProgressTintList(fragment.getChurch().getThemeSelector());
            binding.playProgress.setBackgroundTintList(
                    fragment.getChurch().getThemeComplementarySelector()
            );
            if (item.getPlayProgress() > 0 && item.getPlayProgress() < item.getPlayDuration()) {
                // The maximum is set only when the bar becomes visible, so a changed duration on
                // an already visible bar is not picked up.
                if (binding.playProgress.getVisibility() != View.VISIBLE) {
                    binding.playProgress.setVisibility(View.VISIBLE);
                    binding.playProgress.setMax((int) item.getPlayDuration());
                }
                // Skips the update when the value is unchanged, which avoids restarting the
                // animation.
                if (binding.playProgress.getProgress() != (int) item.getPlayProgress()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        binding.playProgress.setProgress((int) item.getPlayProgress(), true);
                    } else {
                        binding.playProgress.setProgress((int) item.getPlayProgress());
                    }
                }
                return;
            }
        }
        binding.playProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindViewEntry() {
        // Set up image
        binding.itemImage.setVisibility(View.VISIBLE);
        setSmallImage(fragment, entry.getImageURL(), binding.itemImage);

        // Update rest of views
        binding.itemTitle.setText(entry.getTitle());
        StringBuilder sb = new StringBuilder();
        // A blank author is left out, so the line is just the date; with an author "A" it reads "A
        // | " followed by the date.
        if (StringUtils.isNotBlank(entry.getAuthorName())) sb.append(entry.getAuthorName()).append(" | ");
        sb.append(DateUtils.formatMediumDate(fragment.getActivity(), entry.getDate()));
        binding.itemDescription1.setText(sb.toString());
        // Every rebind starts with the bar hidden.
        setupPlayStatus(null);
    }
}
