/*
 * Lists the church's downloads from DownloadItemViewModel's live data in a RecyclerView whose
 * adapter reads the fragment's items list. The observer refills that list on each emission,
 * keeping only rows with a download status, redraws every row and shows the empty text when none
 * remain. Each row resolves its church, its area and, for feed areas, its entry from the item's
 * stored ids, and takes its title from the entry or the url. Tapping the status glyph hands the
 * item and its area id to the view model for deletion.
 */
package com.vallenor.library.features.downloads;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tonyodev.fetch2.Status;
import com.vallenor.library.ChurchActivity;
import com.vallenor.library.LibApplication;
import com.vallenor.library.R;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.area.AbstractBasicFeedArea;
import com.vallenor.library.area.DownloadsArea;
import com.vallenor.library.databinding.DownloadItemBinding;
import com.vallenor.library.databinding.DownloadItemBindingImpl;
import com.vallenor.library.downloadManager.DownloadItemViewModel;
import com.vallenor.library.downloadManager.db.DownloadItem;
import com.vallenor.library.features.common.AbstractFragment;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Entry;
import com.vallenor.library.repository.ChurchRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads of the church (DownloadItemBinding rows): title, area, size, progress, and the
 * status glyph that stops a running download or deletes a downloaded file.
 */
public class DownloadsFragment extends AbstractFragment<DownloadsArea, ChurchActivity> {

    /**
     * Shared by the observer and the adapter; only the live data observer fills it, on the main
     * thread.
     */
    private final List<DownloadItem> items = new ArrayList<>();
    /**
     * Used by the adapter's click handlers too; it is set in onCreateView before any row can bind.
     */
    private DownloadItemViewModel viewModel;
    private TextView emptyView;

    /**
     * args must carry the church id under XTRA_CHURCH_ID, which onCreateView reads.
     */
    public static DownloadsFragment newInstance(Bundle args) {
        DownloadsFragment fragment = new DownloadsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_downloads, container, false);
        emptyView = root.findViewById(R.id.no_downloads);
        RecyclerView list = root.findViewById(R.id.itemsRecyclerView);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        // Scoped to this fragment, so it outlives configuration changes of the fragment's view.
        viewModel = new ViewModelProvider(this).get(DownloadItemViewModel.class);
        String churchId = requireArguments().getString(LibApplication.XTRA_CHURCH_ID);
        viewModel.getDownloadItems(churchId).observe(getViewLifecycleOwner(), downloadItems -> {
            items.clear();
            for (DownloadItem item : downloadItems) {
                // rows that only keep a play position are no downloads
                if (item.getDownloadStatus() != Status.NONE.getValue()) {
                    items.add(item);
                }
            }
            // The list is rebuilt whole on each emission, so every row is redrawn instead of
            // diffed.
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        });
        return root;
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final DownloadItemBinding binding;

        Holder(DownloadItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * A field initializer, so the adapter exists before onCreateView attaches it.
     */
    private final RecyclerView.Adapter<Holder> adapter = new RecyclerView.Adapter<Holder>() {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_download_item_layout, parent, false);
            // Binds the already inflated row view directly, with no binding component.
            DownloadItemBinding binding = new DownloadItemBindingImpl(null, view);
            // The status glyphs are characters of the FontAwesome asset font, loaded for each new
            // holder.
            binding.statusGlyph.setTypeface(android.graphics.Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/FontAwesome.ttf"));
            // This list has no selection, so the row's checkbox stays hidden.
            binding.checkbox.setVisibility(View.GONE);
            return new Holder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            DownloadItem item = items.get(position);
            DownloadItemBinding b = holder.binding;
            // The church and area are rebuilt from the stored ids on every bind; the area can be
            // null, and the area label is then cleared.
            Church church = ChurchRepository.createChurch(item.getChurchId());
            AbstractArea area = church.getAreaById(item.getAreaId());
            // Only a feed area can give an entry, and only when the item has an item id; otherwise
            // entry stays null.
            Entry entry = area instanceof AbstractBasicFeedArea && item.getItemId() != null
                    ? ((AbstractBasicFeedArea<?>) area).getEntryById(item.getItemId()) : null;
            String url = item.getUrl();
            // Without an entry title, the text after the last slash is shown, e.g. "talk.mp3" for
            // ".../media/talk.mp3"; a url with no slash is shown whole, since lastIndexOf gives
            // -1.
            b.title.setText(entry != null && entry.getTitle() != null ? entry.getTitle() : url.substring(url.lastIndexOf('/') + 1));
            b.area.setText(area != null ? area.getTitle() : null);
            b.details.setText(getString(R.string.downloads_details,
                    Formatter.formatShortFileSize(requireContext(), item.getDownloadedBytes()),
                    Formatter.formatShortFileSize(requireContext(), item.getSize())));
            DownloadItem.StatusData status = item.getStatusIconAndLabel();
            b.statusGlyph.setText(status.iconString);
            b.statusGlyph.setContentDescription(status.status);
            // The progress bar shows only while the status is DOWNLOADING.
            boolean running = item.getDownloadStatus() == Status.DOWNLOADING.getValue();
            b.progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
            // The max is at least 1, so a size of 0 still gives a valid bar; the long values are
            // cast to int, so the bar is exact only for files under 2^31 bytes.
            b.progressBar.setMax((int) Math.max(item.getSize(), 1));
            b.progressBar.setProgress((int) item.getDownloadedBytes());
            // Dividers go between rows, not after the last one.
            b.divider.setVisibility(position < items.size() - 1 ? View.VISIBLE : View.GONE);
            // The listener captures this bind's item and church, so a reused holder gets a new one
            // on each bind.
            b.statusGlyph.setOnClickListener(v -> viewModel.deleteDownloadItemsFromArea(church, item.getAreaId(), item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };
}
