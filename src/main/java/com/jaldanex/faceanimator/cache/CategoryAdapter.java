/*
 * Fills a container view with one tile per demo video and opens the demo player when a tile with a
 * thumbnail is tapped. Each tile shows the thumbnail, loaded with a 10dp transform, or a
 * placeholder image. The constructor finds the container and renders at once; setItems swaps the
 * list and rebuilds every tile.
 */
package com.jaldanex.faceanimator.cache;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.model.DemoVideo;
import com.jaldanex.faceanimator.tttd_ui.tttd_DemoVideActivity;
import com.jaldanex.faceanimator.util.ScreenUtils;

import java.util.List;

public class CategoryAdapter {
    private LinearLayout container;
    private Context context;
    private View view;
    private List<DemoVideo> demos;

    public CategoryAdapter(View view, List<DemoVideo> videos) {
        this.view = view;
        this.context = view.getContext();
        this.demos = videos;
        initViews();
    }

    private void render() {
        // Clearing first means a new or empty list never leaves stale tiles behind.
        container.removeAllViews();
        if (demos == null || demos.isEmpty()) {
            return;
        }
        final int count = demos.size();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < count; i++) {
            DemoVideo demo = demos.get(i);
            // Inflated with a null parent, so the item root gets default layout params from
            // addView.
            View childView = inflater.inflate(R.layout.tttd_layout_item_demo, null);
            ImageView imageView = childView.findViewById(R.id.pktu_demo_image);
            // Only the last tile gets a 10dp right margin, e.g. with three demos only index 2; the
            // cast requires the image's parent in the item layout to be a RelativeLayout.
            if (i == count - 1) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                params.rightMargin = ScreenUtils.dpToPx(10.0F);
                imageView.setLayoutParams(params);
            }
            container.addView(childView);
            if (demo.hasThumbnail()) {
                ImageLoader.getInstance().loadImageWithTransform(context, demo.getThumbnail(), ScreenUtils.dpToPx(10.0F), imageView);
            } else {
                imageView.setImageResource(R.drawable.tttd_img_watermark_transparent);
            }
            childView.setOnClickListener(v -> onItemClick(demo, v));
        }
    }

    private void initViews() {
        container = view.findViewById(R.id.pktu_demo_container);
        render();
    }

    private void onItemClick(DemoVideo video, View v) {
        // Demos without a thumbnail show the placeholder, and tapping them does nothing.
        if (video.hasThumbnail()) {
            tttd_DemoVideActivity.start(context, video.getUrl());
        }
    }

    public void setItems(List<DemoVideo> demos) {
        this.demos = demos;
        render();
    }
}
