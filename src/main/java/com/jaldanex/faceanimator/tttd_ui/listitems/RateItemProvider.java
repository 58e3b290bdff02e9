/*
 * Binds the rate or review tile in a two-column grid of BundleEntry items, sizing its image to one
 * column and choosing the picture from AppState flags.
 */
package com.jaldanex.faceanimator.tttd_ui.listitems;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.model.BundleEntry;
import com.jaldanex.faceanimator.util.ScreenUtils;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

public class RateItemProvider implements ItemViewDelegate<BundleEntry> {

    /**
     * Half the screen width after 30dp of total margin. Example: on a 1080px screen where 30dp is
     * 90px, (1080 − 90) / 2 = 495px.
     */
    private int mItemSize = (ScreenUtils.getScreenWidth()-ScreenUtils.dpToPx(30)) / 2;
    private int mSpacing = ScreenUtils.dpToPx(5);
    private int mEdgeMargin = mSpacing * 2;

    @Override
    public int getItemViewLayoutId() {
        return R.layout.tttd_layout_item_rate;
    }

    @Override
    public void convert(ViewHolder helper, BundleEntry item, int position) {
        ImageView imageView = helper.getView(R.id.pktu_item_image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.width = mItemSize;
        // Keeps a 172:123 aspect; with a 495px width the integer height is 495 × 123 / 172 =
        // 353px.
        params.height = mItemSize * 123 / 172;
        params.leftMargin = mSpacing;
        params.rightMargin = mEdgeMargin;
        imageView.setLayoutParams(params);
        // The "get more" image is shown when review prompting is off or the feature is already
        // enabled; otherwise it shows trial or review depending on isReviewed().
        if (!AppState.getInstance().getPromptReview() || AppState.getInstance().getFeatureEnabled()) {
            imageView.setImageResource(R.drawable.tttd_icon_getmore);
        } else {
            imageView.setImageResource(AppState.getInstance().isReviewed() ? R.drawable.tttd_img_trial : R.drawable.tttd_img_review);
        }
    }

    /**
     * This provider binds only entries whose getItemType() is 1.
     */
    @Override
    public boolean isForViewType(BundleEntry item, int position) {
        return item.getItemType() == 1;
    }
}
