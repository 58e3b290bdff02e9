/*
 * Wraps Glide requests that load an image URL or a drawable resource into an ImageView. The
 * loaders are static, and the singleton's constructor does one thing: it sets the placeholder that
 * loadImage uses.
 */
package com.jaldanex.faceanimator.cache;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jaldanex.faceanimator.R;

public class ImageLoader {

    /**
     * Holds -1 until getInstance first builds the instance; loadImage passes the value as it
     * stands.
     */
    private static int placeholderRes = -1;
    public static ImageLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final ImageLoader INSTANCE = new ImageLoader();
    }

    private ImageLoader() {
        placeholderRes = R.mipmap.ic_launcher;
    }

    public static void loadImage(Context ctx, String url, ImageView holder) {
        Glide.with(ctx)
                .load(url)
                .centerCrop()
                .placeholder(placeholderRes)
                .into(holder);
    }

    public static void loadImageWithTransform(Context ctx, String url, int radius, ImageView holder) {
        // RoundedCorners takes its radius in pixels. dontAnimate skips Glide's transition, and no
        // placeholder is set here.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(radius));
        Glide.with(ctx)
                .load(url)
                        .dontAnimate()
                                .apply(options)
                                .into(holder);
    }

    public static void loadResourceImage(Context ctx, int resId, ImageView holder) {
        CenterCrop drawableTransformation = new CenterCrop();
        // The same transformation is applied to animated WebP frames.
        Glide.with(ctx)
                .load(resId)
                .optionalTransform(drawableTransformation)
                .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(drawableTransformation))
                .into(holder);
    }
}
