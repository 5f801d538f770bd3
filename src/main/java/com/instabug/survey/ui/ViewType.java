package com.instabug.survey.ui;

/** How much of the screen the survey takes: a teaser, its content's height, or all of it. */
public enum ViewType {
    PARTIAL, PRIMARY, SECONDARY
}
