// Stand-in for the Baidu map SDK's MapView, written for this project from its callers. No tiles: it draws a plain
// background with the overlays, and maps a long-press linearly around the camera centre to a LatLng.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private int iconRes;
    private Bitmap icon;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a flat colour is painted behind the overlays in this stub, while the SDK's MapView
        // draws map tiles.
        setBackgroundColor(Color.rgb(242, 239, 233));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.performLongClick(pointAt(e.getX(), e.getY()));
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * The zoom controls flag is ignored in this stub, while the SDK's MapView shows or hides its
     * zoom buttons.
     */
    public void showZoomControls(boolean show) {
    }

    /**
     * The lifecycle calls onCreate, onResume, onPause and onSaveInstanceState are empty here,
     * while the SDK's MapView uses them to create, resume, pause and save its map. Only onDestroy
     * does work, and all it does is clear the overlays.
     */
    public void onCreate(Context context, Bundle bundle) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle bundle) {
    }

    public void onDestroy() {
        map.clear();
    }

    /** Degrees of longitude per pixel at the camera zoom (256 dp per world width at zoom 0). */
    private double degreesPerPixel() {
        float density = getResources().getDisplayMetrics().density;
        return 360.0 / (256.0 * density * Math.pow(2, map.getMapStatus().zoom));
    }

    /** Linear map: a pixel is square in metres around the centre, so latitude steps shrink by cos(lat). */
    LatLng pointAt(float x, float y) {
        LatLng c = map.getMapStatus().target;
        double d = degreesPerPixel();
        double lat = c.latitude - (y - getHeight() / 2f) * d * Math.cos(Math.toRadians(c.latitude));
        double lng = c.longitude + (x - getWidth() / 2f) * d;
        return new LatLng(Math.max(-85, Math.min(85, lat)), lng);
    }

    private float screenX(LatLng p) {
        return (float) (getWidth() / 2f + (p.longitude - map.getMapStatus().target.longitude) / degreesPerPixel());
    }

    private float screenY(LatLng p) {
        LatLng c = map.getMapStatus().target;
        return (float) (getHeight() / 2f - (p.latitude - c.latitude) / (degreesPerPixel() * Math.cos(Math.toRadians(c.latitude))));
    }

    private Bitmap icon(int resId) {
        if (icon == null || iconRes != resId) {
            iconRes = resId;
            icon = BitmapFactory.decodeResource(getResources(), resId);
        }
        return icon;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a long press is acted on in this stub. The SDK's map also pans and zooms with drags
        // and pinches.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double metresPerPixel = degreesPerPixel() * 111320.0 * Math.cos(Math.toRadians(map.getMapStatus().target.latitude));
        for (OverlayOptions o : map.getOverlays()) {
            if (o instanceof CircleOptions) {
                CircleOptions c = (CircleOptions) o;
                if (c.center == null) continue;
                float r = (float) (c.radius / metresPerPixel);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c.fillColor);
                canvas.drawCircle(screenX(c.center), screenY(c.center), r, paint);
                if (c.stroke != null && c.stroke.width > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(c.stroke.width);
                    paint.setColor(c.stroke.color);
                    canvas.drawCircle(screenX(c.center), screenY(c.center), r, paint);
                }
            } else if (o instanceof MarkerOptions) {
                MarkerOptions m = (MarkerOptions) o;
                if (m.position == null) continue;
                float x = screenX(m.position), y = screenY(m.position);
                Bitmap b = m.icon != null ? icon(m.icon.resId) : null;
                if (b != null) {
                    canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight(), null);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.RED);
                    canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
                }
            }
        }
    }
}
