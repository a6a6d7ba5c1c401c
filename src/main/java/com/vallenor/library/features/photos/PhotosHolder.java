/*
 * Binds one photo album row: the title, the summary, and a small image. The second description
 * line is always hidden, and the title's margins change depending on whether the summary is blank.
 */
package com.vallenor.library.features.photos;

import android.view.View;
import android.widget.LinearLayout;

import com.vallenor.library.area.PhotoAlbumArea;
import com.vallenor.library.databinding.ListitemGenericImageBinding;
import com.vallenor.library.features.common.AreaItemHolder;
import com.vallenor.library.util.StringUtils;

public class PhotosHolder extends AreaItemHolder<PhotoAlbumArea, ListitemGenericImageBinding, PhotoAdapter, PhotosFragment> {

    public PhotosHolder(View itemView, PhotosFragment fragment, PhotoAdapter adapter) {
        super(itemView, fragment, adapter);
    }

    public PhotosHolder(ListitemGenericImageBinding binding, PhotosFragment fragment) {
        super(binding, fragment);
    }

    @Override
    public void bindViewEntry() {
        binding.itemTitle.setText(entry.getTitle());
        binding.itemDescription1.setText(entry.getSummary());
        binding.itemDescription2.setVisibility(View.GONE);

        // Title margins depend on whether a summary is shown below it
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Margins are written in dp and multiplied by density to get pixels; at density 2.0, 10 dp
        // becomes 20 px. The cast requires the title's parent to be a LinearLayout, or it throws
        // ClassCastException.
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) binding.itemTitle.getLayoutParams();

        // With a blank summary, the title gets 10 dp above, right and below, and the empty
        // description line is removed from layout.
        if (StringUtils.isBlank(entry.getSummary())) {
            int pixels = (int) (scale * 10.0f);
            titleParams.setMargins(0, pixels, pixels, pixels);
            // Setting the params back requests a new layout using the changed margins.
            binding.itemTitle.setLayoutParams(titleParams);
            binding.itemDescription1.setVisibility(View.GONE);
        } else {
            // With a summary, the margins are 0 dp top, 10 dp right and 2 dp bottom; the int cast
            // truncates, so at density 1.5 the 2 dp bottom becomes 3 px.
            titleParams.setMargins(0, (int) (0.0f * scale), (int) (10.0f * scale), (int) (scale * 2.0f));
            binding.itemDescription1.setText(entry.getSummary());
            binding.itemDescription1.setVisibility(View.VISIBLE);
        }

        // setSmallImage is inherited from AreaItemHolder and loads the album image into the row.
        setSmallImage(fragment, entry.getImageURL(), binding.itemImage);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
