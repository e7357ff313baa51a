/*
 * Checks CrateDisplayOwnership.belongsToBlock, which is given an entity's tags, the block's own
 * tag, the entity position and the block coordinates. The block's exact tag counts wherever the
 * entity stands; the shared item tag alone counts only inside a tight column above the block, up
 * to y 68 here; an unrelated tag or another block's tag never counts.
 */
package dev.frogs.stellarcrates.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Which displays a crate block at 10 63 10 treats as its own (and so keeps or removes). */
class CrateDisplayOwnershipTest {
    private static final String LOWER = "stellar_crates_block.minecraft.overworld.10.63.10";
    private static final String UPPER = "stellar_crates_block.minecraft.overworld.10.65.10";

    @Test
    void ownTagClaimsUntaggedLeftoversNeedTheColumnAndOtherBlocksKeepTheirs() {
        assertTrue(CrateDisplayOwnership.belongsToBlock(Set.of(LOWER), LOWER, 0, 0, 0, 10, 63, 10));
        // x 10.55 and y 68 are inside; x 10.6 or y 68.1 fall outside.
        assertTrue(CrateDisplayOwnership.belongsToBlock(Set.of(CrateDisplayOwnership.ITEM_TAG), LOWER, 10.55, 68, 10.5, 10, 63, 10));
        assertFalse(CrateDisplayOwnership.belongsToBlock(Set.of(CrateDisplayOwnership.ITEM_TAG), LOWER, 10.6, 64, 10.5, 10, 63, 10));
        assertFalse(CrateDisplayOwnership.belongsToBlock(Set.of(CrateDisplayOwnership.ITEM_TAG), LOWER, 10.5, 68.1, 10.5, 10, 63, 10));
        assertFalse(CrateDisplayOwnership.belongsToBlock(Set.of("other_mod_label"), LOWER, 10.5, 64, 10.5, 10, 63, 10));
        // A title carrying UPPER's block tag belongs to that block, not to LOWER, even within
        // LOWER's column.
        assertFalse(CrateDisplayOwnership.belongsToBlock(Set.of(CrateDisplayOwnership.TITLE_TAG, UPPER), LOWER, 10.5, 66.3, 10.5, 10, 63, 10));
    }
}
