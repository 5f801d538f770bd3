/*
 * Scores how well a user stroke fits arrow, rectangle and oval templates by drawing both into
 * 28x28 bitmaps and counting overlapping pixels. The constructor resizes the stroke once and
 * measures its length and the pixels in each half of the grid. Every Weight it produces copies
 * those figures. getFineWeightArrow tries 36 rotations of the arrow template, and
 * getFineWeightRect tries every padded template from PathFactory at 18 rotations. Both keep the
 * Weight with the largest overlap. All drawing goes through one shared Paint whose color is
 * switched before each draw.
 */
package com.instabug.chat.annotation.recognition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathMatcher {
    private final Path userPath; // scaled down to 28x28
    private Paint paint;
    /**
     * Number of red pixels the resized stroke covers, used as the denominator for
     * pathNotConsumedPercent.
     */
    private int userPathPixelsCount; // userPath pixels weight
    /**
     * Pixel counts of the stroke in the top, bottom, left and right halves of the grid; each pixel
     * counts once vertically and once horizontally.
     */
    private int userPathLeftWeight, userPathRightWeight, userPathTopWeight,
            userPathBottomWeight;
    private float pathLength;

    /**
     * Matcher constructor
     *
     * @param pathToBeMatched user path before match
     */
    public PathMatcher(Path pathToBeMatched) {
        // A 2-unit stroke gives thin lines enough thickness for the template and the user path to
        // share pixels.
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        // Analysis and every later match assume 28x28 coordinates, so the resize has to happen
        // before analyzePath.
        userPath = Utility.resizePath(pathToBeMatched);
        analyzePath(userPath);
    }

    /**
     * Uses after resizing the path, to get some attributes
     *
     * @param path The resized path drawn by user
     */
    private void analyzePath(Path path) {
        PathMeasure pathMeasure = new PathMeasure(path, false);
        pathLength = pathMeasure.getLength();
        // The Paint has no anti-aliasing flag, so drawn pixels carry exactly the paint color and
        // an equality test against red finds every stroke pixel.
        Bitmap bitmap = Bitmap.createBitmap(28, 28, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(Color.RED);
        canvas.drawPath(path, paint);
        int pixels[] = new int[28 * 28];
        bitmap.getPixels(pixels, 0, 28, 0, 0, 28, 28);

        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == Color.RED) {
                userPathPixelsCount++;

                // Indices below 392 (28*28/2) are the first 14 rows, which make up the top half.
                if (i < pixels.length / 2)
                    userPathTopWeight++;
                else
                    userPathBottomWeight++;

                // The column is i % 28, and columns 0 to 13 count as the left half.
                if ((i % 28) < 28 / 2)
                    userPathLeftWeight++;
                else
                    userPathRightWeight++;
            }
        }
    }

    /**
     * loop through the 36 possible angles for arrow shape and try to recognize
     * the shape after 0 rotation.
     *
     * @param path user path
     * @return List<Weight> 36 different values from matching a path with other
     * arrow paths
     */
    private List<Weight> getArrowWeights(Path path) {
        List<Weight> weights = new ArrayList<Weight>();
        Weight weight;
        Path arrowPath = PathFactory.getArrowPath();
        // Angles run 0, 10, ..., 350, so a weight's list index is its angle / 10;
        // getFineWeightArrow relies on this when it snaps.
        for (int i = 0; i < 36; i++) {
            int angle = i * 10;
            weight = matchPaths(Utility.rotatePath(arrowPath, angle), path);
            weight.angle = angle;
            weights.add(weight);
        }
        return weights;
    }

    /**
     * Get the average value of all iterated paths
     *
     * @param weights
     * @return average weight
     */
    private float getAverageProbability(List<Weight> weights) {
        // Plain mean of the probabilities; an empty list gives 0/0, which for floats is NaN.
        float averageProbability = 0;
        for (Weight weight : weights) {
            averageProbability += weight.probability;
        }
        averageProbability = averageProbability / weights.size();
        return averageProbability;
    }

    /**
     * loop through the given angles for rect or oval shapes then test
     * each with 12 different paddings values and try to recognize the shape
     * after 0 rotation.
     * <p/>
     * Performance Optimization:For oval shape we only try one angle
     * when the padding is zero
     *
     * @param shapeType
     * @param startIndex    loop start index
     * @param endIndex      loop end index (exclusive)
     * @param degreesCoarse degrees between two tried angles
     * @return List<Weight> values from matching the user path with the
     * rotated and padded paths
     */
    private List<Weight> getRectWeights(ShapeSpecs.Type shapeType,
                                        int startIndex, int endIndex, int degreesCoarse) {
        List<Weight> weights = new ArrayList<Weight>();
        Weight weight;
        // The returned list is PathFactory's shared cache and is only read here.
        List<RectPath> rectPaths = PathFactory.getRectPaths(shapeType);

        if (rectPaths == null || rectPaths.isEmpty())
            return weights;

        for (RectPath rectPath : rectPaths) {

            // loop to try each degree
            for (int i = startIndex; i < endIndex; i++) {
                // With the arguments from getFineWeightRect (0, 18, 10), each template is tried at
                // 0 to 170 degrees, giving 12 × 18 = 216 weights per shape type.
                int angle = i * degreesCoarse;
                Path path = Utility.rotatePath(rectPath.path, angle);

                // Matches against the stored resized stroke, not against a passed-in path.
                weight = matchPaths(path, userPath);
                weight.angle = angle;
                weight.rectPaddingPercent = rectPath.paddingPercent;
                weights.add(weight);

                // Optimization to reduce calculation
                if (shapeType == ShapeSpecs.Type.OVAL
                        && rectPath.paddingPercent == 0)
                    break;

            }
        }
        return weights;
    }

    /**
     * Match different pairs of paths by making a bitmap and calculate different
     * weight probabilities
     *
     * @param path1 Shape Path under matching
     * @param path2 path compared against path1 (user drawn shape)
     * @return Weight matching probability value and other attributes
     */
    private Weight matchPaths(Path path1, Path path2) {
        // The template is drawn first in opaque black on a transparent bitmap, and its pixel count
        // becomes path1Length.
        Bitmap bitmap = Bitmap.createBitmap(28, 28, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        paint.setColor(Color.BLACK);
        canvas.drawPath(path1, paint);

        // calculate path pixels
        int pixels[] = new int[28 * 28];
        bitmap.getPixels(pixels, 0, 28, 0, 0, 28, 28);

        int path1Length = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == Color.BLACK)
                path1Length++;
        }

        // The user path is drawn on top in half-transparent white. On empty pixels it keeps that
        // color. Over black it blends to grey. The loop below tells the three cases apart.
        paint.setColor(Color.argb(128, 255, 255, 255));
        canvas.drawPath(path2, paint);

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, 28, 28);

        Weight weight = new Weight();
        float originalPathNotMatched = 0, path2NotMatched = 0;
        int path1AndPath2Matched = 0;
        int halfWhitePixel = Color.argb(128, 255, 255, 255);
        // Pixels fall into three groups: grey where both paths cover the pixel, half-white where
        // only the user stroke does, and black where only the template does.
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == Color.rgb(128, 128, 128)) { // match
                path1AndPath2Matched++;
            } else if (pixels[i] == halfWhitePixel) { // userPath
                path2NotMatched++;
            } else if (pixels[i] == Color.BLACK) { // response path
                originalPathNotMatched++;
            }
        }

        weight.value = path1AndPath2Matched;
        // If the resized stroke covered no pixels, this divides 0 by 0 and gives NaN.
        weight.pathNotConsumedPercent = path2NotMatched / userPathPixelsCount;
        weight.originalPathNotConsumedPercent = originalPathNotMatched
                / path1Length;

        // probability make 3 sub-values make contributions
        float fineture1 = 1 - weight.originalPathNotConsumedPercent;
        float fineture2 = 1 - weight.pathNotConsumedPercent;
        // Example: template 40 px, user stroke 50 px, overlap 30 px; then 10 black and 20
        // half-white pixels remain, so fineture1 = 0.75, fineture2 = 0.6, fineture3 = 0.75 and
        // probability = 0.7.
        float fineture3 = path1AndPath2Matched / (float) path1Length;
        weight.probability = (fineture1 + fineture2 + fineture3) / 3;

        weight.leftWeight = userPathLeftWeight;
        weight.topWeight = userPathTopWeight;
        weight.rightWeight = userPathRightWeight;
        weight.bottomWeight = userPathBottomWeight;
        weight.pathLength = pathLength;
        return weight;
    }

    /**
     * After getting all weights of the different rotated arrow paths, we can get
     * the max weight which corresponds to the angle that best fits the path
     *
     * @return Weight of the matched arrow path
     */
    public Weight getFineWeightArrow() {
        List<Weight> weights = getArrowWeights(userPath);
        // Collections.max orders by Weight.value, the overlap pixel count, so the rotation with
        // the most shared pixels wins even if another has a higher probability.
        Weight weight = Collections.max(weights);
        // snapping:mostly the user not draw any horizontal or vertical
        // arrows, so here no need to captures more information if the angle
        // is good. But for other angles,this depends also on the vertical
        // weight
        if ((weight.angle >= 0 && weight.angle <= 20)
                || (weight.angle <= 360 && weight.angle >= 340)
                || (weight.angle >= 160 && weight.angle <= 200)
                || (weight.angle > 180 && weight.getVerticalWeight() == Weight.DIRECTION.TOP)
                || (weight.angle < 180 && weight.getVerticalWeight() == Weight.DIRECTION.BOTTOM)) {
            // Near-horizontal angles are kept as they are, and so are angles whose side agrees
            // with the heavier vertical half of the stroke; only in the else branch is
            // averageProbability filled in.
            return weight;
        } else { // snapping the shape
            // The flipped angle points the arrow the other way. Example: best angle 120 with more
            // pixels on top becomes 300, which is list index 30. Angles that reach this branch lie
            // between 30 and 330, so the index always stays within 0 to 35.
            int snapAngle;
            if (weight.angle < 180)
                snapAngle = weight.angle + 180;
            else
                snapAngle = weight.angle - 180;
            Weight snappingWeight = weights.get(snapAngle / 10);
            snappingWeight.averageProbability = getAverageProbability(weights);
            return snappingWeight;
        }
    }

    /**
     * After getting all weights of the different rotated rect paths, we can get
     * the max weight which corresponds to the angle that best fits the path
     *
     * @param shapeType Difference between calculation for oval shape and rect shape
     * @return Weight of the matched rect or oval path
     */
    public Weight getFineWeightRect(ShapeSpecs.Type shapeType) {
        List<Weight> weights = getRectWeights(shapeType, 0, 18, 10);

        // Collections.max throws NoSuchElementException if getRectWeights returned an empty list,
        // which happens for types other than RECT and OVAL.
        Weight weight = Collections.max(weights);
        weight.averageProbability = getAverageProbability(weights);
        return weight;
    }
}
