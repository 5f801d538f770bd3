package com.instabug.library

/** The repro modes the app set, by issue type (e.g. 8 fatal crash, 16 ANR): 0 off, 1 steps, 3 steps with screenshots. */
class ReproConfigurations(val modesMap: Map<Int, Int>)
