// A small working replacement of RichPath's RichPathAnimator, written from its caller
// (GamepadActivity): animate(path).fillColor(color).duration(ms).start() fades the path's fill
// colour to the given one.
package com.richpathanimator;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;

import com.richpath.RichPath;

public class RichPathAnimator {
    private final RichPath path;
    private int toColor;
    private long duration;

    private RichPathAnimator(RichPath path) {
        this.path = path;
    }

    public static RichPathAnimator animate(RichPath path) {
        return new RichPathAnimator(path);
    }

    public RichPathAnimator fillColor(int color) {
        toColor = color;
        return this;
    }

    public RichPathAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Each frame sets the fill colour, which redraws the path's view.
     */
    public void start() {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), path.getFillColor(), toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> path.setFillColor((Integer) a.getAnimatedValue()));
        animator.start();
    }
}
