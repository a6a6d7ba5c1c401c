package com.vallenor.library.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Lets Glide load an image as its pixel size ({@code Glide.with(…).as(Size.class)}, used by
 * BannerHelper): only the image bounds are decoded. The build has no Glide annotation processor,
 * so there is no generated AppGlideModule; register() appends the decoders to Glide's registry
 * instead and must run at app start (LibApplication.onCreate), before any banner loads.
 */
public final class ImageSizeDecoder<T> implements ResourceDecoder<T, Size> {

    @Nullable
    private static WeakReference<Glide> registeredGlide;

    private ImageSizeDecoder() {
    }

    /**
     * Appends the size decoders (for streamed and for cached data) to the registry of the current
     * Glide instance, once per instance.
     */
    public static synchronized void register(@NonNull Context context) {
        Glide glide = Glide.get(context);
        if (registeredGlide != null && registeredGlide.get() == glide) {
            return;
        }
        glide.getRegistry()
                .append(InputStream.class, Size.class, new ImageSizeDecoder<InputStream>())
                .append(ByteBuffer.class, Size.class, new ImageSizeDecoder<ByteBuffer>());
        registeredGlide = new WeakReference<>(glide);
    }

    @Override
    public boolean handles(@NonNull T source, @NonNull Options options) {
        return true;
    }

    @Nullable
    @Override
    public Resource<Size> decode(@NonNull T source, int width, int height, @NonNull Options options) throws IOException {
        InputStream stream = source instanceof ByteBuffer ? ByteBufferUtil.toStream((ByteBuffer) source) : (InputStream) source;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, bounds);
        // Not an image Android can read: Glide reports the load as failed.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        return new SimpleResource<>(new Size(bounds.outWidth, bounds.outHeight));
    }
}
