// A small working replacement of RichPath's RichPathDrawable, written from its callers (RichPathView,
// view.RichPathTouchExtendedView): the paths of one <vector> drawable, drawn scaled from the
// viewport to the view's size.
package com.richpath;

import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RichPathDrawable {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final View view;
    private final List<RichPath> paths = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float viewportWidth = 1;
    private float viewportHeight = 1;

    /**
     * Reads viewportWidth/Height and every <path> (name, pathData, fillColor) of the vector.
     */
    RichPathDrawable(View view, int vectorId) {
        this.view = view;
        try (XmlResourceParser parser = view.getResources().getXml(vectorId)) {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("vector".equals(parser.getName())) {
                    viewportWidth = parser.getAttributeFloatValue(ANDROID, "viewportWidth", 1);
                    viewportHeight = parser.getAttributeFloatValue(ANDROID, "viewportHeight", 1);
                } else if ("path".equals(parser.getName())) {
                    // A colour resource is resolved; a colour literal is stored as the int itself.
                    int colorId = parser.getAttributeResourceValue(ANDROID, "fillColor", 0);
                    int color = colorId != 0 ? view.getContext().getColor(colorId)
                            : parser.getAttributeIntValue(ANDROID, "fillColor", 0);
                    // Only name, pathData and fillColor are read, so strokes, alpha and group
                    // transforms in the vector are ignored, unlike the library, which takes them
                    // in.
                    Path path = PathParser.createPathFromPathData(parser.getAttributeValue(ANDROID, "pathData"));
                    paths.add(new RichPath(parser.getAttributeValue(ANDROID, "name"), path, color, view));
                }
            }
        } catch (Exception e) {
            Log.e("PRIRIVEX_REMOTE", "failed to read vector " + vectorId, e);
        }
    }

    RichPath findRichPathByName(String name) {
        for (RichPath richPath : paths) {
            if (name.equals(richPath.getName())) {
                return richPath;
            }
        }
        return null;
    }

    RichPath[] findAllRichPaths() {
        return paths.toArray(new RichPath[0]);
    }

    private Matrix viewportToView() {
        Matrix matrix = new Matrix();
        matrix.setScale(view.getWidth() / viewportWidth, view.getHeight() / viewportHeight);
        return matrix;
    }

    void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(viewportToView());
        // Each path is drawn as a plain fill in the Paint's default style, with no stroke pass.
        for (RichPath richPath : paths) {
            paint.setColor(richPath.getFillColor());
            canvas.drawPath(richPath.path, paint);
        }
        canvas.restore();
    }

    /**
     * The paths under the pointers still down, by name. A lifted pointer (up, pointer up, cancel)
     * touches nothing.
     */
    public ConcurrentHashMap<String, RichPath> getTouchedPaths(MotionEvent event) {
        ConcurrentHashMap<String, RichPath> touched = new ConcurrentHashMap<>();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            return touched;
        }
        Matrix matrix = viewportToView();
        Region clip = new Region(0, 0, view.getWidth(), view.getHeight());
        for (RichPath richPath : paths) {
            Path scaled = new Path();
            richPath.path.transform(matrix, scaled);
            Region region = new Region();
            region.setPath(scaled, clip);
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex()) {
                    continue;
                }
                if (region.contains((int) event.getX(i), (int) event.getY(i))) {
                    touched.put(richPath.getName(), richPath);
                }
            }
        }
        return touched;
    }
}
