package com.instabug.bug.utils;

public abstract class RegexUtils {

    /**
     * detect markdown links with an http(s) url
     * and replace them using the given replacement pattern.
     **/
    public static String reformatMarkdownText(String msg, String regReplace) {
        String incompleteMarkdownPattern = "\\[([^\\]]+)\\]\\((https?[^\\])]+)\\)";

        return msg.replaceAll(
                incompleteMarkdownPattern,
                regReplace
        );

    }
}
