/*
 * Holds the settings for one overlay. Size, colours, dim level, text size and shadow are read once
 * when QueuedDialog builds its overlay. cancelable, tintTarget, target and title are read on each
 * draw, size change or tap.
 */
package com.queue.dialogs;

import android.view.View;

/**
 * What a <code>QueuedDialog</code> shows: the view to ring, the title, and how it looks and
 * behaves. Built with {@link #forView(View, String)} and the fluent setters, each of which
 * returns the request.
 */
public class DialogRequest {
    final View target;
    final String title;
    /**
     * Whether a tap outside the ring (or Back) finishes the dialog. If false, such a tap is only
     * reported as dismissed.
     */
    boolean cancelable = true;
    /**
     * At the default 0.6 the dim layer gets alpha round(0.6 * 255) = 153.
     */
    float dimAlpha = 0.6f;
    /**
     * False by default, so the ring gets no shadow layer.
     */
    boolean drawShadow;
    // dimen resource id; 0 uses the default size
    int titleTextSize;
    boolean tintTarget;
    // colour resource id; 0 uses white
    int ringColor;
    /**
     * Default of 44 dp; at a density of 2 that is a radius of 88 px.
     */
    int targetRadius = 44;

    /**
     * Private, so requests are only made through forView.
     */
    private DialogRequest(View target, String title) {
        this.target = target;
        this.title = title;
    }

    public static DialogRequest forView(View target, String title) {
        return new DialogRequest(target, title);
    }

    public DialogRequest cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * @param dimAlpha opacity of the dark layer over the screen, 0..1
     */
    public DialogRequest dimAlpha(float dimAlpha) {
        this.dimAlpha = dimAlpha;
        return this;
    }

    public DialogRequest drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    /**
     * @param dimenRes dimen resource id of the title text size
     */
    public DialogRequest titleTextSize(int dimenRes) {
        this.titleTextSize = dimenRes;
        return this;
    }

    /**
     * @param tintTarget whether the ring's inside is tinted with the ring colour
     */
    public DialogRequest tintTarget(boolean tintTarget) {
        this.tintTarget = tintTarget;
        return this;
    }

    /**
     * @param colorRes colour resource id of the ring
     */
    public DialogRequest ringColor(int colorRes) {
        this.ringColor = colorRes;
        return this;
    }

    /**
     * @param dp radius of the ring around the target's centre, in dp
     */
    public DialogRequest targetRadius(int dp) {
        this.targetRadius = dp;
        return this;
    }
}
