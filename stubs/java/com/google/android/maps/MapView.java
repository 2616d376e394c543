// Stand-in for the Google Maps v1 add-on's MapView (com.google.android.maps), which no registry
// serves: a view that draws no map tiles, only its overlays, over a plain equirectangular
// projection of the world (256 << zoom pixels wide) centred on its centre point. It keeps its
// overlays, and a tap on it goes to them, topmost first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private boolean builtInZoomControls;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    private final Projection projection = new Projection() {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale()) + getWidth() / 2;
            // Latitude scales linearly here, unlike the add-on's Mercator map.
            out.y = (int) Math.round((center.getLatitudeE6() - in.getLatitudeE6()) * scale()) + getHeight() / 2;
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / scale()),
                    center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale()));
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** pixels per microdegree */
    private double scale() {
        return (256.0 * (1 << zoom)) / 360e6;
    }

    public MapController getController() {
        return controller;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    public int getMaxZoomLevel() {
        return 21;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay o : new ArrayList<Overlay>(overlays)) {
            // Drawn only with shadow false; the add-on's MapView first draws every overlay with
            // shadow true.
            o.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(p, this)) {
                    invalidate();
                    break;
                }
            }
        }
        return true;
    }
}
