/*
 * Draws one of a fixed set of stroked line icons, chosen by a name string, as a custom view. Every
 * shape is given in a 24 by 24 unit grid that is scaled to the view's real size at draw time. The
 * constructor sets up one stroke paint that every shape shares. onDraw picks the shapes by
 * matching the name, and any name it does not match draws the default shape. Polylines go through
 * the line helper, which turns a flat list of coordinate pairs into one stroked path.
 */
package com.dralevik.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class AppIcon extends View {
    /**
     * Matched against the cases in onDraw, so it must be non-null: a switch on a null String
     * throws NullPointerException.
     */
    private final String icon;
    /**
     * One paint reused for every stroke, point, arc and path; anti-aliasing smooths the scaled
     * strokes.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    AppIcon(Context context, String icon, int color) {
        super(context);
        this.icon = icon;
        paint.setColor(color);
        // Stroke style makes circles, rounded rectangles and paths draw as outlines, not filled
        // shapes.
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units because onDraw scales the canvas first: a 48-pixel-wide view
        // gives scale 2, so strokes are 3.6 pixels wide.
        paint.setStrokeWidth(1.8F);
        // Round caps also make each drawPoint call render as a round dot about one stroke width
        // across.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saving before the scale and restoring after keeps the grid scale from affecting anything
        // drawn on this canvas later.
        canvas.save();
        // Width and height scale separately, so a non-square view stretches the icon. A 36 by 36
        // view gives scale 1.5, which puts grid point (12, 12) at pixel (18, 18).
        canvas.scale(getWidth() / 24F, getHeight() / 24F);
        switch (icon) {
            case "home":
                line(canvas, 3, 11, 12, 4, 21, 11, 20, 11, 20, 20, 4, 20, 4, 11);
                line(canvas, 9, 20, 9, 14, 15, 14, 15, 20);
                break;
            case "city":
                line(canvas, 3, 21, 21, 21);
                line(canvas, 5, 21, 5, 11, 9, 11, 9, 21);
                line(canvas, 9, 21, 9, 4, 16, 4, 16, 21);
                line(canvas, 16, 21, 16, 9, 19, 9, 19, 21);
                canvas.drawPoint(12.5F, 8, paint);
                canvas.drawPoint(12.5F, 12, paint);
                canvas.drawPoint(12.5F, 16, paint);
                break;
            case "airport":
                line(canvas, 2, 15, 10, 12, 15, 4, 17, 3, 16, 11, 21, 14, 21, 16, 15, 15, 13, 20,
                        11, 20, 11, 15, 4, 17, 2, 15);
                break;
            case "route":
                // The polyline below starts at x 7.5 and ends at x 16.5, just outside these
                // circles' edges at 7.3 and 16.7, so the line does not cross into them.
                canvas.drawCircle(5, 5, 2.3F, paint);
                canvas.drawCircle(19, 19, 2.3F, paint);
                line(canvas, 7.5F, 5, 16, 5, 19, 8, 19, 10, 16, 13, 8, 13, 5, 16, 5, 17, 7, 19,
                        16.5F, 19);
                break;
            case "clock":
                canvas.drawCircle(12, 12, 8.5F, paint);
                line(canvas, 12, 7, 12, 12, 15, 14);
                break;
            case "calendar":
                canvas.drawRoundRect(3.5F, 6, 20.5F, 21, 2, 2, paint);
                line(canvas, 8, 3, 8, 8);
                line(canvas, 16, 3, 16, 8);
                line(canvas, 4, 11, 20, 11);
                break;
            case "alert":
                line(canvas, 5, 16, 6.5F, 13.5F, 6.5F, 9, 8, 6, 11, 4.5F, 13, 4.5F, 16, 6, 17.5F, 9,
                        17.5F, 13.5F, 19, 16, 5, 16);
                // Android angles run clockwise from the right, so 0 to 180 degrees sweeps the
                // bottom half of the 9..15 by 16..20 bounds, just below the base line at y 16.
                canvas.drawArc(9, 16, 15, 20, 0, 180, false, paint);
                break;
            case "user":
                canvas.drawCircle(12, 7, 3.5F, paint);
                canvas.drawRoundRect(5, 13.5F, 19, 21, 3.8F, 3.8F, paint);
                break;
            case "plus":
                line(canvas, 12, 5, 12, 19);
                line(canvas, 5, 12, 19, 12);
                break;
            case "menu":
                line(canvas, 3, 5, 21, 5);
                line(canvas, 3, 12, 21, 12);
                line(canvas, 3, 19, 21, 19);
                break;
            case "settings":
                line(canvas, 9, 4, 10, 2, 14, 2, 15, 4, 17, 5, 19, 4.5F, 21, 8, 20, 10, 20, 13,
                        21, 15, 19, 18.5F, 17, 18, 15, 19, 14, 21, 10, 21, 9, 19, 7, 18, 5,
                        18.5F, 3, 15, 4, 13, 4, 10, 3, 8, 5, 4.5F, 7, 5, 9, 4);
                canvas.drawCircle(12, 11.5F, 3.3F, paint);
                break;
            case "shield":
                line(canvas, 12, 3, 20, 6, 19, 14, 16, 18, 12, 21, 8, 18, 5, 14, 4, 6, 12, 3);
                line(canvas, 8.5F, 12, 11, 14.5F, 16, 9.5F);
                break;
            case "wallet":
                canvas.drawRoundRect(3, 6, 21, 19, 2, 2, paint);
                canvas.drawRoundRect(14, 10, 21, 15, 1.3F, 1.3F, paint);
                canvas.drawPoint(17.5F, 12.5F, paint);
                break;
            case "offer":
                line(canvas, 3, 4, 13, 4, 22, 13, 13, 22, 3, 12, 3, 4);
                canvas.drawCircle(8, 9, 1.2F, paint);
                break;
            case "pin":
                // Three cubic curves run from the tip at (12, 21) up around the top and back to
                // the tip, so the outline ends where it began without a close call.
                Path pin = new Path();
                pin.moveTo(12, 21);
                pin.cubicTo(7, 16, 5, 13, 5, 10);
                pin.cubicTo(5, 1, 19, 1, 19, 10);
                pin.cubicTo(19, 13, 17, 16, 12, 21);
                canvas.drawPath(pin, paint);
                canvas.drawCircle(12, 10, 2.3F, paint);
                break;
            case "return":
                // Starts at -138 degrees and sweeps 298 degrees clockwise to 160 degrees, which
                // leaves a 62-degree gap on the left side of the circle.
                canvas.drawArc(4, 4, 20, 20, -138, 298, false, paint);
                line(canvas, 4, 4, 4, 10, 10, 10);
                break;
            case "help":
                canvas.drawCircle(12, 12, 9, paint);
                // Sweeps 280 degrees clockwise from the left point of a circle centered at (12, 9)
                // and stops at 100 degrees, just past its bottom.
                canvas.drawArc(9, 6, 15, 12, 180, 280, false, paint);
                line(canvas, 13, 12, 12, 13, 12, 14);
                canvas.drawPoint(12, 17, paint);
                break;
            case "search":
                canvas.drawCircle(10.5F, 10.5F, 5.8F, paint);
                line(canvas, 15, 15, 21, 21);
                break;
            case "enquiry":
                canvas.drawRoundRect(3, 4, 21, 17, 3, 3, paint);
                line(canvas, 7, 17, 7, 21, 12, 17);
                line(canvas, 7, 9, 17, 9);
                line(canvas, 7, 12, 13, 12);
                break;
            case "list":
                canvas.drawRoundRect(4, 3, 20, 21, 2, 2, paint);
                line(canvas, 8, 8, 16, 8);
                line(canvas, 8, 12, 16, 12);
                line(canvas, 8, 16, 13, 16);
                break;
            case "caret":
                line(canvas, 6, 9, 12, 15, 18, 9);
                break;
            // Any unmatched name, including a misspelled one, draws this shape rather than
            // nothing.
            default:
                line(canvas, 4, 11, 6, 6, 18, 6, 20, 11);
                canvas.drawRoundRect(3, 11, 21, 17, 2, 2, paint);
                line(canvas, 6, 17, 6, 20);
                line(canvas, 18, 17, 18, 20);
                canvas.drawPoint(7, 14, paint);
                canvas.drawPoint(17, 14, paint);
                break;
        }
        canvas.restore();
    }

    /**
     * Reads the varargs as x, y pairs: the first pair starts the path and each later pair adds a
     * straight segment. Closed shapes repeat their first point at the end, as the airport and
     * shield outlines do. The array needs at least one pair and an even length, because an odd
     * length reads one index past the end at i + 1.
     */
    private void line(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }
}
