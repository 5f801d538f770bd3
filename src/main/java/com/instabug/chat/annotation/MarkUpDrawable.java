/*
 * Wraps a Shape with its current bounds and a lastBounds snapshot, and keeps a stack of earlier
 * snapshots for undo. onActionUp, setVisibility and setShape each push a copy of the current
 * snapshot and then install a new one. back pops a snapshot, returns to the first shape once the
 * stack is empty, and has the shape adjust the bounds to match. Visibility always comes from
 * lastBounds, not from bounds.
 */
package com.instabug.chat.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.instabug.chat.annotation.shape.ArrowShape;
import com.instabug.chat.annotation.shape.Shape;

import java.io.Serializable;
import java.util.Stack;

public class MarkUpDrawable implements Serializable {

    protected volatile Shape shape;
    protected DirectionRectF bounds = new DirectionRectF();
    protected DirectionRectF lastBounds = new DirectionRectF();

    private Stack<DirectionRectF> translationsStack = new Stack<>();
    protected Shape firstShape;

    public MarkUpDrawable(Shape shape) {
        this.shape = shape;
        this.firstShape = shape;
    }

    public void onActionUp() {
        // A copy is stored, so later drags that mutate bounds do not change the recorded snapshot.
        addLastPosition(new DirectionRectF(bounds));
    }

    private void addLastPosition(DirectionRectF bounds) {
        if (lastBounds != null) {
            // A copy is pushed, so the stack entry stays fixed when lastBounds is later modified.
            translationsStack.push(new DirectionRectF(lastBounds));
        }
        lastBounds = bounds;
    }

    public void translateBy(int dx, int dy) {
        // The shape receives both the live bounds and the last snapshot, and it decides how to
        // apply the offset.
        shape.translateBy(bounds, lastBounds, dx, dy);
    }

    public void setBounds(DirectionRectF bounds) {
        // The caller's rectangle becomes the live bounds by reference, while lastBounds takes a
        // value copy; no history entry is pushed.
        this.bounds = bounds;
        lastBounds.set(bounds);
    }

    public void adjustBounds(DirectionRectF newBounds) {
        // This passes false, while back passes true for the same call.
        shape.adjustBounds(newBounds, bounds, false);
    }

    protected void draw(Canvas canvas) {
        // A drawable hidden through setVisibility is skipped, and save/restore keeps the shape's
        // canvas changes from leaking out.
        if (lastBounds.isVisible()) {
            canvas.save();
            shape.draw(canvas, bounds, lastBounds);
            canvas.restore();
        }
    }

    public boolean isTouched(PointF point) {
        if (lastBounds.isVisible()) {
            // Hidden drawables never report a touch.
            return shape.isTouched(point, bounds);
        }
        return false;
    }

    public void drawControlButtons(Canvas canvas, ControlButton... buttons) {
        shape.drawControlButtons(canvas, bounds, buttons);
    }

    public void drawBorder(Canvas canvas) {
        shape.drawBorder(canvas, bounds.getTopLeftPoint(), bounds.getTopRightPoint(), bounds.getBottomRightPoint(), bounds.getBottomLeftPoint());
    }

    /**
     * Check if the drawable is visible
     *
     * @return The visibility of the drawable
     */
    public boolean isVisible() {
        return lastBounds.isVisible();
    }

    /**
     * Set the visibility of the drawable
     *
     * @param visible The new visibility
     */
    public void setVisibility(boolean visible) {
        // The visibility change is recorded as a new snapshot, so back can bring the earlier
        // visibility back.
        DirectionRectF bounds = new DirectionRectF(this.bounds);
        bounds.setVisibility(visible);
        addLastPosition(bounds);
    }

    /**
     * Return current MarkUp shape
     *
     * @return the MarkUp shape
     */
    public Shape getShape() {
        return shape;
    }

    /**
     * Set new shape
     *
     * @param shape the new MarkUp shape
     */
    public void setShape(Shape shape, DirectionRectF visibleRect) {
        // The snapshot is pushed before the shape is swapped; only an ArrowShape also takes
        // visibleRect as its live bounds.
        addLastPosition(new DirectionRectF(visibleRect));
        this.shape = shape;
        if (shape instanceof ArrowShape){
            bounds = visibleRect;
        }
    }

    /**
     * Example: after setBounds(b) and one onActionUp, the stack holds one copy of b. A first back
     * pops it, restores firstShape and returns true; a second back returns false.
     */
    public boolean back() {
        if (translationsStack.size() > 0) {
            lastBounds = translationsStack.pop();

            if (translationsStack.size() == 0) {
                // Once every snapshot has been undone, the shape returns to the one given to the
                // constructor.
                shape = firstShape;
            }

            // bounds must be not null, at least it contains only last bounds
            shape.adjustBounds(lastBounds, bounds, true);
            return true;
        }
        return false;
    }

}
