package dev.frogs.stellarcrates.service;

/**
 * The shape of a crate battle: quantity crates per round, for rounds rounds.
 */
record BattleSchedule(int quantity, int rounds) {
    /**
     * Openings per player.
     */
    int total() {
        return quantity * rounds;
    }

    /**
     * 0 for a draw, 1 when the first score is higher, 2 when the second is.
     */
    static int winner(double first, double second) {
        int order = Double.compare(first, second);
        return order == 0 ? 0 : order > 0 ? 1 : 2;
    }
}
