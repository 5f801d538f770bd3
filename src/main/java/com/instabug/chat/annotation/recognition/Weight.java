/*
 * Holds one template-versus-stroke score together with copies of the stroke's own measurements.
 * Ordering compares only value, the number of overlapping pixels, so Collections.max over a list
 * picks the template that shares the most pixels with the stroke. Its fields are package-private
 * and are filled directly by PathMatcher.
 */
package com.instabug.chat.annotation.recognition;

public class Weight implements Comparable<Weight> {

    /**
     * Weight is used to specify closness of the drawn shape (by user) to
     * specific shape
     * <p/>
     * Weight attributes:
     * <ul>
     * <li>value = path1AndPath2Matched</li>
     * <li>pathNotConsumedPercent = path2NotMatched / userPathPixelsCount</li>
     * <li>originalPathNotConsumedPercent = originalPathNotMatched / path1Length</li>
     * <li>probability = (fineture1 + fineture2 + fineture3) / 3, where:
     * fineture1 = 1 - weight.originalPathNotConsumedPercent;
     * fineture2 = 1 - weight.pathNotConsumedPercent;
     * fineture3 = path1AndPath2Matched / (float) path1Length;
     * </li>
     * <li>leftWeight = userPathLeftWeight</li>
     * <li>rightWeight = userPathRightWeight</li>
     * <li>topWeight = userPathTopWeight</li>
     * <li>bottomWeight = userPathBottomWeight</li>
     * </ul>
     */

    int topWeight, bottomWeight, rightWeight, leftWeight;
    int value;
    /**
     * averageProbability stays 0 unless PathMatcher sets it on the Weight it returns.
     */
    float probability, averageProbability;
    int angle;
    float pathNotConsumedPercent, pathLength;
    float originalPathNotConsumedPercent;
    float rectPaddingPercent;

    /**
     * Get the vertical half of the user path that has the higher weight
     * @return DIRECTION
     */
    public DIRECTION getVerticalWeight() {
        // Equal counts resolve to TOP.
        if (bottomWeight > topWeight)
            return DIRECTION.BOTTOM;
        else
            return DIRECTION.TOP;
    }

    /**
     * Direction choices
     */
    public enum DIRECTION {
        /**
         * getVerticalWeight only ever returns TOP or BOTTOM.
         */
        LEFT, TOP, RIGHT, BOTTOM,
    }

    /**
     * Ascending by value; two weights with the same overlap compare as equal whatever their
     * probability.
     */
    @Override
    public int compareTo(Weight another) {
        if (another.value > value)
            return -1;
        else if (another.value < value)
            return 1;
        else
            return 0;
    }
}
