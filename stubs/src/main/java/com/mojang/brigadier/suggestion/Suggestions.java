// Stand-in for the host (Brigadier): written from StellarCrates' call sites, not the real library.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** Completions for the text that starts at {@code start} of the input. */
public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    @Override
    public String toString() { return "Suggestions" + list + "@" + start; }
}
