/*
 * Supplies the prayer wall list with its rows. The base adapter is handed the fragment, and this
 * class only builds the holder for each row.
 */
package com.vallenor.library.features.prayerwall;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.vallenor.library.area.PrayerWallArea;
import com.vallenor.library.databinding.ListitemGenericDateBinding;
import com.vallenor.library.features.common.AbstractAreaItemsAdapter;
import com.vallenor.library.model.PrayRequest;

/**
 * The requests of the prayer wall, one dated row each (PayerWallHolder).
 */
public class ChurchPrayRequestAdapter extends AbstractAreaItemsAdapter<PrayRequest, PrayerWallArea, PayerWallHolder, PrayerWallFragment> {

    public ChurchPrayRequestAdapter(PrayerWallFragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public PayerWallHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed but attachToRoot is false, so the row's layout params are resolved
        // against the list while the RecyclerView adds the row itself.
        return new PayerWallHolder(ListitemGenericDateBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false), fragment);
    }
}
