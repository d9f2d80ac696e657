/*
 * A custom View that draws a pannable, zoomable map of driver positions, either over OpenStreetMap
 * raster tiles or over road geometry with an optional backdrop image. Each position is projected
 * to Web Mercator world fractions in 0..1 and scaled by tileSide times 2^zoomLevel, with
 * centerX/centerY marking the world point shown at mid-width and at viewCenterY. Content setters
 * such as streetRoute, road, updatePosition, refreshJourney and bottomInset clear fitted, and the
 * next onDraw then calls fit to frame the content, unless a pan or pinch has set cameraAdjusted.
 * Tiles load through app.mapAsync into a static LRU cache, and each finished load requests a
 * redraw that paints it. Touches pan, pinch-zoom, or, when the finger did not move, pass a driver
 * whose pin was hit to the select callback.
 */
package com.dralevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.net.http.HttpResponseCache;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class FleetMap extends View {
    /**
     * Process-wide tile cache keyed "zoom/x/y" and shared by all FleetMap instances; since sizeOf
     * is not overridden, it holds at most 36 bitmaps whatever their byte size.
     */
    private static final LruCache<String, Bitmap> memory = new LruCache<>(36);
    private static final int MIN_ZOOM = 5;
    private static final int MAX_ZOOM = 15;
    private static final double PI = Math.PI;
    // Desaturated tile paint so the pins stand out against the street map.
    private static Paint streetPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ColorMatrix m = new ColorMatrix();
        // Saturation 0 would be grey and 1 unchanged, so 0.32 keeps about a third of the tile
        // colour.
        m.setSaturation(0.32f);
        p.setColorFilter(new ColorMatrixColorFilter(m));
        return p;
    }

    private final MainActivity app;
    private final AppUi ui;
    /**
     * The caller's list is used directly: updatePosition replaces or appends the self entry in it,
     * so the caller sees those changes.
     */
    private final List<JSONObject> drivers;
    private final Consumer<JSONObject> select;
    private final ScaleGestureDetector pinch;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint streetPaint = streetPaint();
    /**
     * fetching holds keys with a load in flight, which caps parallel downloads and stops duplicate
     * requests; failed holds keys that returned nothing or errored, and it lasts as long as this
     * view.
     */
    private final Set<String> fetching = new HashSet<>();
    private final Set<String> failed = new HashSet<>();

    /**
     * The world is 2^zoomLevel tiles wide; stepZoom keeps the level within MIN_ZOOM..MAX_ZOOM,
     * while fit picks at most 13.
     */
    private int zoomLevel = 11;
    /**
     * Camera centre as a world fraction 0..1 on each axis, with 0,0 at the north-west corner;
     * panning keeps it within .001...999.
     */
    private double centerX, centerY;
    /**
     * ratio accumulates pinch scale factors between zoom steps; lastX/lastY hold the previous
     * pointer position for pan deltas.
     */
    private float lastX, lastY, ratio = 1;
    /**
     * moved records whether the current gesture passed the tap threshold; fitted is false when fit
     * must run on the next draw.
     */
    private boolean moved, fitted;
    /** Set once the user pans or pinches; content changes then no longer refit the camera. */
    private boolean cameraAdjusted;

    private boolean roadMode;
    private String roadKey = "";
    private List<List<PointF>> roadLines = new ArrayList<>();
    private JSONArray roadLabels;
    private JSONObject backdrop;
    private String imageLink = "";
    private Bitmap backgroundImage;
    Consumer<String> onBackgroundFailure;
    private String streetPath = "";
    private List<PointF> streetLine = Collections.emptyList();
    /**
     * Height in pixels of a panel covering the bottom of the map, used to shift the camera centre
     * and to shrink the vertical fit area.
     */
    private int coveredBottom;

    FleetMap(MainActivity app, List<JSONObject> drivers, Consumer<JSONObject> select) {
        super(app);
        this.app = app;
        this.ui = app.ui;
        this.drivers = drivers;
        this.select = select;
        setBackgroundColor(0xFFEEF4F9);
        setContentDescription("Map with live driver locations");
        setFocusable(true);
        // initial centre until fit() frames the vehicles/route
        centerX = worldX(76.9366);
        centerY = worldY(8.5241);
        pinch = new ScaleGestureDetector(app, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Scale factors multiply, so events of 1.2 and 1.15 give 1.38, which passes 1.35,
                // zooms in one level and restarts the ratio at 1; a pinch therefore changes zoom
                // in whole steps.
                ratio *= detector.getScaleFactor();
                if (ratio > 1.35f) { stepZoom(1); ratio = 1f; }
                if (ratio < 0.75f) { stepZoom(-1); ratio = 1f; }
                moved = true;
                cameraAdjusted = true;
                return true;
            }
        });
    }

    void streetRoute(JSONObject backend) {
        // Only OSRM street routes are drawn.
        JSONObject route = backend == null ? null : backend.optJSONObject("streetRoute");
        // Any other provider, a missing route or a null backend all become the empty path, which
        // clears the drawn line.
        String path = route != null && "osrm".equals(route.optString("provider"))
            ? route.optString("path") : "";
        // Comparing the raw path string skips reprojecting and refitting when the same route is
        // pushed again.
        if (path.equals(streetPath)) return;
        streetPath = path;
        streetLine = RoutePreview.projectedRoute(path);
        if (!cameraAdjusted) fitted = false;
        invalidate();
    }

    void bottomInset(int height) {
        // The map refits only when the covered height really changes, because both the framing and
        // the visible area depend on it.
        if (coveredBottom == height) return;
        coveredBottom = height;
        if (!cameraAdjusted) fitted = false;
        invalidate();
    }

    private float viewCenterY() {
        // Centre the camera in the part of the map not covered by the bottom panel.
        return Math.max(getHeight() * .25f, (getHeight() - coveredBottom) / 2f);
    }

    /** Switches between the street tile map and the road geometry view. */
    void showRoad(boolean on) {
        if (roadMode == on) return;
        roadMode = on;
        fitted = false;
        // Switching views discards any manual pan or zoom, so the new content is framed afresh.
        cameraAdjusted = false;
        invalidate();
    }

    /** Loads road paths, labels and an optional backdrop image from the geometry object. */
    void road(JSONObject geometry) {
        JSONArray paths = geometry == null ? null : geometry.optJSONArray("paths");
        // The serialized paths act as a change key: identical geometry keeps the projected
        // roadLines, while null geometry or no paths gives the empty key and an empty list.
        String key = paths == null ? "" : paths.toString();
        if (!key.equals(roadKey)) {
            roadKey = key;
            roadLines = new ArrayList<>();
            if (paths != null) for (int i = 0; i < paths.length(); i++)
                roadLines.add(RoutePreview.projectedRoute(paths.optString(i)));
            if (!cameraAdjusted) fitted = false;
        }
        // Labels and backdrop are re-read on every call, even when the paths are unchanged.
        roadLabels = geometry == null ? null : geometry.optJSONArray("roadLabels");
        backdrop = geometry == null ? null : geometry.optJSONObject("backdrop");
        String link = backdrop == null ? "" : backdrop.optString("url");
        if (!link.equals(imageLink)) {
            imageLink = link;
            // The old image is dropped at once so a stale backdrop is never shown for the new
            // link; a link that fails hasMapImage leaves no image at all.
            backgroundImage = null;
            if (RoutePreview.hasMapImage(link)) {
                final String url = link;
                app.mapAsync(() -> {
                    HttpsURLConnection con =
                        (HttpsURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(6000);
                    con.setReadTimeout(6000);
                    con.setInstanceFollowRedirects(false);
                    try (InputStream in = con.getInputStream()) {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        con.disconnect();
                    }
                }, image -> {
                    // The link may have changed while the download ran; a result for a superseded
                    // url is discarded so it cannot overwrite the current backdrop.
                    if (!imageLink.equals(url)) return;
                    backgroundImage = image;
                    invalidate();
                    // A null bitmap means the stream could not be decoded, and it is reported the
                    // same way as a failed request.
                    if (image == null && onBackgroundFailure != null) onBackgroundFailure.accept(url);
                }, failure -> {
                    if (imageLink.equals(url) && onBackgroundFailure != null) onBackgroundFailure.accept(url);
                });
            }
        }
        invalidate();
    }

    /** Draws the backdrop image, the road lines and, without a backdrop, the road labels. */
    private void roadCanvas(Canvas canvas, float originX, float originY, double side) {
        if (backgroundImage != null && backdrop != null) {
            // The backdrop square spans 2.5/2^zoom of the world side, centred on the backdrop
            // lat/lng; for zoom 14 that is 2.5/16384 of sideOfWorld.
            double fraction = 2.5 / (1 << backdrop.optInt("zoom"));
            float centreX = (float) (originX + side * worldX(backdrop.optDouble("lng")));
            float centreY = (float) (originY + side * worldY(backdrop.optDouble("lat")));
            float span = (float) (fraction * side);
            paint.setColor(AppUi.WHITE);
            canvas.drawBitmap(backgroundImage, null, new RectF(
                centreX - span / 2, centreY - span / 2,
                centreX + span / 2, centreY + span / 2), paint);
        }
        for (List<PointF> line : roadLines) strokeRoute(canvas, originX, originY, side, line);
        // Road labels are drawn only when no backdrop image is shown.
        if (backgroundImage != null || roadLabels == null) return;
        paint.setColor(AppUi.MUTED);
        paint.setTextSize(ui.dp(11));
        paint.setTextAlign(Paint.Align.LEFT);
        // last starts at -100 so the first on-screen label passes the spacing test; spacing is
        // checked only against the last label drawn, not against all of them.
        float last = -100;
        for (int i = 0; i < roadLabels.length(); i++) {
            JSONObject label = roadLabels.optJSONObject(i);
            if (!known(label)) continue;
            float x = (float) (originX + side * worldX(label.optDouble("lng")));
            float y = (float) (originY + side * worldY(label.optDouble("lat")));
            // skip labels too close to the previous one or off screen
            if (Math.abs(last - y) < ui.dp(28) || y < 10 || y > getHeight()) continue;
            last = y;
            // Markup tags are stripped, then any text longer than 38 characters is cut to 37 plus
            // an ellipsis, so every label has at most 38 characters.
            String text = label.optString("label").replaceAll("<[^>]+>", "");
            if (text.length() > 38) text = text.substring(0, 37) + "…";
            // The x position is kept between 6dp and 48% of the width, so labels start on the left
            // half of the view.
            canvas.drawText(text, Math.max(ui.dp(6), Math.min(getWidth() * .48f, x + ui.dp(5))), y, paint);
        }
    }

    private void strokeRoute(Canvas canvas, float originX, float originY,
                             double side, List<PointF> line) {
        if (line.size() < 2) return;
        Path path = new Path();
        for (int j = 0; j < line.size(); j++) {
            PointF point = line.get(j);
            // Route points use coordinates where -π..π spans the world, so .5 + p/(2π) maps them
            // to the same 0..1 fractions as worldX/worldY; for example, x = 0 lands at .5.
            float x = (float) (originX + (.5 + point.x / (2 * PI)) * side);
            float y = (float) (originY + (.5 + point.y / (2 * PI)) * side);
            if (j == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(ui.dp(7));
        // A 7dp white stroke is drawn first and the 4dp dark stroke over it, which leaves a 1.5dp
        // white edge on each side of the line.
        paint.setColor(AppUi.WHITE);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(ui.dp(4));
        paint.setColor(0xFF173941);
        canvas.drawPath(path, paint);
        // The paint is shared with the pins and text, which expect FILL, so the style is restored.
        paint.setStyle(Paint.Style.FILL);
    }

    static int stateColor(String status) {
        // Any unrecognised status, "free" included, falls to the default teal; stateLabel maps the
        // same way to "Free".
        return switch (status) {
            case "on_trip" -> 0xFF0C62A7;
            case "reserved" -> 0xFFA36203;
            case "leave" -> 0xFF795498;
            default -> AppUi.TEAL;
        };
    }

    static String stateLabel(String status) {
        return switch (status) {
            case "on_trip" -> "On trip";
            case "reserved" -> "Reserved";
            case "leave" -> "On leave";
            default -> "Free";
        };
    }

    static void add(MainActivity app, LinearLayout parent, List<JSONObject> drivers,
                    Consumer<JSONObject> select) {
        AppUi ui = app.ui;
        FleetMap map = new FleetMap(app, drivers, select);
        map.setBackground(ui.rounded(0xFFEEF4F9, 0, 15));
        map.setClipToOutline(true);
        int screenHeight = app.getResources().getDisplayMetrics().heightPixels;
        // Map height is half the screen, clamped to 245..520dp; for example, a 1600px screen at
        // density 2 gives 800px, which lies within 490..1040px, so 800px is used.
        int mapHeight = Math.max(ui.dp(245), Math.min(ui.dp(520), screenHeight / 2));
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mapHeight);
        mapParams.topMargin = ui.dp(10);
        parent.addView(map, mapParams);
        // The attribution sits under the map because the tiles come from OpenStreetMap.
        TextView attribution = ui.text("© OpenStreetMap contributors", 12, AppUi.MUTED, true);
        ui.pad(attribution, 4, 4, 6, 4);
        attribution.setGravity(Gravity.END);
        ui.add(parent, attribution, 1);
        LinearLayout zoomRow = ui.row();
        // The buttons call stepZoom directly, so they respect MIN_ZOOM and MAX_ZOOM but do not set
        // cameraAdjusted.
        ui.wide(zoomRow, ui.button("Zoom out", false, () -> map.stepZoom(-1)), 0);
        ui.wide(zoomRow, ui.button("Zoom in", false, () -> map.stepZoom(1)), 7);
        ui.add(parent, zoomRow, 3);
    }

    void updatePosition(Location location) {
        // Finds the first entry flagged self; a new self object is built on every call and either
        // replaces that entry or is appended.
        int index = -1;
        for (int i = 0; i < drivers.size(); i++)
            if (drivers.get(i).optBoolean("self")) { index = i; break; }
        // journeyMarker "Driver" makes onDraw draw this entry with journeyPin's car shape rather
        // than a status dot.
        JSONObject self = DralevikApi.object("self", true, "journeyMarker", "Driver", "status", "free",
            "location", DralevikApi.object("lat", location.getLatitude(), "lng", location.getLongitude()));
        if (index >= 0) drivers.set(index, self);
        else {
            drivers.add(self);
            // A refit happens only when the self entry is the first and only one and the last
            // gesture did not pan, so a lone own position gets framed.
            if (drivers.size() == 1 && !moved) fitted = false;
        }
        invalidate();
    }

    void refreshJourney() {
        if (!cameraAdjusted) fitted = false;
        invalidate();
    }

    private void stepZoom(int delta) {
        // Clamped to 5..15, so extra presses at the limits do nothing.
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel + delta));
        invalidate();
    }

    /**
     * Longitude -180..180 maps linearly to 0..1; for example, 90 gives 270/360 = .75.
     */
    private static double worldX(double longitude) { return (longitude + 180) / 360; }

    private static double worldY(double latitude) {
        // Latitude is clamped to ±85, where the Mercator formula stays finite; latitude 0 gives (1
        // - ln(0+1)/π)/2 = .5, and points further north give smaller values.
        double radians = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return (1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / PI) / 2;
    }

    /** True when the point has finite latitude and longitude. */
    private static boolean known(JSONObject point) {
        return point != null && Double.isFinite(point.optDouble("lat"))
            && Double.isFinite(point.optDouble("lng"));
    }

    /** Frames every vehicle and the drawn route. */
    private void fit() {
        // Minimums start at 1 and maximums at 0, so when there are no known points min stays above
        // max and the camera is left where it was.
        double minimumX = 1, minimumY = 1, maximumX = 0, maximumY = 0;
        for (JSONObject driver : drivers) {
            JSONObject point = driver.optJSONObject("location");
            if (!known(point)) continue;
            double x = worldX(point.optDouble("lng")), y = worldY(point.optDouble("lat"));
            minimumX = Math.min(minimumX, x); maximumX = Math.max(maximumX, x);
            minimumY = Math.min(minimumY, y); maximumY = Math.max(maximumY, y);
        }
        // Only the content on show is framed: road lines in road mode, otherwise the street route,
        // which may be empty.
        List<List<PointF>> painted = roadMode ? roadLines : Collections.singletonList(streetLine);
        for (List<PointF> line : painted) for (PointF point : line) {
            double x = .5 + point.x / (2 * PI), y = .5 + point.y / (2 * PI);
            minimumX = Math.min(minimumX, x); maximumX = Math.max(maximumX, x);
            minimumY = Math.min(minimumY, y); maximumY = Math.max(maximumY, y);
        }
        if (minimumX <= maximumX && minimumY <= maximumY) {
            centerX = (minimumX + maximumX) / 2; centerY = (minimumY + maximumY) / 2;
            // required is the world fraction each pixel must cover; the usable area is the width
            // less 64dp and the uncovered height less 72dp, which leaves margins around the
            // content.
            double required = Math.max((maximumX - minimumX) / Math.max(1, getWidth() - ui.dp(64)),
                (maximumY - minimumY) / Math.max(1, getHeight() - coveredBottom - ui.dp(72)));
            // A single point gives a zero span and zoom 13. Otherwise the zoom is the largest one
            // at which the span fits: with a 500px tile, a span of .001 and 1000 usable pixels,
            // required is 1e-6 and log2(1/(500*1e-6)) ≈ 10.97, which floors to 10; the span is
            // then 512px, whereas at zoom 11 it would be 1024px.
            if (required <= 0) zoomLevel = 13;
            else zoomLevel = Math.min(13, Math.max(MIN_ZOOM, (int)Math.floor(
                Math.log(1 / (tileSide() * required)) / Math.log(2))));
        }
        // fitted is set even when nothing could be framed, so fit does not run again until the
        // content changes.
        fitted = true;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!fitted) fit();
        float side = tileSide();
        // World size in pixels at this zoom; at zoom 11 it is 2048 tiles of 220dp on each side.
        double sideOfWorld = side * (1 << zoomLevel);
        // The origin is where world point 0,0 falls on screen, which puts centerX at mid-width and
        // centerY at viewCenterY.
        float originX = (float)(getWidth() / 2f - centerX * sideOfWorld);
        float originY = (float)(viewCenterY() - centerY * sideOfWorld);
        // Column indices are not clamped because columns wrap horizontally; rows are clamped to
        // the 0..2^zoom-1 rows that exist.
        int firstX = (int)Math.floor((-originX) / side), lastX = (int)Math.floor((getWidth() - originX) / side);
        int firstY = Math.max(0, (int)Math.floor((-originY) / side)), lastY = Math.min((1 << zoomLevel) - 1, (int)Math.floor((getHeight() - originY) / side));
        boolean painted = false;
        // Road mode with no road lines falls back to the tile map.
        if (roadMode && !roadLines.isEmpty()) { roadCanvas(canvas, originX, originY, sideOfWorld); painted = true; }
        else for (int y = firstY; y <= lastY; y++) for (int x = firstX; x <= lastX; x++) {
            // floorMod wraps columns that are negative or past the end; for example, -1 at zoom 5
            // becomes 31.
            int wrappedX = Math.floorMod(x, 1 << zoomLevel);
            String key = zoomLevel + "/" + wrappedX + "/" + y;
            Bitmap bitmap = memory.get(key);
            if (bitmap != null) {
                float left = originX + side * x, top = originY + side * y;
                // The extra half pixel on each tile hides seams between neighbours caused by float
                // rounding.
                canvas.drawBitmap(bitmap, null, new RectF(left, top, left + side + .5f, top + side + .5f), streetPaint);
                painted = true;
                continue;
            }
            // at most 8 tile downloads at once; failed tiles are not retried
            if (fetching.size() >= 8 || failed.contains(key) || !fetching.add(key)) continue;
            app.mapAsync(() -> image(app, key), loaded -> {
                fetching.remove(key);
                // A null bitmap marks the key as failed so it is never requested again; the redraw
                // then paints the cached tile or leaves the gap.
                if (loaded != null) memory.put(key, loaded); else failed.add(key);
                // The callback may arrive after the view is detached, when no redraw is needed.
                if (isAttachedToWindow()) invalidate();
            }, failure -> { fetching.remove(key); failed.add(key); if (isAttachedToWindow()) invalidate(); });
        }
        // painted stays false until a cached tile or the road canvas is drawn; the message then
        // depends on whether any downloads are still pending.
        if (!painted) {
            paint.setColor(AppUi.MUTED);
            paint.setTextSize(ui.dp(12));
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(fetching.isEmpty() ? "Street map unavailable" : "Loading street map…",
                ui.dp(9), ui.dp(19), paint);
        }
        if (!roadMode && !streetLine.isEmpty()) strokeRoute(canvas, originX, originY, sideOfWorld, streetLine);
        for (JSONObject driver : drivers) {
            JSONObject point = driver.optJSONObject("location");
            if (!known(point)) continue;
            float x = (float)(originX + worldX(point.optDouble("lng")) * sideOfWorld);
            float y = (float)(originY + worldY(point.optDouble("lat")) * sideOfWorld);
            String marker = driver.optString("journeyMarker");
            // Entries with a journey marker get a labelled pin; the others get a white-ringed dot,
            // blue for self and otherwise the status colour.
            if (!marker.isEmpty()) {
                journeyPin(canvas, paint, ui, x, y, marker, getWidth());
                continue;
            }
            paint.setColor(AppUi.WHITE); canvas.drawCircle(x, y, ui.dp(10), paint);
            paint.setColor(driver.optBoolean("self") ? AppUi.BLUE : stateColor(driver.optString("status")));
            canvas.drawCircle(x, y, ui.dp(7), paint);
        }
    }

    /** Labelled map pin: a car shape for the driver, a square for drop-off, a dot otherwise. */
    static void journeyPin(Canvas canvas, Paint paint, AppUi ui, float x, float y, String label, int width) {
        boolean self = "Driver".equals(label);
        // DARK is used for the driver and drop-off pins, TEAL for any other label.
        int color = self || "Drop-off".equals(label) ? AppUi.DARK : AppUi.TEAL;
        paint.setColor(AppUi.WHITE); canvas.drawCircle(x, y, ui.dp(15), paint);
        paint.setColor(color);
        if (self) {
            canvas.drawRoundRect(x - ui.dp(7), y - ui.dp(13), x + ui.dp(7), y + ui.dp(13), ui.dp(4), ui.dp(4), paint);
            paint.setColor(AppUi.WHITE);
            canvas.drawRoundRect(x - ui.dp(5), y - ui.dp(8), x + ui.dp(5), y - ui.dp(3), ui.dp(1), ui.dp(1), paint);
            canvas.drawRoundRect(x - ui.dp(5), y + ui.dp(5), x + ui.dp(5), y + ui.dp(8), ui.dp(1), ui.dp(1), paint);
        } else {
            canvas.drawCircle(x, y, ui.dp(11), paint);
            paint.setColor(AppUi.WHITE);
            if ("Drop-off".equals(label)) canvas.drawRect(x - ui.dp(4), y - ui.dp(4), x + ui.dp(4), y + ui.dp(4), paint);
            else canvas.drawCircle(x, y, ui.dp(4), paint);
        }
        paint.setTextSize(ui.dp(12)); paint.setTextAlign(Paint.Align.LEFT);
        float textWidth = paint.measureText(label), box = textWidth + ui.dp(12);
        // The label box is centred on the pin but clamped to stay 2dp inside the given width.
        float left = Math.max(ui.dp(2), Math.min(width - box - ui.dp(2), x - box / 2));
        // The box goes above the pin when there is 38dp of room above it, and below it otherwise.
        float top = y >= ui.dp(38) ? y - ui.dp(35) : y + ui.dp(13);
        paint.setColor(color); canvas.drawRoundRect(left, top, left + box, top + ui.dp(20), ui.dp(5), ui.dp(5), paint);
        paint.setColor(AppUi.WHITE); canvas.drawText(label, left + ui.dp(6), top + ui.dp(14), paint);
    }

    /**
     * Tiles are drawn at 220dp whatever the bitmap's pixel size.
     */
    private float tileSide() { return ui.dp(220); }

    private static Bitmap image(Context context, String key) throws Exception {
        // The HTTP response cache is process-wide, and the class lock stops concurrent tile loads
        // from installing it twice; it holds up to 30 MiB under the app cache directory, so
        // repeated tile requests can be answered from disk.
        synchronized(FleetMap.class) {
            if (HttpResponseCache.getInstalled() == null)
                HttpResponseCache.install(new File(context.getCacheDir(), "osm-tiles"), 30L * 1024 * 1024);
        }
        HttpsURLConnection connection = (HttpsURLConnection)new URL("https://tile.openstreetmap.org/" + key + ".png").openConnection();
        connection.setRequestProperty("User-Agent", "FleetApp-Android/1.0.2 (https://fleet.example/contact/)");
        // Redirects are not followed, so a 3xx response returns null and the tile is marked
        // failed.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000); connection.setReadTimeout(6000);
        try {
            // Non-200 responses and undecodable bodies both yield null, which the caller treats as
            // a failed tile.
            if (connection.getResponseCode() != 200) return null;
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } finally { connection.disconnect(); }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event first so it can track multi-finger scaling alongside
        // the pan logic below.
        pinch.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                lastX = event.getX(); lastY = event.getY(); moved = false;
                // Asks the parent, such as a scroll container, not to intercept, so drags pan the
                // map instead of scrolling; this is released on UP and CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            case MotionEvent.ACTION_MOVE -> {
                float dx = event.getX() - lastX, dy = event.getY() - lastY;
                double side = tileSide() * (1 << zoomLevel);
                // Panning is suspended while a pinch runs or while more than one finger is down.
                if (!pinch.isInProgress() && event.getPointerCount() == 1) {
                    // A gesture counts as moved once |dx|+|dy| exceeds 3dp within a single event;
                    // moved then stays true until the next DOWN, so a pan never ends as a tap.
                    moved |= Math.abs(dx) + Math.abs(dy) > ui.dp(3);
                    cameraAdjusted |= moved;
                    // Pixel deltas are divided by the world size in pixels to become world
                    // fractions, so dragging by one tile side shifts the centre by 1/2^zoom.
                    centerX = Math.max(.001, Math.min(.999, centerX - dx / side));
                    centerY = Math.max(.001, Math.min(.999, centerY - dy / side));
                    invalidate();
                }
                // The position is updated even during a pinch, so the next pan delta starts from
                // where the finger is now.
                lastX = event.getX(); lastY = event.getY();
            }
            // The finger that stays down goes on from its own position, so the pan after a pinch
            // does not jump by the gap between the fingers.
            case MotionEvent.ACTION_POINTER_UP -> {
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays); lastY = event.getY(stays);
            }
            case MotionEvent.ACTION_UP -> {
                // Only a gesture that did not move selects a driver; performClick keeps the
                // standard accessibility click handling.
                if (!moved) { tap(event.getX(), event.getY()); performClick(); }
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            case MotionEvent.ACTION_CANCEL -> getParent().requestDisallowInterceptTouchEvent(false);
            default -> { }
        }
        return true;
    }

    @Override public boolean performClick() { return super.performClick(); }

    private void tap(float x, float y) {
        // Without a select callback, taps do nothing.
        if (select == null) return;
        double side = tileSide() * (1 << zoomLevel);
        for (JSONObject driver : drivers) {
            JSONObject point = driver.optJSONObject("location");
            if (!known(point)) continue;
            // This is the same projection as onDraw, written relative to the centre, so hit points
            // match where the pins are drawn.
            double markerX = getWidth() / 2f + (worldX(point.optDouble("lng")) - centerX) * side;
            double markerY = viewCenterY() + (worldY(point.optDouble("lat")) - centerY) * side;
            // The first driver in list order within 21dp is chosen, which is not necessarily the
            // closest one.
            if (Math.hypot(markerX - x, markerY - y) <= ui.dp(21)) { select.accept(driver); return; }
        }
    }
}
