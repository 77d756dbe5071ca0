// Stand-in for brigadier's StringRange: the span of the input one node was parsed from.
package com.mojang.brigadier.context;

public class StringRange {
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /** The text this range covers in the given input. */
    public String get(String input) {
        return input.substring(start, end);
    }
}
