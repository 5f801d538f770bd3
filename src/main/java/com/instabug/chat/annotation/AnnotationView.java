/*
 * Runs the whole mark-up gesture loop. onTouchEvent records the down point, then either grabs the
 * mark under the finger (DRAW only) or starts a new one. Moves extend the stroke, drag the mark or
 * stretch the area, and UP or CANCEL hand off to finishMarkUp. Strokes go through addStroke, which
 * pushes a path mark and then asks PathRecognizer for a shape. All marks live in one MarkUpStack,
 * shared with callers through getMarkUpStack. onDraw and getAnnotatedBitmap paint the marks over
 * the screenshot scaled to the view's size and cached.
 */
package com.instabug.chat.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.instabug.chat.annotation.recognition.PathRecognizer;
import com.instabug.chat.annotation.recognition.ShapeSpecs;
import com.instabug.chat.annotation.shape.ArrowShape;
import com.instabug.chat.annotation.shape.BlurredRectShape;
import com.instabug.chat.annotation.shape.OvalShape;
import com.instabug.chat.annotation.shape.PathShape;
import com.instabug.chat.annotation.shape.RectShape;
import com.instabug.chat.annotation.shape.Shape;
import com.instabug.chat.annotation.shape.ZoomedShape;
import com.instabug.library.util.DrawingUtility;

/**
 * Shows a screenshot to mark up. In DRAW mode a freehand stroke is kept, and when the recognizer
 * reads it as a line, arrow, rectangle or oval it is replaced by that shape (one undo brings the
 * stroke back); touching a mark drags it. In BLUR and MAGNIFY modes dragging spans a blurred or
 * magnified area. Marks are in view coordinates, over the screenshot scaled to the view.
 */
public class AnnotationView extends View {

    public enum DrawingMode {DRAW, BLUR, MAGNIFY}

    /**
     * In view pixels: strokes whose larger side is under this stay freehand, and blur or magnify
     * areas narrower or shorter than this are dropped.
     */
    private static final float MIN_SHAPE_SIZE = 10;

    private final MarkUpStack markUpStack = new MarkUpStack();
    private final PathRecognizer recognizer = new PathRecognizer();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 3 dp in pixels, for example 9 px at density 3; used for the live stroke and every shape
     * built from it.
     */
    private final float strokeWidth;
    private final int color = Color.RED;
    private DrawingMode drawingMode = DrawingMode.DRAW;
    /**
     * bitmap is the screenshot as given; background is its copy scaled to the current view size,
     * rebuilt lazily by background().
     */
    @Nullable private Bitmap bitmap, background;
    @Nullable private Path stroke;
    @Nullable private MarkUpDrawable touchedMarkUp;
    /**
     * Touch-down position: the origin of drag offsets and of blur or magnify rectangles.
     */
    private float downX, downY;

    public AnnotationView(Context context) {
        this(context, null);
    }

    public AnnotationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 3 * getResources().getDisplayMetrics().density;
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Drops the cached scaled copy so the next draw scales the new screenshot.
        background = null;
        // The measured size follows the bitmap's aspect ratio, so a new bitmap needs a new layout.
        requestLayout();
        invalidate();
    }

    public void setDrawingMode(DrawingMode drawingMode) {
        this.drawingMode = drawingMode;
    }

    public void undo() {
        markUpStack.undo();
        invalidate();
    }

    public MarkUpStack getMarkUpStack() {
        return markUpStack;
    }

    /**
     * The screenshot with the marks drawn on it, at the view's size.
     */
    public Bitmap getAnnotatedBitmap() {
        // max(1, …) keeps createBitmap from failing when the view has not been laid out yet and
        // has zero size; the result is then 1x1.
        Bitmap result = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        drawAnnotations(new Canvas(result));
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (bitmap != null && width > 0 && height > 0) {
            // Keeps the screenshot's aspect ratio inside the space given.
            float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
            // For example, a 1080x1920 screenshot in a 900x1200 space gives scale = min(0.833,
            // 0.625) = 0.625, so the view measures 675x1200.
            width = Math.round(bitmap.getWidth() * scale);
            height = Math.round(bitmap.getHeight() * scale);
        }
        setMeasuredDimension(width, height);
    }

    @Nullable
    private Bitmap background() {
        // Rebuilt only when missing or when the view size has changed; stays null until there is a
        // bitmap and a non-zero size.
        if (bitmap != null && getWidth() > 0 && getHeight() > 0 && (background == null
                || background.getWidth() != getWidth() || background.getHeight() != getHeight())) {
            background = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), true);
        }
        return background;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawAnnotations(canvas);
        // The stroke in progress is not yet a mark, so it is only drawn on screen and never
        // appears in getAnnotatedBitmap.
        if (stroke != null) canvas.drawPath(stroke, strokePaint);
    }

    private void drawAnnotations(Canvas canvas) {
        Bitmap background = background();
        if (background != null) canvas.drawBitmap(background, 0, 0, null);
        for (MarkUpDrawable markUp : markUpStack.getAll()) {
            markUp.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            // Only DRAW mode grabs existing marks; in BLUR and MAGNIFY every touch starts a new
            // area, even over an old one.
            touchedMarkUp = drawingMode == DrawingMode.DRAW ? findTouched(new PointF(x, y)) : null;
            if (touchedMarkUp == null) startMarkUp(x, y);
        } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (stroke != null) {
                stroke.lineTo(x, y);
            } else if (touchedMarkUp != null && drawingMode == DrawingMode.DRAW) {
                // The offset is the total drag from the down point, not the step since the last
                // move.
                touchedMarkUp.translateBy((int) (x - downX), (int) (y - downY));
            } else if (touchedMarkUp != null) {
                // Min and max normalize the rectangle, so dragging up or left still gives a
                // positive width and height.
                touchedMarkUp.setBounds(new DirectionRectF(Math.min(downX, x), Math.min(downY, y),
                        Math.max(downX, x), Math.max(downY, y)));
            }
            // UP carries a final position too, so that position is applied above before the mark
            // is finished.
            if (action == MotionEvent.ACTION_UP) finishMarkUp();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            finishMarkUp();
        } else {
            // Other actions, such as a second pointer going down, are consumed without a redraw.
            return true;
        }
        invalidate();
        return true;
    }

    @Nullable
    private MarkUpDrawable findTouched(PointF point) {
        // Searches from the top of the stack down, so the most recently added mark wins where
        // marks overlap.
        for (int i = markUpStack.size() - 1; i >= 0; i--) {
            if (markUpStack.get(i).isTouched(point)) return markUpStack.get(i);
        }
        return null;
    }

    private void startMarkUp(float x, float y) {
        if (drawingMode == DrawingMode.DRAW) {
            stroke = new Path();
            stroke.moveTo(x, y);
            return;
        }
        Bitmap background = background();
        // With no laid-out screenshot there is nothing to blur or magnify, so later moves of this
        // gesture find neither a stroke nor a mark.
        if (background == null) return;
        if (drawingMode == DrawingMode.BLUR) {
            touchedMarkUp = new MarkUpDrawable(new BlurredRectShape(background, getContext()));
            // Blur areas go to the bottom of the stack and magnifiers to the top, which sets their
            // drawing order against the other marks.
            markUpStack.addOnBottom(touchedMarkUp);
        } else {
            touchedMarkUp = new MarkUpDrawable(new ZoomedShape(background));
            markUpStack.addOnTop(touchedMarkUp);
        }
        // Starts as a zero-size rectangle at the down point, which the moves then grow.
        touchedMarkUp.setBounds(new DirectionRectF(x, y, x, y));
    }

    private void finishMarkUp() {
        if (stroke != null) {
            addStroke(stroke);
        } else if (touchedMarkUp != null && drawingMode == DrawingMode.DRAW) {
            touchedMarkUp.onActionUp();
            markUpStack.onStateChangedMarkUpDrawable(touchedMarkUp);
        } else if (touchedMarkUp != null) {
            RectF area = touchedMarkUp.bounds;
            // A tap or a tiny drag leaves an area under 10 px on a side, and that area is taken
            // off the stack again.
            if (area.width() < MIN_SHAPE_SIZE || area.height() < MIN_SHAPE_SIZE) markUpStack.remove(touchedMarkUp);
        }
        // Both are cleared at every gesture end, so the next ACTION_DOWN starts clean.
        stroke = null;
        touchedMarkUp = null;
    }

    private void addStroke(Path stroke) {
        RectF strokeBounds = new RectF();
        stroke.computeBounds(strokeBounds, true);
        // The path mark is on the stack before recognition, so a tiny stroke or a NONE result
        // still leaves it there.
        MarkUpDrawable markUp = new MarkUpDrawable(new PathShape(stroke, color, strokeWidth));
        markUp.setBounds(new DirectionRectF(strokeBounds.left, strokeBounds.top, strokeBounds.right, strokeBounds.bottom));
        markUpStack.addOnTop(markUp);
        // A dot or a tiny scribble is kept as drawn.
        if (Math.max(strokeBounds.width(), strokeBounds.height()) < MIN_SHAPE_SIZE) return;

        PathRecognizer.Recognition recognition = recognizer.recognize(stroke);
        if (recognition.shapeType == ShapeSpecs.Type.NONE) return;
        DirectionRectF bounds = new DirectionRectF();
        Shape shape = toShape(recognition, strokeBounds, bounds);
        shape.setRecognized(true);
        // The same mark is reshaped in place rather than replaced, and the stack is told of the
        // change afterwards.
        markUp.setShape(shape, bounds);
        markUp.setBounds(bounds);
        markUpStack.onStateChangedMarkUpDrawable(markUp);
    }

    /**
     * Builds the recognized shape over the stroke and writes its bounds. The recognizer's angle
     * and padding refer to the stroke scaled so its larger side spans the 28-unit grid.
     */
    private Shape toShape(PathRecognizer.Recognition recognition, RectF strokeBounds, DirectionRectF bounds) {
        // The shape spans the stroke's larger side, the same side that Utility.resizePath scales
        // to the grid.
        float size = Math.max(strokeBounds.width(), strokeBounds.height());
        PointF center = new PointF(strokeBounds.centerX(), strokeBounds.centerY());
        int angle = recognition.angle;
        if (recognition.shapeType == ShapeSpecs.Type.ARROW || recognition.shapeType == ShapeSpecs.Type.LINE) {
            // Tail and head sit at the angle and angle + 180 on a circle of radius size/2 about
            // the center, so the line is as long as the stroke's larger side.
            PointF tail = DrawingUtility.pointOnCircle(size / 2, angle + 180, center);
            PointF head = DrawingUtility.pointOnCircle(size / 2, angle, center);
            ArrowShape arrow = new ArrowShape(tail, head, color, strokeWidth);
            if (recognition.shapeType == ShapeSpecs.Type.ARROW) arrow.setType("arrow");
            arrow.adjustHeadPoint(head.x, head.y, bounds);
            return arrow;
        }
        if (angle % 90 == 0) {
            // Upright templates: the stroke's own box is the shape.
            bounds.set(strokeBounds);
            // The stroke's box is already upright, so no further turn is passed to the shape.
            angle = 0;
        } else {
            // A template is full height and narrowed by the padding on each side before turning.
            float halfWidth = size * (0.5f - recognition.paddingPercent);
            bounds.set(center.x - halfWidth, center.y - size / 2, center.x + halfWidth, center.y + size / 2);
        }
        // Anything but OVAL reaching this point becomes a rectangle.
        return recognition.shapeType == ShapeSpecs.Type.OVAL
                ? new OvalShape(color, strokeWidth, angle) : new RectShape(color, strokeWidth, angle);
    }
}
