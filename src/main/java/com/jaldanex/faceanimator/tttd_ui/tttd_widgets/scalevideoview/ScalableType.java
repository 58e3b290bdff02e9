package com.jaldanex.faceanimator.tttd_ui.tttd_widgets.scalevideoview;

/**
 * How tttd_ScalableVideoView fits the video into the view.
 */
public enum ScalableType {
    /** Scales evenly until the video covers the view, cutting off what overflows. */
    CENTER_CROP
}
