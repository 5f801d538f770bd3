/*
 * Draws eleven equal boxes across the padded width and maps a finger lifted over a box to that
 * box's score. The score is stored, the row is redrawn and the listener is told. boxOf and
 * getPositionAt use the same geometry, so drawing, touch and the accessibility node bounds agree.
 * The view serves as its own provider of virtual items for the accessibility helper, and a click
 * on an item goes through onClickActionForPosition like a tap. Subclasses supply only the three
 * colours.
 */
package com.instabug.survey.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.List;

/** A row of the scores 0 to 10; a tap picks one. Screen readers see each score as its own item. */
public abstract class NpsAbstractView extends View implements VirtualViewsInfoProvider {

    public interface OnNpsSelectionListener {
        void onScoreSelected(int score);
    }

    /**
     * Scores run from 0 to 10, so there are 11 boxes and a box's position equals its score.
     */
    private static final int SCORES = 11;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CustomExploreByTouchHelper touchHelper;
    private final float density;
    /**
     * -1 means no score is chosen. No box matches it, so every box draws unselected.
     */
    private int score = -1;
    @Nullable
    private OnNpsSelectionListener listener;

    public NpsAbstractView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text is 14sp, and scaledDensity follows the user's font size setting.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        touchHelper = new CustomExploreByTouchHelper(this);
        ViewCompat.setAccessibilityDelegate(this, touchHelper);
    }

    protected abstract int getSelectedColor();

    protected abstract int getUnselectedColor();

    protected abstract int getTextColor();

    public void setOnSelectionListener(OnNpsSelectionListener listener) {
        this.listener = listener;
    }

    public void setScore(int score) {
        this.score = score;
        invalidate();
    }

    public int getScore() {
        return score;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes what the parent offers. Height asks for 44dp, for example 132px at density
        // 3, within the limits of the spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize((int) (44 * density), heightMeasureSpec));
    }

    private RectF boxOf(int position) {
        // The padded width is split eleven ways, and each box is inset 1dp on both sides, leaving
        // a 2dp gap. For example, 330px wide with no padding at density 1 puts box 3 from 91 to
        // 119.
        float width = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SCORES;
        float left = getPaddingLeft() + position * width;
        return new RectF(left + density, getPaddingTop(), left + width - density, getHeight() - getPaddingBottom());
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        for (int i = 0; i < SCORES; i++) {
            RectF box = boxOf(i);
            boxPaint.setColor(i == score ? getSelectedColor() : getUnselectedColor());
            canvas.drawRoundRect(box, 4 * density, 4 * density, boxPaint);
            textPaint.setColor(i == score ? Color.WHITE : getTextColor());
            // descent plus ascent is usually negative, so subtracting half of it moves the
            // baseline down and centres the digits vertically.
            canvas.drawText(String.valueOf(i), box.centerX(), box.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift picks a score, so dragging across the row changes nothing until release.
        // Returning true keeps the rest of the gesture coming to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int position = getPositionAt(event.getX(), event.getY());
            if (position >= 0) onClickActionForPosition(position);
            // performClick runs on every lift, even outside the boxes.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // The helper gets hover events first, and the view handles them only if the helper does
        // not consume them.
        return touchHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    @Override
    public int getPositionAt(float x, float y) {
        float width = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SCORES;
        // y is ignored. For example, with a box width of 30 and no padding, x=95 floors to 3 and
        // an x inside the left padding floors below 0, giving -1. Before layout the width is 0, so
        // the width check rejects the infinite or NaN quotient.
        int position = (int) Math.floor((x - getPaddingLeft()) / width);
        return width <= 0 || position < 0 || position >= SCORES ? -1 : position;
    }

    @NonNull
    @Override
    public List<Integer> getVirtualViews() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < SCORES; i++) positions.add(i);
        return positions;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void populateNodeForVirtualView(int position, @NonNull AccessibilityNodeInfoCompat info) {
        Rect bounds = new Rect();
        // roundOut widens the float box to whole pixels, because the node bounds take ints.
        boxOf(position).roundOut(bounds);
        info.setBoundsInParent(bounds);
        info.setText(String.valueOf(position));
        info.setSelected(position == score);
    }

    @Override
    public void onClickActionForPosition(int position) {
        // The previous score is read before setScore so its item can be refreshed along with the
        // new one, and screen readers see the selection move.
        int previous = score;
        setScore(position);
        // The old item is skipped when there was no score or the same box is tapped again. The
        // listener still hears a repeated tap.
        if (previous >= 0 && previous != position) touchHelper.invalidateVirtualView(previous);
        touchHelper.invalidateVirtualView(position);
        if (listener != null) listener.onScoreSelected(position);
    }
}
