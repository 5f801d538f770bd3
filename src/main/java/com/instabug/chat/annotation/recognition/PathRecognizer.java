/*
 * Turns a drawn stroke into a Recognition by scoring it against oval, arrow and rectangle
 * templates with one PathMatcher and taking the highest probability. The winner is still rejected
 * (type NONE) when more than half of either the stroke or the template is left unmatched. An arrow
 * is also rejected when its resized length is 100 or more. A short, balanced arrow match becomes
 * LINE. Only ARROW and LINE carry the snapped angle alone; RECT and OVAL also carry the template
 * padding.
 */
package com.instabug.chat.annotation.recognition;

import android.graphics.Path;

/**
 * Class PathRecognizer used to recognize the shape from the user path
 */
public class PathRecognizer {

    /**
     * Recognizes user drawn path
     *
     * @param path user path
     * @return Recognition
     */

    public Recognition recognize(Path path) {
        // Fields not set below keep their defaults: angle 0 and paddingPercent 0, which is the
        // case for NONE, LINE and ARROW padding.
        Recognition rec = new Recognition();
        PathMatcher matcher = new PathMatcher(path);

        Weight ovalFineWeight = matcher
                .getFineWeightRect(ShapeSpecs.Type.OVAL);
        Weight arrowFineWeight = matcher.getFineWeightArrow();
        Weight rectFineWeight = matcher.getFineWeightRect(ShapeSpecs.Type.RECT);

        // One draw result will be the shape that is constructed
        if (arrowFineWeight.probability > rectFineWeight.probability
                && arrowFineWeight.probability > ovalFineWeight.probability) {
            // If line is drawn curve detection, then no action should happen
            if (arrowFineWeight.pathNotConsumedPercent > 0.5
                    || arrowFineWeight.originalPathNotConsumedPercent > 0.5)
                rec.shapeType = ShapeSpecs.Type.NONE;
                // check path length
            else if (arrowFineWeight.pathLength < 100) {
                // A stroke whose top and bottom halves, and whose left and right halves, differ by
                // fewer than 10 pixels counts as a line. Example: top 20, bottom 25, left 22,
                // right 23 gives LINE.
                if (Math.abs(arrowFineWeight.topWeight
                        - arrowFineWeight.bottomWeight) < 10
                        && Math.abs(arrowFineWeight.rightWeight
                        - arrowFineWeight.leftWeight) < 10
                        )
                    rec.shapeType = ShapeSpecs.Type.LINE;
                else
                    rec.shapeType = ShapeSpecs.Type.ARROW;

                // snapping angle
                rec.angle = arrowFineWeight.angle;
            } else
                rec.shapeType = ShapeSpecs.Type.NONE;

        } else if (rectFineWeight.probability > ovalFineWeight.probability) {
            // If line is drawn curve detection, then no action should happen
            if (rectFineWeight.pathNotConsumedPercent > 0.5
                    || rectFineWeight.originalPathNotConsumedPercent > 0.5)
                rec.shapeType = ShapeSpecs.Type.NONE;
            else {
                // Rectangle wins only by strictly beating the oval; equal probabilities fall
                // through to the oval branch.
                rec.shapeType = ShapeSpecs.Type.RECT;
                rec.angle = rectFineWeight.angle;
                rec.paddingPercent = rectFineWeight.rectPaddingPercent;
            }
        } else {
            // If line is drawn curve detection, then no action should happen
            if (ovalFineWeight.pathNotConsumedPercent > 0.5
                    || ovalFineWeight.originalPathNotConsumedPercent > 0.5)
                rec.shapeType = ShapeSpecs.Type.NONE;
            else {
                rec.shapeType = ShapeSpecs.Type.OVAL;
                rec.angle = ovalFineWeight.angle;
                rec.paddingPercent = ovalFineWeight.rectPaddingPercent;
            }
        }

        return rec;
    }

    /**
     * Class recognition has the recognized shape type, the specified angle and the padding percent
     */
    public static class Recognition {
        /**
         * Share of the 28-unit grid cut from each side of the chosen template, from 1/28 to 12/28
         * when set.
         */
        public float paddingPercent;
        public ShapeSpecs.Type shapeType;
        public int angle;
    }
}
