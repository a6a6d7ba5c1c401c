/*
 * Base RecyclerView holder that keeps an optional view binding and decides at construction whether
 * the row reacts to taps. Only the binding constructor registers the holder as the row's click
 * listener, so subclasses override onClick to act. It also offers a Glide helper for small rounded
 * thumbnails.
 */
package com.vallenor.library.features.common;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.vallenor.library.R;
import com.vallenor.library.util.ThemeHelper;

public abstract class AbstractViewHolder<VDB extends ViewBinding> extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "AbstractViewHolder";

    public final VDB binding;

    /**
     * Here binding stays null and the row has no click listener, so subclasses using this
     * constructor must not read binding or rely on onClick.
     */
    public AbstractViewHolder(View itemView) {
        super(itemView);
        binding = null;
        itemView.setOnClickListener(null);
    }

    public AbstractViewHolder(VDB binding) {
        super(binding.getRoot());
        this.binding = binding;
        itemView.setOnClickListener(this);
    }

    /**
     * Called when a view created by this holder has been clicked, by default it does nothing - leave it to subclasses
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Glide ties the load to the fragment's lifecycle; the image is center-cropped before its
     * corners are rounded, and the placeholder shows until the image arrives.
     */
    protected void setSmallImage(Fragment fragment, String imageURL, ImageView imageView) {
        Glide
                .with(fragment)
                .load(imageURL)
                .placeholder(R.drawable.image_small_rounder_placeholder)
                .transform(
                        ThemeHelper.getCenterCropTransformation(),
                        ThemeHelper.getSmallRoundedCornersTransformation()
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }
}
