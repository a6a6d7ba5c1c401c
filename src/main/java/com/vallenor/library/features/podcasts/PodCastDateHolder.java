/*
 * Binds a podcast row: an optional month and day box, the title, and the author. The box is shown
 * only when the area does not hide dates and the adapter is sorting by date.
 */
package com.vallenor.library.features.podcasts;

import android.text.format.DateFormat;
import android.view.View;

import com.vallenor.library.databinding.ListitemGenericDateBinding;
import com.vallenor.library.features.common.DateItemDetailHolder;
import com.vallenor.library.model.PodCast;
import com.vallenor.library.util.StringUtils;

public class PodCastDateHolder extends DateItemDetailHolder<PodCast, PodCastAdapter, PodCastsFragment> {
    private static final boolean DEBUG = false;
    private static final String TAG = PodCastDateHolder.class.getSimpleName();

    /**
     * Kept so bindViewEntry can read the adapter's current sort mode on every bind.
     */
    private final PodCastAdapter podCastAdapter;

    public PodCastDateHolder(View itemView, PodCastsFragment fragment, PodCastAdapter podCastAdapter) {
        super(itemView, fragment, podCastAdapter);
        this.podCastAdapter = podCastAdapter;
    }

    public PodCastDateHolder(ListitemGenericDateBinding binding, PodCastsFragment fragment, PodCastAdapter podCastAdapter) {
        // The base holder is told whether dates are shown, which is the inverse of the area's
        // isHideDate.
        super(binding, fragment, !fragment.getArea().isHideDate(), false);
        this.podCastAdapter = podCastAdapter;
        // The month and day views are tinted once, when the holder is built, not on each bind.
        this.activity.getThemeHelper().setChurchThemeColor(binding.month, binding.day);
    }

    @Override
    public void bindViewEntry() {
        // Checked on every bind, so after changeSorting calls notifyDataSetChanged, each row shows
        // or hides its box to match the new order.
        if (!fragment.getArea().isHideDate() && podCastAdapter.isSortByDate()) {
            binding.itemDateBox.setVisibility(View.VISIBLE);
            // "MMM" gives the abbreviated month name and "dd" a zero-padded day, so day 7 shows as
            // 07.
            binding.month.setText(DateFormat.format("MMM", entry.getDate()));
            binding.day.setText(DateFormat.format("dd", entry.getDate()));
        } else {
            binding.itemDateBox.setVisibility(View.GONE);
        }

        binding.itemTitle.setText(entry.getTitle());
        // A blank author sets empty text, which also clears any text left from the row's previous
        // bind.
        binding.itemDescription1.setText(StringUtils.isNotBlank(entry.getAuthorName()) ? entry.getAuthorName() : "");
    }
}
