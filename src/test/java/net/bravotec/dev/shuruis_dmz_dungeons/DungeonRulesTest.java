/*
 * Checks pure arithmetic that needs no server: how GridModel packs cell coordinates into one long,
 * how a room's footprint and block positions turn with its rotation, and how CrateTier splits game
 * time into refresh windows, rolls a tier from a seed and decides crate selection. Each expected
 * value is worked out by hand, so a change to the cell size, the bit layout or the window length
 * fails here before any floor is built.
 */
package net.bravotec.dev.shuruis_dmz_dungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateTier;
import net.bravotec.dev.shuruis_dmz_dungeons.dungeon.gen.GridModel;

/** The grid maths and the crate roll windows the floor build and crates rest on. */
class DungeonRulesTest {

    @Test
    void cellKeysAreDistinctAcrossSignsAndFootprintsTurnWithTheRoom() {
        // Every cell in the cube from -2 to 2 on each axis is packed, 5 × 5 × 5 = 125 of them, so
        // a set of that size means no two cells packed to the same long.
        Set<Long> keys = new HashSet<>();
        for (int x = -2; x <= 2; x++)
            for (int y = -2; y <= 2; y++)
                for (int z = -2; z <= 2; z++) keys.add(GridModel.cellKey(x, y, z));
        assertEquals(125, keys.size(), "negative and positive cells never share a key");
        // gx in bits 0-20, gy in 21-41, gz in 42-62, as LayoutGenerator unpacks it.
        assertEquals(1L | (2L << 21) | (3L << 42), GridModel.cellKey(1, 2, 3));
        // Only the low 21 bits of -1 are kept, so x = -1 with y and z at zero packs to 0x1FFFFF:
        // every bit of gx is set and none of the others.
        assertEquals(0x1FFFFFL, GridModel.cellKey(-1, 0, 0));

        // The cell edge is 16 here, since cellMinCorner below steps 16 blocks per cell, so an
        // unturned 32-wide room spans 2 cells in X. A quarter turn swaps width and depth: X then
        // gets the 16 side, which is 1 cell, and Z gets the 32 side, which is 2.
        assertEquals(2, GridModel.footprintCellsX(Rotation.NONE, 32, 16));
        assertEquals(1, GridModel.footprintCellsX(Rotation.CLOCKWISE_90, 32, 16));
        assertEquals(2, GridModel.footprintCellsZ(Rotation.COUNTERCLOCKWISE_90, 32, 16));
        assertEquals(1, GridModel.footprintCellsX(Rotation.NONE, 5, 5), "a small room still fills its cell");

        BlockPos origin = new BlockPos(100, 64, 0);
        // Cell (1, -1, -1) from origin (100, 64, 0) gives 100 + 16, 64 − 16 and 0 − 16, so
        // negative indices reach below and behind the origin.
        assertEquals(new BlockPos(116, 48, -16), GridModel.cellMinCorner(origin, 1, -1, -1));
        // A 32x16 room turned a quarter clockwise: its local corner (0,0,0) lands on the far X edge.
        assertEquals(new BlockPos(115, 64, 0), GridModel.worldPos(origin, 0, 0, 0, Rotation.CLOCKWISE_90, 32, 16, 0, 0, 0));
        // Turned clockwise, local x runs along world Z and local z runs back along world X: local
        // (31, 0, 15) gives X = 100 + 15 − 15 = 100 and Z = 0 + 31.
        assertEquals(new BlockPos(100, 64, 31), GridModel.worldPos(origin, 0, 0, 0, Rotation.CLOCKWISE_90, 32, 16, 31, 0, 15));
        // A half turn mirrors both axes, so local (0, 0, 0) lands on the far corner: X = 100 + 31
        // and Z = 0 + 15.
        assertEquals(new BlockPos(131, 64, 15), GridModel.worldPos(origin, 0, 0, 0, Rotation.CLOCKWISE_180, 32, 16, 0, 0, 0));
    }

    @Test
    void crateRollsHoldForAWindowPerPlayerAndChangeWithIt() {
        // An hour in game ticks is 20 a second times 3600 seconds; epoch divides the game time by
        // refreshHours of these.
        long hour = 72_000L;
        // With a 24-hour refresh the window turns over at exactly 1,728,000 ticks: one tick before
        // that is window 0, and that tick itself is window 1.
        assertEquals(0L, CrateTier.epoch(24 * hour - 1, 24));
        assertEquals(1L, CrateTier.epoch(24 * hour, 24), "a new window opens when the refresh time passes");
        assertEquals(0L, CrateTier.epoch(1_000_000L * hour, 0), "no refresh: one window forever");

        int[] weights = {50, 28, 14, 6, 2};
        UUID steve = UUID.nameUUIDFromBytes("Steve".getBytes());
        long pos = new BlockPos(5, 64, 9).m_121878_();
        // The same position, window, player and weights give the same tier, so the roll depends
        // only on its inputs and keeps no random state between calls.
        assertEquals(CrateTier.roll(pos, 3, steve, weights), CrateTier.roll(pos, 3, steve, weights));
        Set<CrateTier> seen = new HashSet<>();
        for (long epoch = 0; epoch < 200; epoch++) seen.add(CrateTier.roll(pos, epoch, steve, weights));
        assertTrue(seen.size() > 2, "windows roll afresh");
        // In this overload, which takes no player, only the fifth weight is non-zero and the
        // result is LEGENDARY, so the weights follow the tier order with LEGENDARY last.
        assertEquals(CrateTier.LEGENDARY, CrateTier.roll(pos, 0, new int[] {0, 0, 0, 0, 5}), "zero weights never win");
        assertTrue(CrateTier.chestSelected(pos, 100));
        assertFalse(CrateTier.barrelSelected(pos, 0));
    }
}
