/*
 * Loads a banner image from a URL into an ImageView inside a container view, sizes the view to the
 * image's aspect ratio at a configured width, and hides the container when the URL is blank or the
 * load fails. setBanner first cancels any earlier target for the same banner and registers a new
 * BannerTarget in the targets map. It then runs two Glide requests: one decodes only the image's
 * Size, which is stored per URL, and if that succeeds a bitmap request with
 * KeepAspectRatioTransformation delivers into the target. The target then either sets the view's
 * layout size at once or animates its height, and reports to an optional BannerListener. The
 * targets map is the shared state that lets late callbacks of a replaced or cancelled target see
 * that they no longer own the banner.
 */
package com.vallenor.library.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.util.Util;
import com.vallenor.library.Config;
import com.vallenor.library.LibAbstractActivity;
import com.vallenor.library.R;
import com.vallenor.library.model.ClickTarget;
import com.google.android.material.appbar.AppBarLayout;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance serves one activity: the banner width and height come from Config for that owner,
 * and banner clicks are handed to the owner's handleClick.
 */
public class BannerHelper {

    @SuppressWarnings("unused")
    private static final String TAG = "BannerHelper";

    /**
     * Set to true for debugging
     */
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    /**
     * Returns the height that keeps the bitmap's aspect ratio at newWidth, computed as newWidth *
     * height / width in float; for an 800x200 bitmap and newWidth 1080 the ratio is 0.25 and the
     * result is 270.0. Callers truncate it with an int cast.
     */
    private static float calculateHeight( Bitmap image, int newWidth ) {
        float width = image.getWidth();
        float height = image.getHeight();
        float ratioBitmap = height / width;
        return (float)newWidth * ratioBitmap;
    }

    /**
     * Optional callbacks for one banner load; every method has a no-op default, so a listener
     * overrides only what it needs. Returning false from onImageReceivedCheck rejects a loaded
     * bitmap, which the targets then handle as an error with the URL as the reason.
     */
    public interface BannerListener {
        default void onImageReceived(ImageView banner, Bitmap image, int width, int height) {}
        default boolean onImageReceivedCheck(ImageView banner, Bitmap image, String url) { return true; }
        default void onError(ImageView banner, String reason) {}
        default void onFinish(Bitmap bm) {}
    }

    /**
     * Target for the non-animated path: once the bitmap arrives it sizes the view in one step
     * through setImageViewSize and reports completion right away.
     */
    private class KeepAspectRatioBannerTarget extends BannerTarget {
        private static final String ID = "com.vallenor.library.util.BannerHelper.KeepAspectRatioBannerTarget";

        public KeepAspectRatioBannerTarget(View containerView, ImageView bannerView, String url, ClickTarget clickTarget, BannerListener listener) {
            super(containerView, bannerView, url, clickTarget, listener);
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            // The base class has already put the bitmap into the view here, before the cancelled
            // check and before the listener may reject it.
            super.onResourceReady(resource, transition);
            // A cancelled target is neither sized nor reported: a newer target owns the banner.
            if ( cancelled ) {
                finish();
                return;
            }

            // A rejected bitmap goes down the error path, which hides the container.
            if ( onImageReceivedCheck( bannerView, resource, url ) ) {
                setImageViewSize( bannerView, resource, clickTarget );
                onFinish(resource);
            } else {
                this.onError( bannerView, url );
            }
        }

        /**
         * Every instance of this class equals every other and shares one fixed hash.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof KeepAspectRatioBannerTarget;
        }

        @Override
        public int hashCode() {
            return 239136341;
        }

        @Override
        public void onError(ImageView banner, String reason) {
            // super should not show anything
            super.onError(banner, reason);
            // always set the container to gone
            this.containerView.setVisibility( View.GONE );
        }
    }

    /**
     * Target for the animated path: it passes a height computed from bannerWidth to
     * animateBannerGrow, and completion is reported only when the grow animation ends.
     */
    private class KeepAspectRatioBannerAnimatingTarget extends BannerTarget {
        private static final String ID = "com.vallenor.library.util.BannerHelper.KeepAspectRatioBannerAnimatingTarget";

        public KeepAspectRatioBannerAnimatingTarget(View containerView, ImageView bannerView, String url, ClickTarget clickTarget, BannerListener listener) {
            super(containerView, bannerView, url, clickTarget, listener );
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            super.onResourceReady(resource, transition);
            // A cancelled target is neither sized nor reported: a newer target owns the banner.
            if ( cancelled ) {
                finish();
                return;
            }

            if ( onImageReceivedCheck( bannerView, resource, url ) ) {
                // This height only serves as the start height when the view is still 0 tall;
                // realAnimateBannerGrow computes the end height itself from the same width and
                // bitmap.
                int height = (int) calculateHeight(resource, bannerWidth);
                animateBannerGrow( bannerView, bannerWidth, height, resource);
            } else {
                this.onError( bannerView, url );
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof KeepAspectRatioBannerTarget;
        }

        @Override
        public int hashCode() {
            return -224683445;
        }

        @Override
        public void onError(ImageView banner, String reason) {
            // super should not show anything
            super.onError(banner, reason);
            // hide the banner with an animation
            animateBannerHide(this.containerView, banner);
        }
    }

    /**
     * Animates the banner's layout height from its current layout-params value to 0 over 300 ms,
     * and hides the container only when the animation ends, so the collapse stays visible. A null
     * container or banner does nothing.
     */
    private static void animateBannerHide(final View containerView, final ImageView banner) {
        if ( containerView == null || banner == null ) return;
        ValueAnimator va = ValueAnimator.ofInt(banner.getLayoutParams().height, 0).setDuration(300);
        va.addUpdateListener(animation -> {
            Integer value = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = banner.getLayoutParams();
            params.height = value;
            banner.setLayoutParams(params);
        });
        AnimatorSet set = new AnimatorSet();
        set.play(va);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                containerView.setVisibility( View.GONE);
            }
        });
        set.start();
    }

    /**
     * Glide target shared by both banner kinds: it holds the views, URL and click subject of one
     * setBanner call, forwards listener events, and carries the cancelled flag and running
     * AnimatorSet that finish() clears. It implements BannerListener itself, so subclasses
     * override onError to add their own way of hiding the container.
     */
    public abstract class BannerTarget extends BitmapImageViewTarget
            implements BannerListener {

        protected final View containerView;
        protected final ImageView bannerView;
        protected final String url;
        protected final ClickTarget clickTarget;
        /**
         * Set by finish(); once true, this target's results and failures no longer change the
         * banner.
         */
        protected boolean cancelled = false;
        /**
         * The grow animation currently running, or null; finish() cancels it.
         */
        private AnimatorSet set;
        private final BannerListener listener;

        public BannerTarget(View containerView, ImageView bannerView, String url, ClickTarget clickTarget, BannerListener listener) {
            super(bannerView);
            this.containerView = containerView;
            this.bannerView = bannerView;
            this.url = url;
            this.clickTarget = clickTarget;
            this.listener = listener;

            waitForLayout();
        }

        /**
         * Walks up the parent chain recursively and returns the nearest AppBarLayout ancestor, or
         * null once a parent is missing or is not a View.
         */
        private AppBarLayout getParentAppBarLayout(View v) {
            ViewParent parent = v.getParent();
            if (parent instanceof AppBarLayout) {
                return (AppBarLayout) parent;
            }
            if (parent != null && parent instanceof View) {
                return getParentAppBarLayout((View) parent);
            }
            return null;
        }

        /**
         * Sizes and scales the banner for the bitmap and animates its height. The end height is
         * width * bitmapHeight / bitmapWidth: a 1000x250 bitmap at width 1080 gives scale 1.08 and
         * heightEnd 270. The start height is the view's current height, or the height argument
         * when the view has none, so the animation runs from what is on screen to the fitted size.
         */
        private void realAnimateBannerGrow(ImageView banner, int width, int height, Bitmap bitmap) {
            if (banner == null) return;
            // This can run later from a layout listener. It re-reads the current target for the
            // banner and stops if this target was replaced, removed by finish() or is cancelled.
            BannerTarget target = BannerHelper.this.targets.get(banner);
            if (target != this) return;
            if (target.cancelled) return;

            float newWidth = (float)width;
            float newHeight = (float)width;

            float bitmapWidth = (float)bitmap.getWidth();
            float bitmapHeight = (float)bitmap.getHeight();

            float scale = newWidth / bitmapWidth;
            newHeight *= (bitmapHeight / bitmapWidth);

            int heightEnd = (int) newHeight;

            // The listener learns the final size before the animation starts.
            onImageReceived(banner, bitmap, width, heightEnd);

            ViewGroup.LayoutParams params = banner.getLayoutParams();
            int heightStart = banner.getHeight();
            if ( heightStart == 0 ) {
                heightStart = height;
            }
            // Explicit pixel sizes in the layout params make the animated height, not the bitmap,
            // decide how tall the view is.
            params.height = heightStart;
            params.width = width;
            banner.setLayoutParams(params);
            banner.setImageBitmap(bitmap);

            // With MATRIX the bitmap is drawn from the top-left, uniformly scaled to exactly width
            // pixels, so a growing height reveals more of the image rather than rescaling it.
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            banner.setScaleType(ImageView.ScaleType.MATRIX);
            banner.setImageMatrix(matrix);

            // Each frame writes the animated value into the layout params and reapplies them,
            // which requests a new layout.
            ValueAnimator va = ValueAnimator.ofInt(heightStart, heightEnd).setDuration(300);
            va.addUpdateListener(animation -> {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
                layoutParams.height = value;
                banner.setLayoutParams(layoutParams);
            });
            set = new AnimatorSet();
            set.play(va);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // set is cleared before onFinish, so finish() does not cancel the animator
                    // that is just ending; onFinish then drops the map entry and tells the
                    // listener.
                    set = null;
                    target.onFinish( bitmap );
                }
            });
            set.start();
        }

        /**
         * Starts the grow now if the banner is laid out and has no AppBarLayout ancestor;
         * otherwise it waits for the next global layout. A width or height of -1 stands for the
         * view's own size, read once it is known.
         */
        public void animateBannerGrow(ImageView banner, int width, int height, Bitmap bitmap) {

            AppBarLayout appBarLayout = getParentAppBarLayout(banner);
            boolean notReadyForWidth = banner == null;
            if ( ! banner.isLaidOut() || appBarLayout != null) {
                notReadyForWidth = true;
            }

            if ( ! notReadyForWidth && width == -1) {
                if (banner.isLaidOut()) {
                    width = banner.getWidth();
                } else {
                    notReadyForWidth = true;
                }
            }
            if ( ! notReadyForWidth && height == -1) {
                if (banner.isLaidOut()) {
                    height = banner.getHeight();
                } else {
                    notReadyForWidth = true;
                }
            }
            if ( ! notReadyForWidth ) {
                realAnimateBannerGrow(banner, width, height, bitmap);
            } else {
                final int finalWidth = width;
                final int finalHeight = height;
                final ViewTreeObserver vto = banner.getViewTreeObserver();
                // The listener removes itself on its first call, so each deferral tries the grow
                // once; realAnimateBannerGrow still drops it if this target no longer owns the
                // banner.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = banner.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);

                        int width = finalWidth;
                        int height = finalHeight;

                        if ( width == -1 ) width = banner.getWidth();
                        if ( height == -1 ) height = banner.getHeight();

                        BannerTarget.this.realAnimateBannerGrow( banner, width, height, bitmap );
                    }
                });
            }
        }

        /**
         * Marks the target cancelled, stops a running grow animation and drops its map entry, so
         * later callbacks stop at the lookup in realAnimateBannerGrow. Repeated calls only repeat
         * this cleanup; a newer target of the same banner keeps its entry.
         */
        protected void finish() {
            cancelled = true;
            if (set != null) {
                set.cancel();
                set = null;
            }
            if (BannerHelper.this.targets.get(bannerView) == this) {
                BannerHelper.this.targets.remove(bannerView);
            }
        }

        /**
         * Reports a requested size of bannerWidth by 1 at once. The transformation derives the
         * height from the width alone, so the 1 only has to be a valid positive height.
         */
        @Override
        public void getSize(@NonNull SizeReadyCallback cb) {
            cb.onSizeReady( bannerWidth, 1);
            super.getSize(cb);
        }

        /**
         * The target is finished before the caller's listener hears of the error, so the banner is
         * already released when the listener runs.
         */
        @Override
        public void onError(ImageView banner, String reason) {
            finish();

            if ( listener != null ) {
                listener.onError(banner, reason);
            }
        }

        @Override
        public void onFinish(Bitmap bm) {
            finish();
            if ( listener != null ) {
                listener.onFinish( bm );
            }
        }

        @Override
        public void onImageReceived(ImageView banner, Bitmap image, int width, int height) {
            if ( listener != null ) {
                listener.onImageReceived(banner, image, width, height);
            }
        }

        /**
         * Without a listener every bitmap is accepted.
         */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        @Override
        public boolean onImageReceivedCheck(ImageView banner, Bitmap image, String url) {
            if ( listener != null ) {
                return listener.onImageReceivedCheck(banner, image, url);
            }
            return true;
        }

        /**
         * Glide failures go through onError, so each subclass hides its container in its own way.
         * A cancelled target's failure is that of an earlier load and leaves the banner alone.
         */
        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            if ( ! cancelled ) {
                this.onError(bannerView, url);
            }
        }
    }

    /**
     * Glide transformation that scales a bitmap down to the requested width, with the height
     * following the aspect ratio; it never scales up. All instances are equal and share one cache
     * key.
     */
    private static class KeepAspectRatioTransformation implements Transformation<Bitmap> {
        private static final String ID = "com.vallenor.library.util.BannerHelper.KeepAspectRatioTransformation";
        /**
         * Bytes of ID that feed the disk cache key.
         */
        private final byte[] ID_BYTES =
                ID.getBytes( Charset.forName("UTF-8") );

        /**
         * Returns original when it already has the fitted size or is narrower than newWidth;
         * otherwise it returns a new bitmap scaled to newWidth wide. newHeight is ignored: for a
         * 2000x500 original and newWidth 1000 the result is 1000x250.
         */
        public Bitmap transform( BitmapPool pool, Bitmap original, int newWidth, int newHeight ) {
            int newScaledHeight = (int) calculateHeight(original, newWidth);

            if (original.getWidth() == newWidth && original.getHeight() == newScaledHeight) {
                return original;
            }
            Bitmap result;

            if (original.getWidth() < newWidth) {
                // don't upscale it, just return the original
                return original;
            } else {
                // scale long side to fill
                result = Bitmap.createScaledBitmap(original, newWidth, newScaledHeight, true);
            }
            return result;
        }

        /**
         * Resolves SIZE_ORIGINAL to the bitmap's own size and shrinks a target that exceeds the
         * bitmap in either dimension by the larger of the two ratios, then calls the pool-based
         * transform. With width 1200 and height 1 from getSize on a 600x200 bitmap, wr is 2, hr is
         * 0.005 and r is 2, giving 600x0. The fitted height is then 600*200/600 = 200, so the
         * original comes back unchanged.
         */
        @NonNull
        @Override
        public final Resource<Bitmap> transform(@NonNull Context context,
                                                @NonNull Resource<Bitmap> resource,
                                                int outWidth,
                                                int outHeight) {
            // Width and height must each be positive or SIZE_ORIGINAL; anything else throws.
            if (!Util.isValidDimensions(outWidth, outHeight)) {
                throw new IllegalArgumentException("Cannot apply transformation on width: "
                        + outWidth + " or height: " + outHeight
                        + " less than or equal to zero and not Target.SIZE_ORIGINAL");
            }
            BitmapPool pool = Glide.get(context).getBitmapPool();
            Bitmap toTransform = resource.get();
            int targetWidth = outWidth == Target.SIZE_ORIGINAL ? toTransform.getWidth() : outWidth;
            int targetHeight = outHeight == Target.SIZE_ORIGINAL ? toTransform.getHeight() : outHeight;

            // constrain the target size to the size of the original image
            if (targetWidth > toTransform.getWidth() || targetHeight > toTransform.getHeight()) {
                float wr = targetWidth * 1.f / toTransform.getWidth();
                float hr = targetHeight * 1.f / toTransform.getHeight();
                float r = Math.max(wr, hr);
                targetWidth = (int) (targetWidth / r);
                targetHeight = (int) (targetHeight / r);
            }

            Bitmap transformed = transform(pool, toTransform, targetWidth, targetHeight);
            final Resource<Bitmap> result;
            // When the bitmap comes back unchanged, the incoming resource is returned as is; a new
            // bitmap is wrapped in a resource tied to the pool.
            if (toTransform.equals(transformed)) {
                result = resource;
            } else {
                result = BitmapResource.obtain(transformed, pool);
            }

            return result;
        }

        /**
         * Any two instances are equal, matching the fixed hashCode, since the transformation takes
         * no parameters.
         */
        @Override
        public boolean equals(Object o) {
            if ( o instanceof KeepAspectRatioTransformation) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return -1375242367;
        }

        /**
         * The disk cache key depends only on the class ID, which is consistent with equals.
         */
        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
        }
    }

    /**
     * Shared click listener; it relies on the view's tag holding the ClickTarget set with it in
     * setBanner or setImageViewSize.
     */
    private final View.OnClickListener bannerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ClickTarget bannerSubject = (ClickTarget) view.getTag();
            BannerHelper.this.owner.handleClick( bannerSubject );
        }
    };

    private final int bannerWidth;
    private final int bannerHeight;
    /**
     * Holds at most one live target per banner view: setBanner puts the new target, and finish()
     * removes it only while it is still the one stored.
     */
    private final Map<ImageView, BannerTarget> targets = new HashMap<>();
    /**
     * Source image sizes by URL from the size-only request; an entry is removed when that request
     * fails.
     */
    private final Map<String, Size> sourceImageSize = new HashMap<>();
    private final LibAbstractActivity owner;
    /**
     * Options for the size-only request: no memory caching, and only the fetched source data is
     * kept in Glide's disk cache.
     */
    private final RequestOptions sizeOptions = new RequestOptions()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.DATA);
    private final KeepAspectRatioTransformation keepAspectRatioTransformation = new KeepAspectRatioTransformation();

    public BannerHelper(@NonNull LibAbstractActivity owner) {

        this.owner = owner;
        this.bannerWidth = Config.getBannerViewWidth(owner);
        this.bannerHeight = Config.getBannerViewHeight(owner);
    }

    private void addSourceImageSize(final @NonNull String url, final @NonNull Size srcImageSize) {
        sourceImageSize.put(url, srcImageSize);
    }

    /**
     * These overloads pass null for the missing click subject or listener and always animate.
     */
    public boolean setBanner(@NonNull Fragment fragment, final View listHeaderLayout, final String url) {
        return setBanner(fragment, listHeaderLayout, url, null, null, true);
    }

    public boolean setBanner(@NonNull Fragment fragment, final View listHeaderLayout, final String url, final ClickTarget clickTarget) {
        return setBanner(fragment, listHeaderLayout, url, clickTarget, null, true);
    }

    public boolean setBanner(@NonNull Fragment fragment, final View listHeaderLayout, final String url, final ClickTarget clickTarget, final BannerListener listener) {
        return setBanner(fragment, listHeaderLayout, url, clickTarget, listener, true);
    }

    public boolean setBanner(@NonNull Fragment fragment, final View listHeaderLayout, final String url, final BannerListener listener) {
        return setBanner(fragment, listHeaderLayout, url, null, listener, true);
    }

    /**
     * Finishes the banner's current target, if any, so its later callbacks leave the view alone; a
     * banner with no target is ignored.
     */
    public void cancelBanner(@NonNull ImageView banner) {
        BannerTarget target = this.targets.get(banner);
        if ( target != null ) {
            target.finish();
        }
    }

    /**
     * Set the banner urls and click subjects
     * @param listHeaderLayout the list header view for our Organization listing
     * @param url the URL for the image
     * @param clickTarget the clickable subject associated with the image (may be null)
     * @param listener control behavior based on events
     * @param animate if an animation is used to show the banner
     * @return true if a banner is being loaded, otherwise whether the container was visible before
     */
    public boolean setBanner(@NonNull Fragment fragment, final View listHeaderLayout, final String url, final ClickTarget clickTarget, final BannerListener listener, final boolean animate) {
        if ( listHeaderLayout == null ) return false;

        // The container is looked up under the header layout and the banner first inside the
        // container; without both, nothing changes and false is returned.
        View container = listHeaderLayout.findViewById( R.id.banner_container);
        ImageView banner;

        if ( container != null ) {
            banner = container.findViewById(R.id.banner);
        } else {
            banner = listHeaderLayout.findViewById( R.id.banner );
        }

        if ( container == null || banner == null ) return false;

        // Cancelling first stops an earlier load or grow animation from acting on this banner once
        // the new one starts.
        cancelBanner(banner);

        // For a blank URL the result is whether the container was showing before it gets hidden.
        boolean retval = container.getVisibility() == View.VISIBLE;

        boolean urlNotBlank = StringUtils.isNotBlank(url);
        if ( urlNotBlank ) {
            retval = true;

            // Only a subject whose goto type is not None makes the banner clickable; otherwise any
            // earlier click listener is removed.
            if ( clickTarget != null && clickTarget.getGotoItemType() != ClickTarget.GOTOITEMTYPE.None ) {

                banner.setTag(clickTarget);
                banner.setClickable(true);
                banner.setOnClickListener( this.bannerOnClickListener);

            } else {
                banner.setOnClickListener(null);
                banner.setClickable(false);
            }
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
            }

            BannerTarget newTarget;

            if ( animate ) {
                newTarget =
                        new KeepAspectRatioBannerAnimatingTarget( container, banner, url, clickTarget, listener );
            } else {
                newTarget =
                        new KeepAspectRatioBannerTarget( container, banner, url, clickTarget, listener );

            }
            // Registered before any request starts, because realAnimateBannerGrow and finish()
            // check that the map still holds this exact target.
            this.targets.put( newTarget.bannerView, newTarget);

            final BannerTarget bannerTarget = newTarget;
            // Step one decodes only the image size; its result is stored and, if the target is
            // still live, step two loads the bitmap itself into the banner target.
            Glide.with(fragment).as(Size.class).apply( sizeOptions ).load(url).into(new CustomTarget<Size>() {

                @Override
                public void onResourceReady(@NonNull Size resource, @Nullable Transition<? super Size> transition) {
                    BannerHelper.this.addSourceImageSize(url, resource);
                    // A target cancelled meanwhile starts no bitmap load: on the same banner view,
                    // that load would clear the newer target's.
                    if (bannerTarget.cancelled) {
                        return;
                    }
                    // The request listener returns false on both paths, so Glide still delivers
                    // the result or failure to bannerTarget.
                    Glide.with(fragment).asBitmap().load(url).transform(BannerHelper.this.keepAspectRatioTransformation).addListener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    }).into(bannerTarget);
                }

                // Nothing from the size result is held, so a clear needs no work.
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                // On failure, the stored size is dropped and the banner target fails as its own
                // load would: the container is hidden and the listener hears of the error.
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    BannerHelper.this.removeSourceImageSize(url);
                    bannerTarget.onLoadFailed(errorDrawable);
                }
            });
        } else {
            if ( container.getVisibility() != View.GONE ) {
                container.setVisibility(View.GONE);
            }
        }
        return retval;
    }

    /**
     * Height from Config; the sizing code here does not use it and derives heights from the bitmap
     * instead.
     */
    public int getBannerHeight() {
        return bannerHeight;
    }

    public int getBannerWidth() {
        return bannerWidth;
    }

    /**
     * Null until the size request for this URL has succeeded, and again after a failed one.
     */
    @Nullable
    public Size getSourceImageSize(@NonNull String url) {
        return this.sourceImageSize.get(url);
    }

    private void removeSourceImageSize(final @NonNull String url) {
        this.sourceImageSize.remove(url);
    }

    /**
     * Sizes the view to bannerWidth and the bitmap's aspect ratio in one step; for example, a
     * 1000x250 bitmap with bannerWidth 1080 gives 1080x270. A missing subject, or one with type
     * None, leaves any existing click wiring in place.
     */
    public void setImageViewSize(ImageView imageView, Bitmap bitmap, ClickTarget clickTarget ) {

        int scaledHeight;

        if ( imageView == null ) return;

        if ( clickTarget != null && clickTarget.getGotoItemType() != ClickTarget.GOTOITEMTYPE.None ) {

            imageView.setTag(clickTarget);
            imageView.setClickable(true);
            imageView.setOnClickListener( this.bannerOnClickListener );

        }

        scaledHeight = (int) calculateHeight(bitmap, this.bannerWidth);

        // The cast requires the view's parent to be a ConstraintLayout; other layout params throw
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();

        // The params are reapplied only when they change, which avoids a layout request when the
        // view already has this size.
        if ( layoutParams.height != scaledHeight || layoutParams.width != this.bannerWidth ) {
            layoutParams.height = scaledHeight;
            layoutParams.width = this.bannerWidth;
            imageView.setLayoutParams(layoutParams);
        }
    }

}
