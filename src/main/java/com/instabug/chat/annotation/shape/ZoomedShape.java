/*
 * Shows a circular magnified copy of a bitmap. drawCroppedRect zooms and crops the image into a
 * circle at an offset and records its center, radius and a handle point; isTouched and
 * drawControlButtons then read these. The shape is marked recognized from construction and has no
 * path. When resized, it keeps the new bounds' aspect while making them at least as large as the
 * original in both directions.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.instabug.chat.annotation.ControlButton;
import com.instabug.chat.annotation.DirectionRectF;
import com.instabug.chat.annotation.utility.BitmapUtility;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.DrawingUtility;

public class ZoomedShape extends CroppedRectShape {
    /**
     * Radius and center come from the last drawCroppedRect. They stay zero, and controlPoint stays
     * null, until that method runs.
     */
    private float r;
    private float cx;
    private float cy;
    private PointF controlPoint;

    public ZoomedShape(Bitmap bitmap) {
        super(Color.RED);
        background = bitmap;

        setRecognized(true);
    }

    @Override
    public void adjustBounds(DirectionRectF original, DirectionRectF newBounds, boolean drawing) {
        // Changes under 1 px in both directions snap back to the original. Otherwise the new
        // bounds are scaled uniformly about their center by the larger ratio: original 100x100 and
        // new 50x80 give max(2, 1.25) = 2, so the result is 100x160.
        if (Math.abs(newBounds.width() - original.width()) < 1 && Math.abs(newBounds.height() - original.height()) < 1) {
            newBounds.set(original);
        } else {
            float sf = Math.max(original.width() / newBounds.width(), original.height() / newBounds.height());
            Matrix matrix = new Matrix();
            matrix.postScale(sf, sf, newBounds.centerX(), newBounds.centerY());
            matrix.mapRect(newBounds);
        }
    }

    @Override
    public void drawControlButtons(Canvas canvas, DirectionRectF rotatedBounds, ControlButton[] controlButtons) {
        // Only button index 2 is used, so the array needs at least three entries. Before the first
        // drawCroppedRect, the button sits at the bottom-right of rotatedBounds.
        PointF controlPoint = this.controlPoint;
        if (controlPoint == null)
            controlPoint = rotatedBounds.getBottomRightPoint();
        controlButtons[2].setCenterPoint(controlPoint);
        controlButtons[2].setColor(SettingsManager.getInstance().getPrimaryColor());
        controlButtons[2].draw(canvas);
    }

    @Override
    public void drawCroppedRect(Canvas canvas, Bitmap background, float offX, float offY) {
        // getWidth and getHeight return ints, so the halves are truncated before min. A 201x100
        // bitmap gives r = 50 and cx = 100.5 + offX.
        this.r = Math.min(background.getWidth() / 2, background.getHeight() / 2);
        float cx = background.getWidth() / 2.0F + offX;
        float cy = background.getHeight() / 2.0F + offY;
        this.cx = cx;
        this.cy = cy;
        this.controlPoint = DrawingUtility.pointOnCircle(this.r, 45, new PointF(cx, cy));
        canvas.drawBitmap(BitmapUtility.getCroppedCircleBitmap(BitmapUtility.zoom(background, 200)), offX, offY, null);
    }

    @Override
    public Path getPath(DirectionRectF rotatedBounds) {
        return null;
    }

    @Override
    public boolean isTouched(PointF point, DirectionRectF touchBounds) {
        // The circle's bounding box, truncated to ints, is the clip for setPath; touchBounds is
        // not used. With center (100,100) and r 50, the point (130,130) is about 42 from the
        // center and hits, while (140,140) is about 57 away and misses.
        Region re = new Region();
        RectF redRect = new RectF();
        Path p = new Path();
        p.addCircle(cx, cy, r, Path.Direction.CW);
        p.computeBounds(redRect, true);
        re.setPath(p, new Region((int) redRect.left, (int) redRect.top, (int) redRect.right, (int) redRect.bottom));
        return re.contains((int) point.x, (int) point.y);
    }

    public void setBackground(Bitmap background) {
        this.background = background;
    }

    //DO NOT DRAW BORDER
    public void drawBorder(Canvas canvas, PointF point0, PointF point1, PointF point2, PointF point3) {
    }
}
