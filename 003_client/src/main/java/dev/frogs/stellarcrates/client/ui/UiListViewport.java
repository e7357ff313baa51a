/*
 * Picks the first index and row count of a scrolled list so the selected row stays in view, moving
 * the window only as far as needed. Negative counts and out-of-range inputs are clamped instead of
 * rejected.
 */
package dev.frogs.stellarcrates.client.ui;

/** Keeps the selected entry visible inside a scrolled list. */
record UiListViewport(int start, int visible) {
    static UiListViewport follow(
        final int selected,
        final int itemCount,
        final int maximumVisible,
        final int currentStart
    ) {
        final int count = Math.max(0, itemCount);
        final int visible = Math.min(count, Math.max(0, maximumVisible));
        if (visible == 0) {
            return new UiListViewport(0, 0);
        }
        final int maximumStart = count - visible;
        // Pulls a stale start back into range, for example after the list shrinks.
        int start = Math.max(0, Math.min(currentStart, maximumStart));
        final int safeSelected = Math.max(0, Math.min(selected, count - 1));
        if (safeSelected < start) {
            start = safeSelected;
        } else if (safeSelected >= start + visible) {
            start = safeSelected - visible + 1;
        }
        return new UiListViewport(Math.max(0, Math.min(start, maximumStart)), visible);
    }
}
