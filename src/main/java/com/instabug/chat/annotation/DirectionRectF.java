/*
 * Extends RectF with two horizontal and two vertical direction values, four extra points, a
 * hasBounds flag and a visibility flag. The copy constructor and set both route through inject,
 * which copies every field by value, or resets every field when given null. Corner getters build
 * fresh PointF objects in clockwise order, starting at the top-left corner.
 */
package com.instabug.chat.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import java.io.Serializable;

public class DirectionRectF extends RectF implements Serializable {

    public enum Y {
        TOP, BOTTOM
    }

    public enum X {
        LEFT, RIGHT
    }

    public PointF point0 = new PointF(),
            point1 = new PointF(),
            point2 = new PointF(),
            point3 = new PointF();


    public X firstX;
    public Y firstY;
    public X secondX;
    public Y secondY;
    public boolean hasBounds = false;

    /**
     * Creates a zero-sized rectangle with null directions and visible set to true.
     */
    public DirectionRectF(){}

    public DirectionRectF(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }
    /**
     * Field initializers run before any constructor body, so visible starts as true, and inject
     * then overwrites it in the copy constructor.
     */
    private boolean visible = true;

    public DirectionRectF(DirectionRectF r) {
        inject(r);
    }

    private void inject(DirectionRectF r){
        // A null source resets the rectangle, the directions, the points and the flags to their
        // defaults instead of failing.
        if (r == null) {
            left = top = right = bottom = 0.0f;
            firstX = secondX = null;
            firstY = secondY = null;
            point0.set(0,0);
            point1.set(0,0);
            point2.set(0,0);
            point3.set(0,0);
            hasBounds = false;
            visible = true;
        } else {
            left = r.left;
            top = r.top;
            right = r.right;
            bottom = r.bottom;
            firstX = r.firstX;
            firstY = r.firstY;
            secondX = r.secondX;
            secondY = r.secondY;
            // The points are copied with set, so the copy never shares PointF objects with the
            // source.
            point0.set(r.point0);
            point1.set(r.point1);
            point2.set(r.point2);
            point3.set(r.point3);
            hasBounds = r.hasBounds;
            visible = r.isVisible();
        }
    }

    public void set(DirectionRectF rect) {
        inject(rect);
    }

    public PointF getTopLeftPoint() {
        return new PointF(left, top);
    }

    public PointF getTopRightPoint() {
        return new PointF(right, top);
    }

    public PointF getBottomRightPoint() {
        return new PointF(right, bottom);
    }

    public PointF getBottomLeftPoint() {
        return new PointF(left, bottom);
    }

    public PointF[] getCornersPoints() {
        // The order is top-left, top-right, bottom-right, bottom-left, and each element is a new
        // PointF.
        PointF[] array = new PointF[4];
        array[0] = getTopLeftPoint();
        array[1] = getTopRightPoint();
        array[2] = getBottomRightPoint();
        array[3] = getBottomLeftPoint();
        return array;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }


}
