/*
 * Callback interface that passes a chosen color together with an arbitrary tag object.
 */
package com.dorneza.screenshotcapture;

public interface OnColorChangedListener {
    void onColorChanged(int color, Object tag);
}
