// Stands in for the anchored-popup library's horizontal placements that EasyPopup.showAtAnchorView takes.
package com.zyyoona7.popup;

public @interface XGravity {
    int ALIGN_RIGHT = 4;
}
