/*
 * Holds one clock card's shown text, its outgoing text, and the flip progress its animator drives.
 */
package com.dralerel.screensaver;

import android.animation.ValueAnimator;

class FlipCard {
    String text = "", prev = "";
    float flip = 1f;           // 0 = just arrived, 1 = settled
    ValueAnimator anim;
    boolean animating() { return anim != null && anim.isRunning(); }
}
