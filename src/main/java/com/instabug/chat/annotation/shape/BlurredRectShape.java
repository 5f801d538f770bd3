/*
 * Shows a blurred copy of the background inside a movable rectangle. The constructor and
 * setBackground store the result of blurring the given bitmap with radius 18. The inherited draw
 * crops that blurred image to the bounds, and drawCroppedRect paints the crop unscaled. A border
 * joins the four corners, and each control button sits on a corner in the primary color from
 * SettingsManager. It has no outline path.
 */
package com.instabug.chat.annotation.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;

import com.instabug.chat.annotation.ControlButton;
import com.instabug.chat.annotation.DirectionRectF;
import com.instabug.chat.annotation.utility.BitmapUtility;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.DrawingUtility;

public class BlurredRectShape extends CroppedRectShape {

    /**
     * Kept so setBackground can blur later bitmaps.
     */
    private final Context context;

    public BlurredRectShape(Bitmap background, Context context) {
        super(Color.RED);
        this.context = context;
        // With a null background nothing is blurred and the shape is not marked recognized; the
        // inherited draw paints nothing until a background is set.
        if (background != null) {
            this.background = BitmapUtility.blur(background, 18, context);
            setRecognized(true);
        }
    }

    @Override
    public void drawCroppedRect(Canvas canvas, Bitmap bitmap, float mLeft, float mTop) {
        // No paint is passed, so the crop is drawn as is.
        canvas.drawBitmap(bitmap, mLeft, mTop, null);
    }

    @Override
    public void drawBorder(Canvas canvas, PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft) {
        DrawingUtility.drawLine(canvas, topLeft, topRight, borderPaint);
        DrawingUtility.drawLine(canvas, topLeft, bottomLeft, borderPaint);
        DrawingUtility.drawLine(canvas, topRight, bottomRight, borderPaint);
        DrawingUtility.drawLine(canvas, bottomRight, bottomLeft, borderPaint);
    }

    @Override
    public void adjustBounds(DirectionRectF currentBounds, DirectionRectF previousBounds,
                             boolean adjustValuesNotFromSideDrag) {
        // Only saves the current box so later translations start from it.
        previousBounds.set(currentBounds);
    }

    @Override
    public void drawControlButtons(Canvas canvas, DirectionRectF currentBounds, ControlButton[] controlButtons) {
        // Assumes getCornersPoints returns at least as many points as there are buttons, since
        // each button index is also used as a point index.
        PointF[] allPoints = currentBounds.getCornersPoints();
        // override control buttons points with new bounds points
        for (int index = 0; index < controlButtons.length; index++) {
            controlButtons[index].setCenterPoint(allPoints[index]);
            controlButtons[index].setColor(SettingsManager.getInstance().getPrimaryColor());
            controlButtons[index].draw(canvas);
        }
    }

    public void setBackground(Bitmap bitmap) {
        // A null bitmap is ignored, and the previously blurred image stays.
        if (bitmap != null)
            background = BitmapUtility.blur(bitmap, 18, context);
    }

    @Override
    public Path getPath(DirectionRectF bounds) {
        return null;
    }
}
