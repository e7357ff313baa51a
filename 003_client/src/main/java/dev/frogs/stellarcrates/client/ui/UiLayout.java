/*
 * Derives fixed-offset layout boxes for two client UI regions. The first is a context panel whose
 * pity, stats and featured sections are stacked up from the bottom edge, leaving the description
 * to fill the space between. The second is a reward card with an icon and text rows measured down
 * from its top edge. Both factories reject areas smaller than their minimums. Each record's
 * nonOverlapping check tests whether the 9 px rows still fit in order, so a caller can verify any
 * geometry it was given.
 */
package dev.frogs.stellarcrates.client.ui;

/**
 * Shared reflow metrics for the client UI.
 * Every value is expressed in Minecraft's logical GUI pixel coordinates.
 */
public final class UiLayout {
    private UiLayout() {
    }

    public record ContextSections(
        int descriptionTop,
        int descriptionBottom,
        int pityY,
        int statsY,
        int featuredY,
        int bottom
    ) {
        /**
         * Counts 11 px lines that fit the description span, clamped to 1..4. A span of 33 px gives
         * (33 + 10) / 11 = 3 lines.
         */
        public int descriptionLines() {
            return Math.max(1, Math.min(4,
                (this.descriptionBottom - this.descriptionTop + 10) / 11));
        }

        public boolean nonOverlapping(final boolean pity) {
            final int nextSection = pity ? this.pityY : this.statsY;
            // The last line's top is descriptionTop + (lines - 1) * 11, and its 9 px must end at
            // or before the next section.
            final boolean descriptionSafe = this.descriptionTop <= this.descriptionBottom
                && this.descriptionTop + ((this.descriptionLines() - 1) * 11) + 9 <= nextSection;
            final boolean pitySafe = !pity || this.pityY + 16 <= this.statsY;
            final boolean statsSafe = this.statsY + 31 + 9 <= this.featuredY;
            final boolean featuredSafe = this.featuredY + 13 + 9 <= this.bottom;
            return descriptionSafe && pitySafe && statsSafe && featuredSafe;
        }
    }

    /**
     * Below 120 px (134 px with the pity row) the fixed bottom sections would leave the
     * description no room.
     */
    public static int minimumContextHeight(final boolean pity) {
        // At these minimums the description span is only 9 px without the pity row (top + 37 to
        // top + 46) and 4 px with it (top + 37 to top + 41).
        return pity ? 134 : 120;
    }

    /** Section boundaries rather than independently positioned labels. */
    public static ContextSections context(
        final int top,
        final int usableHeight,
        final boolean pity
    ) {
        final int minimumHeight = minimumContextHeight(pity);
        if (usableHeight < minimumHeight) {
            throw new IllegalArgumentException(
                "Context panels require at least " + minimumHeight + " logical pixels");
        }
        final int bottom = top + usableHeight;
        // Sections stack up from the bottom: featured sits 29 px above it, stats 40 px above
        // featured, and pity 19 px above stats.
        final int featuredY = bottom - 29;
        final int statsY = featuredY - 40;
        final int pityY = statsY - 19;
        final int descriptionTop = top + 37;
        // The description runs from 37 px below the top to 5 px above whichever section comes
        // next.
        final int descriptionBottom = (pity ? pityY : statsY) - 5;
        return new ContextSections(descriptionTop, descriptionBottom,
            pityY, statsY, featuredY, bottom);
    }

    public record RewardCard(
        int iconX,
        int iconY,
        int iconSize,
        int textX,
        int titleY,
        int rarityY,
        int summaryY,
        int deliveryY,
        int referenceY,
        int textRight,
        int bottom
    ) {
        public boolean nonOverlapping(final boolean hasSummary) {
            final boolean titleSafe = this.titleY + 9 <= this.rarityY;
            final boolean raritySafe = this.rarityY + 9 <=
                (hasSummary ? this.summaryY : this.deliveryY);
            final boolean summarySafe = !hasSummary || this.summaryY + 9 <= this.deliveryY;
            final boolean deliverySafe = this.deliveryY + 9 <= this.referenceY;
            final boolean referenceSafe = this.referenceY + 9 <= this.bottom - 7;
            final boolean iconSafe = this.iconY + this.iconSize <= this.bottom - 8;
            return titleSafe && raritySafe && summarySafe && deliverySafe
                && referenceSafe && iconSafe && this.textRight - this.textX >= 160;
        }
    }

    /** A bounded, stable card geometry that cannot absorb all spare height. */
    public static RewardCard rewardCard(
        final int left,
        final int top,
        final int width,
        final int height,
        final boolean hasSummary
    ) {
        // At the 270 x 138 minimum all the checks pass. The text span is 270 - 15 - 88 = 167,
        // reference text ends at top + 119 against a limit of top + 131, and the icon ends at top
        // + 99.
        if (width < 270 || height < 138) {
            throw new IllegalArgumentException(
                "Reward cards require at least 270x138 logical pixels");
        }
        // The text column starts 12 px past the 56 px icon placed at left + 20.
        final int textX = left + 88;
        final int titleY = top + 45;
        final int rarityY = top + 61;
        // -1 marks an absent summary row; nonOverlapping ignores summaryY when hasSummary is
        // false.
        final int summaryY = hasSummary ? top + 78 : -1;
        // Without a summary, the delivery row moves up from 94 to 80.
        final int deliveryY = hasSummary ? top + 94 : top + 80;
        final int referenceY = deliveryY + 16;
        // Rows are fixed offsets from the top, so extra height only moves bottom and leaves the
        // rows in place.
        return new RewardCard(
            left + 20,
            top + 43,
            56,
            textX,
            titleY,
            rarityY,
            summaryY,
            deliveryY,
            referenceY,
            left + width - 15,
            top + height
        );
    }
}
