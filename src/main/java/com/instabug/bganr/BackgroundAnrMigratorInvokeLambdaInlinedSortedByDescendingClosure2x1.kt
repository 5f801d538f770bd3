/*
 * Orders (String, Long) pairs by their Long value, largest first: (a, 5) sorts before (b, 3).
 */
package com.instabug.bganr

import java.util.Comparator

import kotlin.Pair

internal class BackgroundAnrMigratorInvokeLambdaInlinedSortedByDescendingClosure2x1<T : Any> : Comparator<Pair<String, Long>> {
    override public fun compare(a: Pair<String, Long>, b: Pair<String, Long>): Int = compareValues<Long>(b.component2(), a.component2())
}
