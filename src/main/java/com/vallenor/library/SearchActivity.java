/*
 * Starts the church search and lists its results page by page. start() puts either the typed text
 * or the near-me mode into the launching intent. The overrides give the base class its adapter and
 * view model class, and onResults feeds each paged list of ChurchSearchResult to the adapter and
 * toggles the empty message. Each row shows a church's name, place and distance, and a tap opens
 * the church.
 */
package com.vallenor.library;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.viewmodel.ChurchSearchResult;
import com.vallenor.library.viewmodel.ChurchSearchViewModel;

import java.util.Locale;

/**
 * The church search: the churches of the church directory that match the text typed in the
 * church screen's search, or those near the user; a tap opens the church.
 */
public class SearchActivity extends AbstractSearchResultsActivity<SearchActivity.ResultsAdapter, ChurchSearchViewModel> {

    /** Opens the search for this text, or for the churches near the user when text is null. */
    public static void start(@NonNull Activity activity, @Nullable String text) {
        Intent intent = new Intent(activity, SearchActivity.class);
        // Exactly one extra is set: the text, or the near-me mode when the text is null; an empty
        // string still counts as text.
        if (text != null) {
            intent.putExtra(XTRA_SEARCH_TEXT, text);
        } else {
            intent.putExtra(XTRA_SEARCH_MODE, SEARCH_MODE_NEAR_ME);
        }
        activity.startActivity(intent);
    }

    @Override
    protected ResultsAdapter createAdapter() {
        return new ResultsAdapter();
    }

    @Override
    protected Class<ChurchSearchViewModel> getViewModelClass() {
        return ChurchSearchViewModel.class;
    }

    @Override
    protected void onResults(PagedList<ChurchSearchResult> result) {
        mAdapter.submitList(result);
        // The empty message shows for a null or empty list; submitList(null) also clears the rows.
        mEmptyMessageText.setVisibility(result == null || result.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** One row a church: name, place and distance; a tap opens it. */
    class ResultsAdapter extends PagedListAdapter<ChurchSearchResult, ResultHolder> {
        /**
         * An inner, non-static class, so rows can use the activity's getString and
         * goChurchFromSearch.
         */
        ResultsAdapter() {
            // The DIFF callback lets the adapter work out which rows changed between successive
            // lists.
            super(ChurchSearchResult.DIFF);
        }

        @NonNull
        @Override
        public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_church_search_result, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
            ChurchSearchResult church = getItem(position);
            // A null item is a placeholder not loaded yet; the row is left as it was.
            if (church == null) {
                return;
            }
            holder.name.setText(church.getName());
            holder.place.setText(church.getPlace());
            Double km = church.getDistanceKm();
            // A distance of 3.456 km becomes "3.5" (or "3,5" under a comma-decimal locale) inside
            // the distance string. A null distance blanks the text, so a recycled row does not
            // keep another church's distance.
            holder.distance.setText(km == null ? "" : getString(R.string.activity_search_results_distance, String.format(Locale.getDefault(), "%.1f", km)));
            // The listener is set again on every bind, so a tap always opens the church bound
            // last.
            holder.itemView.setOnClickListener(v -> goChurchFromSearch(church.getId()));
        }
    }

    /**
     * Looks up the three text views once per row view, so binding only sets their text.
     */
    static class ResultHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView place;
        final TextView distance;

        ResultHolder(View view) {
            super(view);
            name = view.findViewById(R.id.church_name);
            place = view.findViewById(R.id.church_place);
            distance = view.findViewById(R.id.church_distance);
        }
    }
}
