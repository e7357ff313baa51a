package dev.frogs.stellarcrates.world;

import java.util.Set;

/** Conservative recognition rules for display entities owned by one crate block. */
final class CrateDisplayOwnership {
    static final String TITLE_TAG = "stellar_crates_crate_label";
    static final String ITEM_TAG = "stellar_crates_reward_item";
    static final String REWARD_NAME_TAG = "stellar_crates_reward_name";
    private static final double COLUMN_TOLERANCE = 0.0625;
    /** Start of every block's unique tag (see CrateBlockManager.key). */
    private static final String BLOCK_TAG_PREFIX = "stellar_crates_block.";

    private CrateDisplayOwnership() {
    }

    /**
     * A matching unique tag claims the entity outright; otherwise a display-role tag plus position
     * inside the block's column is required.
     */
    static boolean belongsToBlock(Set<String> tags, String uniqueTag,
                                  double entityX, double entityY, double entityZ,
                                  int blockX, int blockY, int blockZ) {
        if (tags == null || tags.isEmpty()) return false;
        if (uniqueTag != null && !uniqueTag.isBlank() && tags.contains(uniqueTag)) return true;
        if (!hasDisplayRole(tags)) return false;
        // A display tagged for another crate block is that block's, e.g. the label of a crate
        // stacked two blocks higher in the same column.
        if (tags.stream().anyMatch(tag -> tag.startsWith(BLOCK_TAG_PREFIX))) return false;
        // Within 1/16 block of the column centre, e.g. blockX=10 accepts entityX 10.4375 to
        // 10.5625; height from 0.25 below to 5 above the block.
        return Math.abs(entityX - (blockX + 0.5D)) <= COLUMN_TOLERANCE
                && Math.abs(entityZ - (blockZ + 0.5D)) <= COLUMN_TOLERANCE
                && entityY >= blockY - 0.25D
                && entityY <= blockY + 5.0D;
    }

    private static boolean hasDisplayRole(Set<String> tags) {
        return tags.contains(TITLE_TAG) || tags.contains(ITEM_TAG) || tags.contains(REWARD_NAME_TAG);
    }
}
