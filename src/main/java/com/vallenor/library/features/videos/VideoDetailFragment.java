/*
 * Shows one video in detail: a media preview (a video preview fragment or an image), title, date,
 * an optional summary, and a horizontal strip of the area's items. onItemSelected rebuilds all of
 * this once the base class accepts the item. Tapping a card in the strip calls onItemSelected
 * again, so the same fragment swaps its content instead of opening a new screen. The adapter,
 * decoration and view pool are created once and reused across selections. onCreateView inflates
 * the binding, recovers the media child after a restore and sets the slide animations.
 */
package com.vallenor.library.features.videos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.Config;
import com.vallenor.library.R;
import com.vallenor.library.area.VideosArea;
import com.vallenor.library.databinding.FragmentVideoDetailBinding;
import com.vallenor.library.features.common.AbstractItemChurchFragment;
import com.vallenor.library.features.common.HorizontalAreaItemsCardAdapter;
import com.vallenor.library.features.common.HorizontalCardListHolder;
import com.vallenor.library.media.ImageFragment;
import com.vallenor.library.model.Video;
import com.vallenor.library.util.DateUtils;
import com.vallenor.library.util.StringUtils;
import com.vallenor.library.util.ThemeHelper;
import com.vallenor.library.view.recyclerView.HorizontalSpacingtemDecorator;

public class VideoDetailFragment extends AbstractItemChurchFragment<Video, VideosArea, ChurchActivity> {

    private static final String TAG = "VideoDetailFragment";
    private static final boolean DEBUG = false;
    private FragmentVideoDetailBinding binding;

    private Video mVideo;

    private HorizontalAreaItemsCardAdapter adapter;
    private RecyclerView.ItemDecoration horizontalItemOffsetDecoration;

    private Fragment mediaFragment;

    private RecyclerView.RecycledViewPool mRecycledViewPool;
    
    @Override
    public Video getSelectedItem() {
        return mVideo;
    }

    @Override
    public boolean onItemSelected(Video video) {
        if (super.onItemSelected(video)) {

            Fragment newMediaFragment = null;

            // This reads mVideo, the field setSelectedItem stores, not the video argument. A video
            // URL wins over an image. With neither, the container is hidden and any old preview is
            // removed.
            if (mVideo.hasVideoURL()) {
                newMediaFragment = mVideo.getMedia().getPreviewFragment(this.owner);
            } else  if(mVideo.hasImageURL())
                newMediaFragment = ImageFragment.newInstance(mVideo.getImageURL(),false, ImageView.ScaleType.CENTER_CROP);

            if(newMediaFragment != null) {
                binding.mediaContainer.setVisibility(View.VISIBLE);
                // commitAllowingStateLoss lets the swap happen even after state is saved, at the
                // cost of losing it if the fragment is restored.
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.mediaContainer, newMediaFragment).commitAllowingStateLoss();

            } else {
                if(mediaFragment !=null)
                    getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).remove(mediaFragment).commitAllowingStateLoss();
                binding.mediaContainer.setVisibility(View.GONE);
            }
            // Kept so a later selection without media can remove this fragment.
            mediaFragment = newMediaFragment;

            binding.title.setText(mVideo.getTitle());
            binding.date.setText(DateUtils.formatMediumDate(owner, mVideo.getDate()));

            if (StringUtils.isNotBlank(mVideo.getSummary())) {
                binding.summary.setVisibility(View.VISIBLE);
                binding.summary.setText(mVideo.getSummaryHTML());
            } else {
                binding.summary.setVisibility(View.GONE);
            }

            final RecyclerView recyclerView = binding.horizontalViewPager;
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The first recycler view's pool is captured, and any later recycler view, for example
            // one inflated again in onCreateView, gets it back so cached card holders are reused.
            if(mRecycledViewPool == null) {
                mRecycledViewPool = recyclerView.getRecycledViewPool();
            } else {
                recyclerView.setRecycledViewPool(mRecycledViewPool);
            }

            final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();

            final int detailMarginSize = getResources().getDimensionPixelSize(R.dimen.detail_margin);
            final int horizontalSpacingtemDecoratorSize = detailMarginSize / 2;

            // Adding only when none exist stops the spacing from stacking up on every selection.
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(getHorizontalItemOffsetDecoration());
            }

            // With a banner width of 1000 px and detail_margin 40 px the spacing is 20, so
            // tileWidth = 550 - 20 = 530. tileHeight is then 530 × 9 / 16 = 298.125, plus the
            // title height and 10 dp, truncated to an int.
            final int tileWidth = (int) (Config.getBannerViewWidth(owner) * 0.55f - horizontalSpacingtemDecoratorSize);
            final int titleHeight = getResources().getDimensionPixelSize(R.dimen.pagelayout_featuredcontent_horizontal_text_size);
            final int tileHeight = (int) ((tileWidth * 9.0f / 16.0f) + titleHeight + ThemeHelper.dipToPixels(10));
            // Built only once, so the tile sizes and area passed here are fixed at the first
            // selection.
            if(adapter ==  null) {
                adapter = new HorizontalAreaItemsCardAdapter(owner, this, onClickListener,
                        tileWidth, tileHeight, getArea());
            }
            if (recyclerView.getAdapter() != adapter) {
                recyclerView.setAdapter(adapter);
            }

            params.height = tileHeight;

            recyclerView.setLayoutParams(params);
            recyclerView.setClipToPadding(false);
            // With detail_margin 40 px each side gets 40 - 10 = 30 px of padding. Clipping is off,
            // so cards scroll through that padding.
            recyclerView.setPadding(detailMarginSize - horizontalSpacingtemDecoratorSize / 2, 0, detailMarginSize - horizontalSpacingtemDecoratorSize / 2, 0);
            recyclerView.setHasFixedSize(true);

            return true;
        }
        return false;
    }

    /**
     * Casts each clicked item to Video, so the strip must only hold videos.
     */
    HorizontalCardListHolder.OnClickListener onClickListener = clickedVideo -> {
        onItemSelected((Video) clickedVideo);
    };

    private RecyclerView.ItemDecoration getHorizontalItemOffsetDecoration() {
        if (horizontalItemOffsetDecoration == null) {
            final int detailMarginSize = getResources().getDimensionPixelSize(R.dimen.detail_margin);
            final int horizontalSpacingtemDecoratorSize = detailMarginSize / 2;

            // The item spacing is a quarter of detail_margin, for example 10 px for a 40 px
            // margin.
            horizontalItemOffsetDecoration = new HorizontalSpacingtemDecorator(horizontalSpacingtemDecoratorSize / 2);
        }
        return horizontalItemOffsetDecoration;
    }

    @Override
    protected void setSelectedItem(@Nullable Video selectedItem) {
        this.mVideo = selectedItem;
    }

    public static VideoDetailFragment newInstance(Bundle args) {
        VideoDetailFragment fragment = new VideoDetailFragment();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentVideoDetailBinding.inflate(inflater, container, false);
        // After a restore the child manager has already re-added the preview, so it is fetched
        // here to be replaced or removed later.
        if(savedInstanceState != null)
            mediaFragment = getChildFragmentManager().findFragmentById(R.id.mediaContainer);

        // The same two Animation objects are shared by the title, date and summary views.
        Animation in  = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        Animation out  = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);

        binding.title.setInAnimation(in);
        binding.title.setOutAnimation(out);
        binding.date.setInAnimation(in);
        binding.date.setOutAnimation(out);
        binding.summary.setInAnimation(in);
        binding.summary.setOutAnimation(out);

        // The base class overload takes the inflated root and builds the final view from it.
        return onCreateView(binding.getRoot(), inflater, container, savedInstanceState);
    }
}
