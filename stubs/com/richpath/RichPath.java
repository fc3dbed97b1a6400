// A small working replacement of RichPath's RichPath, written from its callers (GamepadActivity,
// view.ButtonPathColorControl, RichPathAnimator): one named path of a vector drawable and its fill colour.
package com.richpath;

import android.graphics.Path;
import android.view.View;

public class RichPath {
    private final String name;
    final Path path;
    private int fillColor;
    private final View view;

    RichPath(String name, Path path, int fillColor, View view) {
        this.name = name;
        this.path = path;
        this.fillColor = fillColor;
        this.view = view;
    }

    public String getName() {
        return name;
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * Redraws the view that shows the path.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        view.invalidate();
    }
}
