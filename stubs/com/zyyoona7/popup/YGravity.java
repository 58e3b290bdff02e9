// Stands in for the anchored-popup library's vertical placements that EasyPopup.showAtAnchorView takes.
package com.zyyoona7.popup;

public @interface YGravity {
    int BELOW = 2;
}
