package com.jaldanex.faceanimator.cache;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.integration.webp.c.n;
import com.bumptech.glide.load.q.d.k;
import com.bumptech.glide.load.q.d.z;
import com.jaldanex.faceanimator.R;

/**
 * Static Glide helpers; the instance only sets the placeholder resource.
 */
public class ImageLoader {

    /**
     * Stays -1 until getInstance() has run once, since only the private constructor sets it and
     * the static load methods do not trigger that.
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
        com.bumptech.glide.b.t(ctx)
                .t(url)
                .j()
                .n(placeholderRes)
                .z0(holder);
    }

    public static void loadImageWithTransform(Context ctx, String url, int resId, ImageView holder) {
        new com.bumptech.glide.q.f_2();
        com.bumptech.glide.q.f_2 options = com.bumptech.glide.q.f_2.o0(new z(resId));
        com.bumptech.glide.b.t(ctx)
                .t(url)
                        .e()
                                .b(options)
                                .z0(holder);
    }

    public static void loadResourceImage(Context ctx, int resId, ImageView holder) {
        k drawableTransformation = new k();
        // The same transformation is applied to animated WebP frames.
        com.bumptech.glide.b.t(ctx)
                .s(resId)
                .X(drawableTransformation)
                .Z(com.bumptech.glide.integration.webp.c.k.class, new n(drawableTransformation))
                .z0(holder);
    }
}
