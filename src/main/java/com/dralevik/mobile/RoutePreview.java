/*
 * Builds the route preview shown for a trip: a card with distance and travel time, a map, and, in
 * the full-size view, the pin list and road directions. The map is a frame whose first child is a
 * vector drawing of encoded road paths in Mercator projection. When the preview carries a signed
 * static-map address, a background download may replace that drawing with the fetched image, or
 * run a fallback when it cannot. loadForTrip fetches trip JSON in the background and puts a
 * compact card in a host view; tapping that card's map opens show with the full-size card. The
 * drawing pans and zooms only when built as interactive, which card does for the full-size view.
 */
package com.dralevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutePreview {
    private RoutePreview() {
    }

    /**
     * A null enlarge action builds the full-size card: a 350dp interactive map followed by the pin
     * list and road directions. A non-null one builds the compact card, a 200dp map that runs the
     * action when tapped. Distance and time are each left blank when their field is missing or
     * JSON null, and time is shown only beside a distance.
     */
    static LinearLayout card(MainActivity app, JSONObject trip, Runnable enlarge) {
        AppUi ui = app.ui;
        LinearLayout card = ui.card();
        JSONObject preview = trip.optJSONObject("preview");
        String km = trip.isNull("km") ? "" : MainActivity.distance(trip.optDouble("km")) + " km";
        String time = trip.isNull("durationMinutes") ? "" : travelTime(trip.optInt("durationMinutes"));
        LinearLayout title = ui.row();
        ui.wide(title, ui.heading("Route preview", 18), 0);
        if (!km.isEmpty()) {
            TextView summary = ui.text(km + (time.isEmpty() ? "" : "  ·  " + time), 12, AppUi.DARK, true);
            ui.pad(summary, 8, 6, 8, 6);
            summary.setBackground(ui.rounded(AppUi.LIGHT_TEAL, 0, 12));
            title.addView(summary);
        }
        ui.add(card, title, 0);
        // Without a preview object the card shows the trip's routeNote, or a stock sentence when
        // that is empty, and has no map.
        if (preview == null) {
            String note = trip.optString("routeNote");
            ui.line(card, note.isEmpty() ? "A road route is unavailable for this trip." : note);
            return card;
        }
        FrameLayout map = map(app, preview, enlarge == null);
        LinearLayout.LayoutParams mapLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(enlarge == null ? 350 : 200));
        mapLayout.topMargin = ui.dp(12);
        card.addView(map, mapLayout);
        if (enlarge != null) {
            map.setContentDescription("Enlarge planned route");
            map.setOnClickListener(view -> enlarge.run());
        }
        if (enlarge == null) {
            addPins(ui, card, preview.optJSONArray("pins"));
            JSONArray steps = preview.optJSONArray("roadInstructions");
            if (steps != null && steps.length() > 0) {
                ui.add(card, ui.heading("Road directions", 17), 12);
                for (int i = 0; i < steps.length(); i++) ui.line(card, steps.optString(i));
            }
        }
        return card;
    }

    /**
     * Passes no fallback, so a failed image download leaves the vector drawing in place.
     */
    static FrameLayout map(MainActivity app, JSONObject preview, boolean interactive) {
        return map(app, preview, interactive, null);
    }

    /**
     * Child order matters: the vector drawing is added first so loadMapImage can read its content
     * description from child 0 before replacing every child with the downloaded image. The
     * fallback runs only when the download fails or yields no usable bitmap.
     */
    static FrameLayout map(MainActivity app, JSONObject preview, boolean interactive, Runnable fallback) {
        AppUi ui = app.ui;
        FrameLayout frame = new FrameLayout(app);
        frame.setBackground(ui.rounded(0xFFEEF4F9, 0, 13));
        frame.setClipToOutline(true);
        frame.addView(new RouteDrawing(app, preview, ui, interactive), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView provider = ui.text("Google Maps", 12, AppUi.MUTED, true);
        provider.setBackground(ui.rounded(0xF5FFFFFF, 0, 4)); ui.pad(provider, 6, 3, 6, 3);
        FrameLayout.LayoutParams label = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        label.setMargins(0, 0, ui.dp(6), ui.dp(5)); frame.addView(provider, label);
        loadMapImage(app, preview.optString("mapImage"), frame, fallback);
        return frame;
    }

    /**
     * Shows the full-size card under a Back button; back serves both as the button's action and as
     * the back action handed to app.show.
     */
    static void show(MainActivity app, JSONObject trip, String title, Runnable back) {
        AppUi ui = app.ui;
        LinearLayout holder = ui.column();
        ui.add(holder, ui.button("Back", false, back), 0);
        ui.add(holder, card(app, trip, null), 12);
        app.show(holder, title, back);
    }

    /**
     * Replaces host's content with a loading line, then loads the trip JSON from path in the
     * background. Both callbacks first check that host is still attached, so a result arriving
     * after the screen is gone is dropped. Success swaps in the compact card, whose tap opens show
     * with the same title and back action; failure keeps the loading line but rewrites it with the
     * error message.
     */
    static void loadForTrip(MainActivity app, LinearLayout host, String path, String title,
                            Runnable back) {
        TextView loading = app.ui.text("Loading the planned route…", 14, AppUi.MUTED, false);
        host.removeAllViews();
        app.ui.add(host, loading, 4);
        app.async(() -> app.api.get(path),
                trip -> {
                    if (!host.isAttachedToWindow()) return;
                    host.removeAllViews();
                    app.ui.add(host, card(app, trip, () -> show(app, trip, title, back)), 4);
                },
                failure -> {
                    if (!host.isAttachedToWindow()) return;
                    loading.setText(MainActivity.message(failure));
                });
    }

    /**
     * Splits minutes into hours and leftover minutes, dropping a zero remainder: 45 gives "45
     * min", 120 gives "2 h", 135 gives "2 h 15 min".
     */
    private static String travelTime(int minutes) {
        if (minutes < 60) return minutes + " min";
        return (minutes / 60) + " h" + (minutes % 60 == 0 ? "" : " " + (minutes % 60) + " min");
    }

    /**
     * Adds a heading and the pin's label text under the map for each pin; a missing pins array
     * adds nothing.
     */
    private static void addPins(AppUi ui, LinearLayout card, JSONArray pins) {
        if (pins == null) return;
        boolean approach = driverToPickup(pins);
        for (int i = 0; i < pins.length(); i++) {
            JSONObject pin = pins.optJSONObject(i); if (pin == null) continue;
            // Null entries are skipped but still count as positions, so numbering follows the
            // array index. A single pin is labelled as the pickup. A driver-to-pickup preview, drawn
            // with journey pins, heads its pins as the driver and the pickup.
            String name = approach ? (i == 0 ? "Driver" : "Pickup")
                    : i == 0 ? "A · Pickup" : i == pins.length() - 1 ? "End of route" : "Stop " + i;
            ui.add(card, ui.text(name, 13, AppUi.TEAL, true), 12); ui.line(card, pin.optString("label"));
        }
    }

    /** Exactly two pins whose first is labelled "Driver" mark a driver-to-pickup route. */
    private static boolean driverToPickup(JSONArray pins) {
        return pins != null && pins.length() == 2 && pins.optJSONObject(0) != null
                && "Driver".equals(pins.optJSONObject(0).optString("label"));
    }

    /**
     * Accepts only an https address on the static-map host and path that carries a signature query
     * parameter; anything else makes loadMapImage do nothing and leaves the vector drawing.
     */
    static boolean hasMapImage(String value) {
        Uri url = Uri.parse(value);
        return "https".equals(url.getScheme())
                && "maps.googleapis.com".equals(url.getHost())
                && "/maps/api/staticmap".equals(url.getPath())
                && url.getQueryParameter("signature") != null;
    }

    private static void loadMapImage(MainActivity app, String value, FrameLayout frame, Runnable fallback) {
        if (!hasMapImage(value)) return;
        app.mapAsync(() -> {
            // Redirects are not followed, so the image can only come from the address hasMapImage
            // accepted; caching is off, and connecting and reading time out after 5 and 7 seconds.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(value).openConnection();
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setConnectTimeout(5000); connection.setReadTimeout(7000);
            try {
                // A non-200 status, the static-map warning header, or a content type not starting
                // with image/ returns null instead of a bitmap; a missing content type becomes the
                // string "null" and fails the check.
                if (connection.getResponseCode() != 200 || connection.getHeaderField("X-Staticmap-API-Warning") != null
                        || !String.valueOf(connection.getContentType()).startsWith("image/")) return null;
                // decodeStream also returns null for bytes it cannot decode, which the callback
                // treats like a rejected response.
                try (InputStream input = connection.getInputStream()) { return BitmapFactory.decodeStream(input); }
            } finally { connection.disconnect(); }
        }, bitmap -> {
            // The frame may have left the window while the download ran; then the result is
            // ignored and the fallback is not run.
            if (!frame.isAttachedToWindow()) return;
            if (bitmap == null) { if (fallback != null) fallback.run(); return; }
            ImageView image = new ImageView(app); image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image takes over the drawing's route description before every child, the
            // provider label included, is removed.
            View vector = frame.getChildAt(0); if (vector != null) image.setContentDescription(vector.getContentDescription());
            frame.removeAllViews();
            frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }, failure -> {
            // A thrown failure, such as a timeout, runs the fallback as well, but only while the
            // frame is still attached.
            if (fallback != null && frame.isAttachedToWindow()) fallback.run();
        });
    }

    /**
     * Points come back already projected to Mercator x and y in radians, not as latitude and
     * longitude, and the list is empty for malformed input.
     */
    static List<PointF> projectedRoute(String value) {
        return RouteDrawing.decode(value);
    }

    /**
     * Route points and pins are projected once in the constructor and their bounding box is
     * tracked; onDraw fits that box into the view on every draw, then applies the user's zoom and
     * pan on top.
     */
    private static final class RouteDrawing extends View {
        private final List<List<PointF>> routes = new ArrayList<>();
        private final List<PointF> pins = new ArrayList<>();
        private final List<PointF> roadLabelPoints = new ArrayList<>();
        private final List<String> roadLabels = new ArrayList<>();
        private final AppUi ui;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean interactive;
        private final boolean pickupJourney;
        /**
         * Bounding box of route points and pins in projected units, starting inverted so the first
         * include sets it. Road labels do not widen it.
         */
        private float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        /**
         * scale is the user's zoom multiplier on top of the fit, offsetX and offsetY are the pan
         * in pixels, and previousX and previousY hold the last touch point.
         */
        private float scale = 1, offsetX, offsetY, previousX, previousY;
        private final ScaleGestureDetector zoom;

        RouteDrawing(Context context, JSONObject preview, AppUi ui, boolean interactive) {
            super(context); this.ui = ui; this.interactive = interactive;
            JSONArray paths = preview.optJSONArray("paths");
            for (int i = 0; paths != null && i < paths.length(); i++) {
                List<PointF> path = decode(paths.optString(i));
                // Paths with fewer than two points, including ones that failed to decode, are
                // dropped and do not affect the bounds.
                if (path.size() <= 1) continue; routes.add(path); path.forEach(this::include);
            }
            JSONArray routePins = preview.optJSONArray("pins");
            // A driver-to-pickup route is drawn with journey pins.
            pickupJourney = driverToPickup(routePins);
            for (int i = 0; routePins != null && i < routePins.length(); i++) {
                JSONObject pin = routePins.optJSONObject(i); if (pin == null) continue;
                double latitude = pin.optDouble("lat"), longitude = pin.optDouble("lng");
                // optDouble gives NaN for a missing or non-numeric coordinate, so such pins are
                // skipped.
                if (Double.isFinite(latitude) && Double.isFinite(longitude)) {
                    PointF p = project(latitude, longitude); include(p); pins.add(p);
                }
            }
            // With no usable pin, the first point of the first path and the last point of the last
            // path become the start and end pins.
            if (pins.isEmpty() && !routes.isEmpty()) {
                pins.add(routes.get(0).get(0)); List<PointF> last = routes.get(routes.size() - 1);
                pins.add(last.get(last.size() - 1));
            }
            JSONArray labels = preview.optJSONArray("roadLabels");
            for (int i = 0; labels != null && i < labels.length(); i++) {
                JSONObject label = labels.optJSONObject(i);
                if (label == null || label.optString("label").isEmpty()) continue;
                double latitude = label.optDouble("lat"), longitude = label.optDouble("lng");
                if (Double.isFinite(latitude) && Double.isFinite(longitude)) {
                    roadLabelPoints.add(project(latitude, longitude));
                    roadLabels.add(label.optString("label"));
                }
            }
            zoom = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    // Each pinch step multiplies the zoom by the gesture's factor and clamps it to
                    // 1 through 6, so the map never shrinks below the fitted size.
                    scale = Math.max(1f, Math.min(6f, scale * detector.getScaleFactor()));
                    invalidate(); return true;
                }
            });
            setContentDescription(pickupJourney
                    ? "Driver road route to pickup" : "Route overview from Google Maps");
        }

        private void include(PointF point) {
            minX = Math.min(minX, point.x); maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y); maxY = Math.max(maxY, point.y);
        }

        private static PointF project(double latitude, double longitude) {
            // Mercator: x is longitude in radians and y is -ln(tan(π/4 + φ/2)); latitude is
            // clipped to ±85° because the tangent grows without bound at the poles. The sign flip
            // gives north a smaller y, matching screen coordinates; latitude 0 gives y = 0.
            double clipped = Math.max(-85, Math.min(85, latitude));
            return new PointF((float) Math.toRadians(longitude),
                    (float) -Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clipped) / 2)));
        }

        /**
         * Decodes the encoded polyline format: each point is a latitude delta then a longitude
         * delta, summed into running totals in units of 1e-5 degrees. Inputs over 200000
         * characters, totals beyond 90° or 180° (9,000,000 and 18,000,000 units), and malformed
         * chunks all give an empty list, never a partial route. The one-element arrays let delta
         * advance the shared index and let the totals persist across points.
         */
        private static List<PointF> decode(String encoded) {
            List<PointF> result = new ArrayList<>();
            if (encoded.length() > 200000) return result;
            int[] index = new int[] { 0 }, latitude = new int[] { 0 }, longitude = new int[] { 0 };
            try {
                while (index[0] < encoded.length()) {
                    latitude[0] += delta(encoded, index);
                    longitude[0] += delta(encoded, index);
                    if (Math.abs(latitude[0]) > 9_000_000 || Math.abs(longitude[0]) > 18_000_000) {
                        return new ArrayList<>();
                    }
                    result.add(project(latitude[0] / 100000d, longitude[0] / 100000d));
                }
            } catch (IllegalArgumentException invalid) {
                result.clear();
            }
            return result;
        }

        /**
         * Reads one value: each character minus 63 is a 6-bit chunk whose low 5 bits are appended
         * lowest first, and whose 32 bit says another chunk follows. The low bit of the total is
         * the sign. Example: "A" is 65, chunk 2, no continuation, total 2, even, so +1; "@" gives
         * chunk 1, odd, so ~0 = -1.
         */
        private static int delta(String value, int[] index) {
            int shift = 0, result = 0, character;
            do {
                // The shift check stops before an eighth chunk, which would shift past the 32-bit
                // int, and running out of characters mid-value is malformed; both throw so decode
                // discards the whole path.
                if (shift >= 31 || index[0] >= value.length()) throw new IllegalArgumentException("Invalid road geometry");
                character = value.charAt(index[0]++) - 63;
                if (character < 0 || character > 63) throw new IllegalArgumentException("Invalid road geometry");
                result |= (character & 31) << shift; shift += 5;
            } while (character >= 32);
            return (result & 1) == 0 ? result >> 1 : ~(result >> 1);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); if (routes.isEmpty()) return;
            float padding = ui.dp(28);
            // fit is the pixels per projected unit that fits the box inside the view less the
            // padding on each side, using the tighter axis; the 0.00001 floor keeps a zero-width
            // or zero-height box from dividing by zero. Example: a 400×300px view, 28px padding
            // and a box 0.01 wide and 0.005 high give min(344/0.01, 244/0.005) = 34400.
            float fit = Math.min(Math.max(1f, getWidth() - padding * 2) / Math.max(0.00001f, maxX - minX),
                    Math.max(1f, getHeight() - padding * 2) / Math.max(0.00001f, maxY - minY));
            // The origin puts the box centre at the view centre and then adds the pan; every
            // projected point is drawn at point × totalScale + origin.
            float totalScale = fit * scale, originX = getWidth() / 2f
                    - (maxX + minX) / 2f * totalScale + offsetX,
                    originY = getHeight() / 2f - (maxY + minY) / 2f * totalScale + offsetY;
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            for (List<PointF> points : routes) {
                Path path = new Path(); PointF first = points.get(0);
                path.moveTo(first.x * totalScale + originX, first.y * totalScale + originY);
                for (PointF point : points) path.lineTo(point.x * totalScale + originX, point.y * totalScale + originY);
                // Each path is stroked twice, a 9dp white casing and then a 5dp teal-to-blue
                // gradient across the view width; the shader is cleared afterwards so later fills
                // use plain colours.
                paint.setColor(Color.WHITE); paint.setStrokeWidth(ui.dp(9)); canvas.drawPath(path, paint);
                paint.setShader(new LinearGradient(0, 0, Math.max(1, getWidth()), 0,
                        AppUi.TEAL, AppUi.BLUE, Shader.TileMode.CLAMP));
                paint.setStrokeWidth(ui.dp(5)); canvas.drawPath(path, paint); paint.setShader(null);
            }
            paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(ui.dp(12));
            List<RectF> boxes = new ArrayList<>();
            for (int i = 0; i < roadLabelPoints.size(); i++) {
                PointF point = roadLabelPoints.get(i);
                float x = point.x * totalScale + originX + ui.dp(10),
                        y = point.y * totalScale + originY;
                // Labels start 10dp right of their point and are skipped when that spot falls
                // outside the view, within 14dp of the top, or inside the bottom padding.
                if (x < 0 || x >= getWidth() || y <= ui.dp(14) || y > getHeight() - padding) continue;
                String text = roadLabels.get(i);
                // breakText counts the characters that fit in 170dp or in the space to the right
                // edge less 8dp, whichever is smaller. A label fitting fewer than 8 characters, or
                // fewer than its whole length when shorter, is dropped; a partly fitting one is
                // cut and given an ellipsis.
                int fitChars = paint.breakText(text, true,
                        Math.min(ui.dp(170), getWidth() - x - ui.dp(8)), null);
                if (fitChars < Math.min(text.length(), 8)) continue;
                if (fitChars != text.length()) text = text.substring(0, fitChars).trim() + "…";
                RectF box = new RectF(x - ui.dp(3), y - ui.dp(12),
                        x + paint.measureText(text) + ui.dp(3), y + ui.dp(3));
                boolean overlaps = false;
                // Labels are placed in array order, and one whose background box meets an already
                // placed box is skipped.
                for (RectF placed : boxes) if (RectF.intersects(placed, box)) { overlaps = true; break; }
                if (overlaps) continue;
                boxes.add(box); paint.setColor(0xF2FFFFFF);
                canvas.drawRoundRect(box, ui.dp(3), ui.dp(3), paint);
                paint.setColor(AppUi.DARK); canvas.drawText(text, x, y, paint);
                // At most 8 labels are drawn in the interactive view and 3 otherwise.
                if (boxes.size() >= (interactive ? 8 : 3)) break;
            }
            // Pins are drawn last to first so the start pin lands on top where markers overlap.
            for (int i = pins.size() - 1; i >= 0; i--) {
                PointF pin = pins.get(i); float x = pin.x * totalScale + originX, y = pin.y * totalScale + originY;
                // Driver-to-pickup previews draw both pins with FleetMap.journeyPin, labelled
                // Driver and Pickup, instead of lettered circles.
                if (pickupJourney) {
                    FleetMap.journeyPin(canvas, paint, ui, x, y,
                            i == 0 ? "Driver" : "Pickup", getWidth());
                    continue;
                }
                // The first pin is a larger teal A, the last a blue B, and any between are dark
                // and numbered by index; a single pin is shown as A.
                paint.setColor(Color.WHITE); canvas.drawCircle(x, y, ui.dp(i == 0 ? 14 : 10), paint);
                paint.setColor(i == 0 ? AppUi.TEAL : i == pins.size() - 1 ? AppUi.BLUE : AppUi.DARK);
                canvas.drawCircle(x, y, ui.dp(i == 0 ? 11 : 7), paint);
                paint.setTextSize(ui.dp(i == 0 ? 12 : 9)); paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(Color.WHITE);
                // Subtracting half of ascent plus descent centres the text vertically on the pin.
                canvas.drawText(i == 0 ? "A" : i == pins.size() - 1 ? "B" : String.valueOf(i), x,
                        y - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Returning false when not interactive lets the touch reach the parent frame, so the
            // compact card's click listener receives taps.
            if (!interactive) return false;
            zoom.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    previousX = event.getX(); previousY = event.getY();
                    // Keeps scrolling parents from taking over the gesture until the finger lifts
                    // or the gesture is cancelled.
                    getParent().requestDisallowInterceptTouchEvent(true); break;
                case MotionEvent.ACTION_MOVE:
                    // Panning happens only with one finger and no pinch in progress, and each
                    // offset is clamped to plus or minus the view size times the zoom. The
                    // previous point is updated even when not panning, so the next drag starts
                    // from the current position instead of jumping.
                    if (!zoom.isInProgress() && event.getPointerCount() == 1) {
                        offsetX = Math.max(-getWidth() * scale, Math.min(getWidth() * scale,
                                offsetX + event.getX() - previousX));
                        offsetY = Math.max(-getHeight() * scale, Math.min(getHeight() * scale,
                                offsetY + event.getY() - previousY));
                    }
                    previousX = event.getX(); previousY = event.getY(); invalidate(); break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Index 0 may now be the other finger, so the one that stays down is read.
                    int stays = event.getActionIndex() == 0 ? 1 : 0;
                    previousX = event.getX(stays); previousY = event.getY(stays); break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false); break;
            }
            return true;
        }
    }
}
