/*
 * Tests shape recognition from freehand strokes and AnnotationView's drawing, moving and undo.
 * Helpers build point lists: stroke fills each side with 20 evenly spaced points, ellipse samples
 * every 10 degrees, and recognize joins the points into a Path for PathRecognizer. Drawing tests
 * feed the same points to the view as touch events, then read pixels from annotatedBitmap and
 * check the entries on markUpStack. The NATIVE graphics mode makes drawing produce real pixels
 * that can be read back.
 */
package com.instabug.chat.annotation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.instabug.chat.annotation.recognition.PathRecognizer
import com.instabug.chat.annotation.recognition.ShapeSpecs
import com.instabug.chat.annotation.shape.ArrowShape
import com.instabug.chat.annotation.shape.PathShape
import com.instabug.chat.annotation.shape.RectShape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnnotationTest {

    /**
     * Each side a→b gives a + (b − a)·k/20 for k = 0..19, so b is left to start the next side and
     * the last corner is added once, e.g. (50,60)→(250,60) yields x = 50, 60 … 240.
     */
    private fun stroke(vararg corners: PointF): List<PointF> = corners.toList().zipWithNext { a, b ->
        (0 until 20).map { PointF(a.x + (b.x - a.x) * it / 20, a.y + (b.y - a.y) * it / 20) }
    }.flatten() + corners.last()

    /**
     * 37 samples from 0 to 360 degrees, so the first and last points coincide and the ellipse is
     * closed.
     */
    private fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float) = (0..36).map {
        val t = Math.toRadians(it * 10.0)
        PointF(cx + rx * cos(t).toFloat(), cy + ry * sin(t).toFloat())
    }

    private fun recognize(points: List<PointF>) = PathRecognizer().recognize(Path().apply {
        moveTo(points[0].x, points[0].y)
        points.drop(1).forEach { lineTo(it.x, it.y) }
    })

    /**
     * A closed 200×140 rectangle of 81 points: 4 sides of 20 points plus the closing corner.
     */
    private val rectangle = stroke(PointF(50f, 60f), PointF(250f, 60f), PointF(250f, 200f), PointF(50f, 200f), PointF(50f, 60f))

    @Test
    fun strokesAreRecognizedAsTheirShapes() {
        val rect = recognize(rectangle)
        assertEquals(ShapeSpecs.Type.RECT, rect.shapeType)
        // A recognized rectangle's angle must be a multiple of 90 degrees.
        assertEquals(0, rect.angle % 90)
        assertEquals(ShapeSpecs.Type.OVAL, recognize(ellipse(150f, 130f, 100f, 60f)).shapeType)
        val line = recognize(stroke(PointF(40f, 100f), PointF(300f, 100f)))
        assertEquals(ShapeSpecs.Type.LINE, line.shapeType)
        assertEquals(0, line.angle % 180)
        // A shaft drawn left to right, then one barb out and back and a second barb, both at the
        // right end.
        val arrow = recognize(stroke(PointF(40f, 100f), PointF(300f, 100f), PointF(230f, 30f), PointF(300f, 100f), PointF(230f, 170f)))
        assertEquals(ShapeSpecs.Type.ARROW, arrow.shapeType)
        // The head is on the right, so the arrow points at 0 degrees.
        assertEquals(0, arrow.angle)
        // The mirrored stroke, with its head on the left.
        val leftArrow = recognize(stroke(PointF(300f, 100f), PointF(40f, 100f), PointF(110f, 30f), PointF(40f, 100f), PointF(110f, 170f)))
        assertEquals(180, leftArrow.angle)
    }

    @Test
    fun aScribbleIsNotTakenForAShape() {
        // Thirteen points alternating between y 40 and 240 while x rises by 20 each step.
        val zigzag = (0..12).map { PointF(40f + it * 20f, if (it % 2 == 0) 40f else 240f) }
        assertEquals(ShapeSpecs.Type.NONE, recognize(zigzag).shapeType)
    }

    private fun annotationView(): AnnotationView {
        val view = AnnotationView(RuntimeEnvironment.getApplication())
        // A white bitmap, so any pixel that is not white was drawn by an annotation.
        view.setBitmap(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        // Measured and laid out at the bitmap's size; the pixel checks below assume view and
        // bitmap coordinates coincide.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 300, 300)
        return view
    }

    private fun AnnotationView.drag(points: List<PointF>) {
        val time = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, p.x, p.y, 0))
        }
    }

    @Test
    fun aDrawnRectangleBecomesARectShapeOnTheBitmapAndUndoBringsTheStrokeBack() {
        val view = annotationView()
        view.drag(rectangle)

        // The finished stroke has been recognized and stored as a RectShape.
        val markUp = view.markUpStack.get(0)
        assertTrue(markUp.shape is RectShape)
        val bitmap = view.annotatedBitmap
        assertNotEquals(Color.WHITE, bitmap.getPixel(150, 60))
        assertNotEquals(Color.WHITE, bitmap.getPixel(50, 130))
        // The edges at y 60 and x 50 are drawn while the centre stays white.
        assertEquals(Color.WHITE, bitmap.getPixel(150, 130))

        // The first undo brings back the freehand path; the second removes the mark entirely.
        view.undo()
        assertTrue(view.markUpStack.get(0).shape is PathShape)
        view.undo()
        assertEquals(0, view.markUpStack.size())
    }

    @Test
    fun draggingAShapeMovesItAndUndoPutsItBack() {
        val view = annotationView()
        view.drag(stroke(PointF(40f, 100f), PointF(260f, 100f), PointF(200f, 40f), PointF(260f, 100f), PointF(200f, 160f)))
        assertTrue(view.markUpStack.get(0).shape is ArrowShape)
        assertNotEquals(Color.WHITE, view.annotatedBitmap.getPixel(150, 100))

        // A drag that starts on the arrow's shaft moves the arrow 100 px down instead of adding a
        // new mark, so the stack still holds one entry.
        view.drag(stroke(PointF(150f, 100f), PointF(150f, 200f)))
        assertEquals(1, view.markUpStack.size())
        val moved = view.annotatedBitmap
        assertEquals(Color.WHITE, moved.getPixel(150, 100))
        assertNotEquals(Color.WHITE, moved.getPixel(150, 200))

        view.undo()
        // Undoing the move puts the arrow's pixels back at y 100.
        assertNotEquals(Color.WHITE, view.annotatedBitmap.getPixel(150, 100))
    }

    @Test
    fun aRotatedRectWorksOutItsTurnedCornersForTheBoundsGiven() {
        // A red rectangle turned 45 degrees with a 4 px stroke.
        val shape = RectShape(Color.RED, 4f, 45)
        val original = DirectionRectF(0f, 0f, 100f, 100f)
        shape.getPath(original) // works out the original's corners and marks it
        val rotatedBounds = DirectionRectF(original)
        // The copy's bounds flag is cleared and point0 is moved to the origin, so draw has to work
        // the corner out again.
        rotatedBounds.hasBounds = false
        rotatedBounds.point0.set(0f, 0f)

        shape.draw(Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)), original, rotatedBounds)

        // draw sets the flag again and restores point0 to the original's corner, within 0.01.
        assertTrue(rotatedBounds.hasBounds)
        assertEquals(original.point0.x, rotatedBounds.point0.x, 0.01f)
        assertEquals(original.point0.y, rotatedBounds.point0.y, 0.01f)
    }
}
