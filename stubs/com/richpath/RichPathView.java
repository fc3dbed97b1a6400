// A small working replacement of RichPath's RichPathView, written from its callers
// (view.RichPathTouchExtendedView, view.ButtonPathColorControl, GamepadActivity): a view that draws
// the vector drawable given by its app:vector layout attribute and finds its paths by name.
package com.richpath;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class RichPathView extends View {
    protected RichPathDrawable richPathDrawable;

    public RichPathView(Context context) {
        this(context, null);
    }

    public RichPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attribute is found by name, so no R class is needed here.
     */
    public RichPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int vectorId = 0;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("vector".equals(attrs.getAttributeName(i))) {
                vectorId = attrs.getAttributeResourceValue(i, 0);
            }
        }
        richPathDrawable = new RichPathDrawable(this, vectorId);
    }

    public RichPath findRichPathByName(String name) {
        return richPathDrawable.findRichPathByName(name);
    }

    public RichPath[] findAllRichPaths() {
        return richPathDrawable.findAllRichPaths();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        richPathDrawable.draw(canvas);
    }
}
