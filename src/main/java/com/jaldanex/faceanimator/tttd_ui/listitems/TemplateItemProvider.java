/*
 * Binds a template tile in a two-column grid of BundleEntry items: a square frame one column wide
 * with side margins that depend on position, a thumbnail loaded from the bundle's URL or a
 * placeholder, the bundle name, and a lock icon.
 */
package com.jaldanex.faceanimator.tttd_ui.listitems;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.cache.ImageLoader;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.model.EffectBundle;
import com.jaldanex.faceanimator.model.BundleEntry;
import com.jaldanex.faceanimator.util.ScreenUtils;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

public class TemplateItemProvider implements ItemViewDelegate<BundleEntry> {
    private static final String TAG = TemplateItemProvider.class.getSimpleName();

    /**
     * Half the screen width after 30dp of total margin, used as both width and height of the
     * frame.
     */
    private int mItemSize = (ScreenUtils.getScreenWidth()-ScreenUtils.dpToPx(30)) / 2;
    private int mSpacing = ScreenUtils.dpToPx(5);
    private int mEdgeMargin = mSpacing * 2;

    @Override
    public int getItemViewLayoutId() {
        return R.layout.tttd_layout_item_template;
    }

    @Override
    public void convert(ViewHolder helper, BundleEntry item, int position) {
        FrameLayout itemView = helper.getView(R.id.pktu_template_frame);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
        params.width = params.height = mItemSize;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Positions 0, 1, 2, 4, 6 … get the wider margin on the left; 3, 5, 7 … get it on the
        // right.
        if (position == 1 || position % 2 == 0) {
            params.leftMargin = mEdgeMargin;
            params.rightMargin = mSpacing;
        } else {
            params.leftMargin = mSpacing;
            params.rightMargin = mEdgeMargin;
        }
        itemView.setLayoutParams(params);

        ImageView thumbView = helper.getView(R.id.pktu_template_thumb);
        TextView nameView = helper.getView(R.id.pktu_template_name);
        ImageView lockView = helper.getView(R.id.pktu_lock);

        EffectBundle bundle = item.getBundle();
        String url = bundle.getThumbnail();
        String name = bundle.getName();
        boolean locked = bundle.isLocked();

        Logger.logInfo(TAG, "position " + position + " bundle " + bundle.toString());

        // An empty or null thumbnail URL shows a transparent placeholder instead of calling
        // ImageLoader.
        if (TextUtils.isEmpty(url)) {
            thumbView.setImageResource(R.drawable.tttd_img_watermark_transparent);
        } else {
            ImageLoader.getInstance().loadImage(thumbView.getContext(), url, thumbView );
        }
        // A null name becomes an empty string so a recycled row never keeps the previous text.
        nameView.setText(TextUtils.isEmpty(name) ? "" : name);
        // The lock shows only for locked bundles while the feature is not enabled.
        lockView.setVisibility((AppState.getInstance().getFeatureEnabled() || !locked) ? View.GONE : View.VISIBLE);
    }

    /**
     * This provider binds only entries whose getItemType() is 0.
     */
    @Override
    public boolean isForViewType(BundleEntry item, int position) {
        return item.getItemType() == 0;
    }
}
