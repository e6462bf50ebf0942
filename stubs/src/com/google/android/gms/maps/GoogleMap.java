// Stand-in for the Maps SDK's GoogleMap: the real one needs a renderer and Play services. The map
// is a plain view on which each marker is a small tappable shape. It keeps its type, camera and
// listeners, computes the camera from each update and the view's size, reports camera moves and
// the first layout, hands marker taps to the marker listener, and gives the device's last known
// location.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;
    static final float MARKER_RADIUS = 14;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** The stand-in shows no info windows, so this listener is never called. */
    public interface OnInfoWindowClickListener {
    }

    private final Context context;
    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private int mapType;
    private boolean myLocationEnabled;
    private boolean loaded;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0);
    private OnMapLoadedCallback loadedCallback;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerListener;

    GoogleMap(Context context) {
        this.context = context;
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only a flag here, while the real map throws SecurityException without location
        // permission; here a missing permission only makes getMyLocation give null.
        myLocationEnabled = enabled;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        view.invalidate();
        // Reported later, as the real map does, so a listener may move the camera itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null) {
                    cameraListener.onCameraChange(camera);
                }
            }
        });
    }

    /** Animates the camera; the stand-in moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            // onCancel is never called in this stub, since nothing can stop the move, while the
            // real map calls it when another camera move interrupts the animation.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The newest last known location of the device's providers, with the layer on. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    /**
     * Takes the position, colour and label directly, where the real addMarker takes MarkerOptions.
     */
    public Marker addMarker(LatLng position, int color, String label) {
        Marker marker = new Marker(position, color, label);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        view.invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Where a point stands on the map view under the current camera. */
    public PointF toScreen(LatLng point) {
        double scale = Math.pow(2, camera.zoom);
        double dx = (worldX(point.longitude) - worldX(camera.target.longitude)) * scale;
        double dy = (worldY(point.latitude) - worldY(camera.target.latitude)) * scale;
        double turn = Math.toRadians(-camera.bearing);
        return new PointF((float) (view.getWidth() / 2.0 + dx * Math.cos(turn) - dy * Math.sin(turn)),
                (float) (view.getHeight() / 2.0 + dx * Math.sin(turn) + dy * Math.cos(turn)));
    }

    /** Taps a marker as a finger would: the marker listener gets it. */
    public boolean tap(Marker marker) {
        // When no listener takes the tap, the stub does nothing more, while the real map then
        // centres on the marker and opens its info window.
        return markerListener != null && markerListener.onMarkerClick(marker);
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    static double longitude(double worldX) {
        return worldX / 256 * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * worldY / 256)));
    }

    static float clampZoom(float zoom) {
        return Math.max(2, Math.min(21, zoom));
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(MARKER_RADIUS);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            if (!loaded && width > 0 && height > 0) {
                loaded = true;
                // The first camera is reported once the view has a size, then the map is loaded.
                moveCamera(CameraUpdateFactory.newCameraPosition(camera));
                // Reported right after the first layout here, whereas the real map waits until its
                // tiles have rendered.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadedCallback != null) {
                            loadedCallback.onMapLoaded();
                        }
                    }
                });
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Only a flat background is drawn for hybrid or any other type, and no map imagery as
            // on the real map.
            canvas.drawColor(mapType == MAP_TYPE_HYBRID ? Color.rgb(0x3E, 0x5C, 0x3A) : Color.rgb(0xE8, 0xE4, 0xD8));
            for (Marker marker : markers) {
                PointF point = toScreen(marker.getPosition());
                paint.setColor(marker.getColor());
                canvas.drawCircle(point.x, point.y, MARKER_RADIUS, paint);
                if (marker.getLabel() != null) {
                    paint.setColor(Color.WHITE);
                    canvas.drawText(marker.getLabel(), point.x, point.y + MARKER_RADIUS / 3, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                for (Marker marker : getMarkers()) {
                    PointF point = toScreen(marker.getPosition());
                    if (Math.hypot(point.x - event.getX(), point.y - event.getY()) <= MARKER_RADIUS * 1.5) {
                        return tap(marker);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
