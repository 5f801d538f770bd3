/*
 * Draws a rectangle annotation that can be edited while rotated. Angles 0, 90 and 180 are handled
 * as a plain axis-aligned RectF. Any other angle switches to four explicit corners stored on the
 * DirectionRectF, clockwise from top-left; draw or getPath compute them once, and the adjustPoint
 * methods then move them and refresh the bounding box. One Path is rebuilt by preparePath on each
 * getPath call and is also what rotated hit testing reads, so that test reflects whichever bound
 * was prepared last.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.instabug.chat.annotation.ControlButton;
import com.instabug.chat.annotation.DirectionRectF;
import com.instabug.library.util.DrawingUtility;

public class RectShape extends Shape {
    /**
     * One Path is reused for every bound. preparePath resets it and getPath returns this same
     * object, so a later call overwrites what an earlier caller received.
     */
    protected Path path;

    /**
     * This angle is handed to DrawingUtility.rotatePoint, and offset by 90, 180 or 270 when
     * corners are re-placed. It is set only in the constructor.
     */
    protected int rotation;

    public RectShape(int color, float strokeWidth, int rotation) {
        super(color, strokeWidth);
        this.path = new Path();
        this.rotation = rotation;
    }

    /**
     * Subclasses override this to change what is stroked. The three-argument draw calls it after
     * the corners are ready.
     */
    protected void draw(Canvas canvas, DirectionRectF rect) {
        drawRect(canvas, rect);
    }


    /**
     * This is empty here, so plain rectangles draw no border; OvalShape overrides it.
     */
    @Override
    public void drawBorder(Canvas canvas, PointF point0, PointF point1, PointF point2, PointF point3) {

    }

    private void drawRect(Canvas canvas, DirectionRectF rect) {
        canvas.drawPath(getPath(rect), paint);
    }

    private boolean isRotated() {
        // Rotation handling only applies to angles other than 0, 90 and 180 degrees
        return rotation != 0 && rotation != 180 && rotation != 90;
    }

    /**
     * Rebuilds the path from the edited corners and writes its exact bounding box back into rect's
     * edges. This way the axis-aligned edges enclose the rotated quad after a corner moves.
     */
    private void reBound(DirectionRectF rect) {
        RectF rectF = new RectF();
        preparePath(rect);
        path.computeBounds(rectF, true);
        rect.set(rectF);
    }

    @Override
    public void adjustBounds(DirectionRectF src, DirectionRectF dst, boolean force) {
        // For rotated shapes dst is left untouched unless force is set. Their edges are instead
        // kept up by reBound after each corner move.
        if (!isRotated() || force) {
            dst.set(src);
        }
    }

    /**
     * dx and dy go straight into point0.set, so they are an absolute position, not an offset.
     * Unrotated shapes ignore the call; rotated ones move the corner, realign the others and
     * recompute the bounds.
     */
    public void adjustPoint0(float dx, float dy, DirectionRectF rect) {
        if (isRotated()) {
            adjustPoint0(dx, dy, rect, true);
            reBound(rect);
        }
    }

    /**
     * Works like adjustPoint0, but for the top-right corner; the private step then realigns from
     * the opposite corner, point3.
     */
    public void adjustPoint1(float dx, float dy, DirectionRectF rect) {
        if (isRotated()) {
            adjustPoint1(dx, dy, rect, true);
            reBound(rect);
        }
    }

    /**
     * Works like adjustPoint0, but for the bottom-right corner; the private step then realigns
     * from the opposite corner, point0.
     */
    public void adjustPoint2(float dx, float dy, DirectionRectF rect) {
        if (isRotated()) {
            adjustPoint2(dx, dy, rect, true);
            reBound(rect);
        }
    }

    /**
     * Works like adjustPoint0, but for the bottom-left corner; the private step then realigns from
     * the opposite corner, point1.
     */
    public void adjustPoint3(float dx, float dy, DirectionRectF rect) {
        if (isRotated()) {
            adjustPoint3(dx, dy, rect, true);
            reBound(rect);
        }
    }

    @Override
    public void draw(Canvas canvas, DirectionRectF original, DirectionRectF rotatedBounds) {
        // If rotation is supported and the rotation bounds aren't calculated then we calculate them.
        if (isRotated() && !rotatedBounds.hasBounds) {
            //  a flag to make us calculate it once.
            rotatedBounds.hasBounds = true;
            // Setting hasBounds is what keeps later adjustPoint edits from being overwritten on
            // the next frame. Each corner of original is rotated about its center in the order
            // top-left, top-right, bottom-right, bottom-left. For left 0, top 0, right 100, bottom
            // 50, the pivot is (50,25).
            float cx = original.centerX();
            float cy = original.centerY();
            PointF point0 = DrawingUtility.rotatePoint(cx, cy, rotation, new PointF(original.left, original.top));
            PointF point1 = DrawingUtility.rotatePoint(cx, cy, rotation, new PointF(original.right, original.top));
            PointF point2 = DrawingUtility.rotatePoint(cx, cy, rotation, new PointF(original.right, original.bottom));
            PointF point3 = DrawingUtility.rotatePoint(cx, cy, rotation, new PointF(original.left, original.bottom));

            rotatedBounds.point0.set(point0);
            rotatedBounds.point1.set(point1);
            rotatedBounds.point2.set(point2);
            rotatedBounds.point3.set(point3);
        }
        // This strokes original, not rotatedBounds. getPath then computes original's own corners
        // the same way if its flag is unset.
        draw(canvas, original);
    }

    @Override
    public Path getPath(DirectionRectF originalBound) {
        // If rotation is supported and the rotation bounds aren't calculated then we calculate them.
        if (isRotated() && !originalBound.hasBounds) {
            //  a flag to make us calculate it once.
            originalBound.hasBounds = true;
            // This is the same corner rotation as in draw, but applied to originalBound itself,
            // which is the bound that preparePath reads.
            float cx = originalBound.centerX();
            float cy = originalBound.centerY();
            PointF point0 = DrawingUtility.rotatePoint(cx, cy, rotation, new PointF(originalBound.left, originalBound.top));
            PointF point1 = DrawingUtility.rotatePoint(cx, cy, rotation, new PointF(originalBound.right, originalBound.top));
            PointF point2 = DrawingUtility.rotatePoint(cx, cy, rotation, new PointF(originalBound.right, originalBound.bottom));
            PointF point3 = DrawingUtility.rotatePoint(cx, cy, rotation, new PointF(originalBound.left, originalBound.bottom));

            originalBound.point0.set(point0);
            originalBound.point1.set(point1);
            originalBound.point2.set(point2);
            originalBound.point3.set(point3);
        }
        // The returned Path is the shared field and stays valid only until the next preparePath.
        preparePath(originalBound);
        return path;
    }

    @Override
    public boolean isTouched(PointF point, DirectionRectF rect) {
        // Unrotated hits fall in a band 50 px either side of the edges. For rect (0,0,200,200),
        // the loose box is (-50,-50,250,250) and the tight box is (50,50,150,150): (10,100) hits,
        // (100,100) misses, (300,100) misses. When the rect is 100 px or less across, the tight
        // box is empty and contains returns false, so the whole loose box counts.
        if (!isRotated()) {
            RectF tightRect = new RectF(rect);
            tightRect.inset(50, 50);
            RectF looseRect = new RectF(rect);
            looseRect.inset(-50, -50);
            return looseRect.contains(point.x, point.y)
                    && !tightRect.contains(point.x, point.y);
        } else {
            // Rotated hits check the points DrawingUtility.getPoints takes from the shared path
            // against a 100 by 100 box centered on the touch. rect is not read here, so the path
            // must already have been prepared for this shape's bound.
            RectF clipRect = new RectF(point.x - 50, point.y - 50, point.x + 50, point.y + 50);
            for (PointF p : DrawingUtility.getPoints(path)) {
                if(clipRect.contains(p.x, p.y)) {
                    return true;
                }
            }
            return false;
        }
    }


    @Override
    public void drawControlButtons(Canvas canvas, DirectionRectF bounds, ControlButton[] buttons) {
        // At least four buttons are needed. Indices 0 to 3 follow top-left, top-right,
        // bottom-right, bottom-left, taken from the edges when unrotated and from the stored
        // corners when rotated.
        if (!isRotated()) {
            buttons[0].setCenterPoint(bounds.left, bounds.top);
            buttons[1].setCenterPoint(bounds.right, bounds.top);
            buttons[2].setCenterPoint(bounds.right, bounds.bottom);
            buttons[3].setCenterPoint(bounds.left, bounds.bottom);
        } else {
            buttons[0].setCenterPoint(bounds.point0.x, bounds.point0.y);
            buttons[1].setCenterPoint(bounds.point1.x, bounds.point1.y);
            buttons[2].setCenterPoint(bounds.point2.x, bounds.point2.y);
            buttons[3].setCenterPoint(bounds.point3.x, bounds.point3.y);
        }
        // Every button in the array, including any beyond index 3, takes the stroke color and is
        // drawn.
        int color = paint.getColor();
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setColor(color);
            buttons[i].draw(canvas);
        }
    }

    @Override
    public void translateBy(DirectionRectF rotatedBounds, DirectionRectF bounds, int translateByX, int translateByY) {
        // Writes bounds shifted by the offset into rotatedBounds and leaves bounds unchanged, so a
        // later call with a larger total offset starts from the same place. For example,
        // bounds.left 10 with translateByX 5 gives rotatedBounds.left 15. hasBounds is not
        // changed.
        rotatedBounds.point0.set(bounds.point0.x + translateByX, bounds.point0.y + translateByY);
        rotatedBounds.point1.set(bounds.point1.x + translateByX, bounds.point1.y + translateByY);
        rotatedBounds.point2.set(bounds.point2.x + translateByX, bounds.point2.y + translateByY);
        rotatedBounds.point3.set(bounds.point3.x + translateByX, bounds.point3.y + translateByY);

        rotatedBounds.left = bounds.left + translateByX;
        rotatedBounds.top = bounds.top + translateByY;
        rotatedBounds.right = bounds.right + translateByX;
        rotatedBounds.bottom = bounds.bottom + translateByY;
    }

    protected void preparePath(DirectionRectF rect) {
        path.reset();
        // Unrotated shapes get the axis-aligned rect, added clockwise. Rotated ones get a closed
        // polygon through point0 to point3, which must already be set.
        if (!isRotated()) {
            path.addRect(rect, Path.Direction.CW);
        } else {
            path.moveTo(rect.point0.x, rect.point0.y);
            path.lineTo(rect.point1.x, rect.point1.y);
            path.lineTo(rect.point2.x, rect.point2.y);
            path.lineTo(rect.point3.x, rect.point3.y);
            path.close();
        }
    }

    // Moves point0 and repositions its two neighbours so the shape stays a rotated rectangle
    private void adjustPoint0(float dx, float dy, DirectionRectF rotatedBounds, boolean affectParent) {
        // The dx, dy values become the corner position directly. Each neighbour is then re-placed
        // by DrawingUtility.pointOnCircle from point0, with length l and an angle picked from
        // their relative position, where "above" means smaller y.
        rotatedBounds.point0.set(dx, dy);
        float l;

        // l comes from lineToPointDistance2D on point2, point1 and the new point0. The six
        // branches reduce to this: the angle is rotation when point0 is left of or above point1,
        // and rotation+180 otherwise. If the two points coincide, no branch matches and point1
        // stays where it is.
        l = (float) DrawingUtility.lineToPointDistance2D(
                rotatedBounds.point2, rotatedBounds.point1, rotatedBounds.point0);
        if (rotatedBounds.point0.x < rotatedBounds.point1.x && rotatedBounds.point0.y < rotatedBounds.point1.y) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point0, rotatedBounds.point1);
        } else if (rotatedBounds.point0.x < rotatedBounds.point1.x) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point0, rotatedBounds.point1);
        } else if (rotatedBounds.point0.y < rotatedBounds.point1.y) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point0, rotatedBounds.point1);
        } else if (rotatedBounds.point0.x > rotatedBounds.point1.x && rotatedBounds.point0.y > rotatedBounds.point1.y) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point0, rotatedBounds.point1);
        } else if (rotatedBounds.point0.x > rotatedBounds.point1.x) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point0, rotatedBounds.point1);
        } else if (rotatedBounds.point0.y > rotatedBounds.point1.y) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point0, rotatedBounds.point1);
        }


        // For point3 the angle is rotation+90 when point0 is above or right of point3, and
        // rotation+270 otherwise. Coincident points are skipped.
        l = (float) DrawingUtility.lineToPointDistance2D(
                rotatedBounds.point2, rotatedBounds.point3, rotatedBounds.point0);
        if (rotatedBounds.point0.y < rotatedBounds.point3.y && rotatedBounds.point0.x > rotatedBounds.point3.x) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point0, rotatedBounds.point3);
        } else if (rotatedBounds.point0.y < rotatedBounds.point3.y) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point0, rotatedBounds.point3);
        } else if (rotatedBounds.point0.x > rotatedBounds.point3.x) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point0, rotatedBounds.point3);
        } else if (rotatedBounds.point0.y > rotatedBounds.point3.y && rotatedBounds.point0.x < rotatedBounds.point3.x) {
            DrawingUtility.pointOnCircle(l, rotation +270, rotatedBounds.point0, rotatedBounds.point3);
        } else if (rotatedBounds.point0.y > rotatedBounds.point3.y) {
            DrawingUtility.pointOnCircle(l, rotation +270, rotatedBounds.point0, rotatedBounds.point3);
        } else if (rotatedBounds.point0.x < rotatedBounds.point3.x) {
            DrawingUtility.pointOnCircle(l, rotation +270, rotatedBounds.point0, rotatedBounds.point3);
        }


        // Only the public entry passes true. The follow-up from the opposite corner, point2, gets
        // false, so corners 0 and 2 never call each other in a loop. point2 keeps its own
        // position, so only point1 and point3 are re-placed again.
        if (affectParent) {
            adjustPoint2(rotatedBounds.point2.x, rotatedBounds.point2.y, rotatedBounds, false);
        }
    }

    private void adjustPoint1(float dx, float dy, DirectionRectF rotatedBounds, boolean affectParent) {
        // This mirrors adjustPoint0 for point1, with dx and dy as an absolute position.
        rotatedBounds.point1.set(dx, dy);
        float l;

        // For point0 the angle is rotation+180 when point1 is below or right of point0, and
        // rotation otherwise. Coincident points are skipped.
        l = (float) DrawingUtility.lineToPointDistance2D(
                rotatedBounds.point3, rotatedBounds.point0, rotatedBounds.point1);
        if (rotatedBounds.point1.y > rotatedBounds.point0.y && rotatedBounds.point1.x > rotatedBounds.point0.x) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point1, rotatedBounds.point0);
        } else if (rotatedBounds.point1.y > rotatedBounds.point0.y) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point1, rotatedBounds.point0);
        } else if (rotatedBounds.point1.x > rotatedBounds.point0.x) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point1, rotatedBounds.point0);
        } else if (rotatedBounds.point1.y < rotatedBounds.point0.y && rotatedBounds.point1.x < rotatedBounds.point0.x) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point1, rotatedBounds.point0);
        } else if (rotatedBounds.point1.y < rotatedBounds.point0.y) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point1, rotatedBounds.point0);
        } else if (rotatedBounds.point1.x < rotatedBounds.point0.x) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point1, rotatedBounds.point0);
        }


        // For point2 the angle is rotation+90 when point1 is above or right of point2, and
        // rotation+270 otherwise.
        l = (float) DrawingUtility.lineToPointDistance2D(
                rotatedBounds.point3, rotatedBounds.point2, rotatedBounds.point1);
        if (rotatedBounds.point1.y < rotatedBounds.point2.y && rotatedBounds.point1.x > rotatedBounds.point2.x) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point1, rotatedBounds.point2);
        } else if (rotatedBounds.point1.y < rotatedBounds.point2.y) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point1, rotatedBounds.point2);
        } else if (rotatedBounds.point1.x > rotatedBounds.point2.x) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point1, rotatedBounds.point2);
        } else if (rotatedBounds.point1.y > rotatedBounds.point2.y && rotatedBounds.point1.x < rotatedBounds.point2.x) {
            DrawingUtility.pointOnCircle(l, rotation +270, rotatedBounds.point1, rotatedBounds.point2);
        } else if (rotatedBounds.point1.y > rotatedBounds.point2.y) {
            DrawingUtility.pointOnCircle(l, rotation +270, rotatedBounds.point1, rotatedBounds.point2);
        } else if (rotatedBounds.point1.x < rotatedBounds.point2.x) {
            DrawingUtility.pointOnCircle(l, rotation +270, rotatedBounds.point1, rotatedBounds.point2);
        }


        // The follow-up pass comes from the opposite corner, point3; passing false stops the
        // recursion there.
        if (affectParent) {
            adjustPoint3(rotatedBounds.point3.x, rotatedBounds.point3.y, rotatedBounds, false);
        }
    }

    private void adjustPoint2(float dx, float dy, DirectionRectF rotatedBounds, boolean affectParent) {
        rotatedBounds.point2.set(dx, dy);
        float l;

        // For point1 the angle is rotation+270 when point2 is below or left of point1, and
        // rotation+90 otherwise.
        l = (float) DrawingUtility.lineToPointDistance2D(
                rotatedBounds.point0, rotatedBounds.point1, rotatedBounds.point2);
        if (rotatedBounds.point2.y > rotatedBounds.point1.y && rotatedBounds.point2.x < rotatedBounds.point1.x) {
            DrawingUtility.pointOnCircle(l, rotation + 270, rotatedBounds.point2, rotatedBounds.point1);
        } else if (rotatedBounds.point2.y > rotatedBounds.point1.y) {
            DrawingUtility.pointOnCircle(l, rotation + 270, rotatedBounds.point2, rotatedBounds.point1);
        } else if (rotatedBounds.point2.x < rotatedBounds.point1.x) {
            DrawingUtility.pointOnCircle(l, rotation + 270, rotatedBounds.point2, rotatedBounds.point1);
        } else if (rotatedBounds.point2.y < rotatedBounds.point1.y && rotatedBounds.point2.x > rotatedBounds.point1.x) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point2, rotatedBounds.point1);
        } else if (rotatedBounds.point2.y < rotatedBounds.point1.y) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point2, rotatedBounds.point1);
        } else if (rotatedBounds.point2.x > rotatedBounds.point1.x) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point2, rotatedBounds.point1);
        }


        // For point3 the angle is rotation+180 when point2 is right of or below point3, and
        // rotation otherwise.
        l = (float) DrawingUtility.lineToPointDistance2D(
                rotatedBounds.point0, rotatedBounds.point3, rotatedBounds.point2);
        if (rotatedBounds.point2.x > rotatedBounds.point3.x && rotatedBounds.point2.y > rotatedBounds.point3.y) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point2, rotatedBounds.point3);
        } else if (rotatedBounds.point2.x > rotatedBounds.point3.x) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point2, rotatedBounds.point3);
        } else if (rotatedBounds.point2.y > rotatedBounds.point3.y) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point2, rotatedBounds.point3);
        } else if (rotatedBounds.point2.x < rotatedBounds.point3.x && rotatedBounds.point2.y < rotatedBounds.point3.y) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point2, rotatedBounds.point3);
        } else if (rotatedBounds.point2.x < rotatedBounds.point3.x) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point2, rotatedBounds.point3);
        } else if (rotatedBounds.point2.y < rotatedBounds.point3.y) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point2, rotatedBounds.point3);
        }

        // The follow-up pass comes from the opposite corner, point0; passing false stops the
        // recursion there.
        if (affectParent) {
            adjustPoint0(rotatedBounds.point0.x, rotatedBounds.point0.y, rotatedBounds, false);
        }
    }

    private void adjustPoint3(float dx, float dy, DirectionRectF rotatedBounds, boolean affectParent) {
        rotatedBounds.point3.set(dx, dy);
        float l;

        // For point0 the angle is rotation+270 when point3 is below or left of point0, and
        // rotation+90 otherwise.
        l = (float) DrawingUtility.lineToPointDistance2D(
                rotatedBounds.point1, rotatedBounds.point0, rotatedBounds.point3);
        if (rotatedBounds.point3.y > rotatedBounds.point0.y && rotatedBounds.point3.x < rotatedBounds.point0.x) {
            DrawingUtility.pointOnCircle(l, rotation + 270, rotatedBounds.point3, rotatedBounds.point0);
        } else if (rotatedBounds.point3.y > rotatedBounds.point0.y) {
            DrawingUtility.pointOnCircle(l, rotation + 270, rotatedBounds.point3, rotatedBounds.point0);
        } else if (rotatedBounds.point3.x < rotatedBounds.point0.x) {
            DrawingUtility.pointOnCircle(l, rotation + 270, rotatedBounds.point3, rotatedBounds.point0);
        } else if (rotatedBounds.point3.y < rotatedBounds.point0.y && rotatedBounds.point3.x > rotatedBounds.point0.x) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point3, rotatedBounds.point0);
        } else if (rotatedBounds.point3.y < rotatedBounds.point0.y) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point3, rotatedBounds.point0);
        } else if (rotatedBounds.point3.x > rotatedBounds.point0.x) {
            DrawingUtility.pointOnCircle(l, rotation + 90, rotatedBounds.point3, rotatedBounds.point0);
        }


        // For point2 the angle is rotation when point3 is left of or above point2, and
        // rotation+180 otherwise.
        l = (float) DrawingUtility.lineToPointDistance2D(
                rotatedBounds.point1, rotatedBounds.point2, rotatedBounds.point3);
        if (rotatedBounds.point3.x < rotatedBounds.point2.x && rotatedBounds.point3.y < rotatedBounds.point2.y) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point3, rotatedBounds.point2);
        } else if (rotatedBounds.point3.x < rotatedBounds.point2.x) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point3, rotatedBounds.point2);
        } else if (rotatedBounds.point3.y < rotatedBounds.point2.y) {
            DrawingUtility.pointOnCircle(l, rotation, rotatedBounds.point3, rotatedBounds.point2);
        } else if (rotatedBounds.point3.x > rotatedBounds.point2.x && rotatedBounds.point3.y > rotatedBounds.point2.y) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point3, rotatedBounds.point2);
        } else if (rotatedBounds.point3.x > rotatedBounds.point2.x) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point3, rotatedBounds.point2);
        } else if (rotatedBounds.point3.y > rotatedBounds.point2.y) {
            DrawingUtility.pointOnCircle(l, rotation + 180, rotatedBounds.point3, rotatedBounds.point2);
        }

        // The follow-up pass comes from the opposite corner, point1; passing false stops the
        // recursion there.
        if (affectParent) {
            adjustPoint1(rotatedBounds.point1.x, rotatedBounds.point1.y, rotatedBounds, false);
        }
    }
}
