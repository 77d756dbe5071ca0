package net.bravotec.shuruisutilities.npcregion;

import java.util.ArrayList;
import java.util.List;

/**
 * One kind of NPC a region keeps alive: the entity, how many at once, the targeting rule
 * ({@code behavior}, see NpcRegionBehavior), and what a kill pays: TP and currency ranges, drops
 * and commands.
 */
public class NpcSpawnConfig {
    public String entityTypeId = "minecraft:zombie";
    public int maxSpawns = 5;
    /** SuNpcBehavior: 0..1 fight back, 2..3 never retarget, 5 and up pick players of a similar BP. */
    public int behavior;
    public int tpMin, tpMax;
    public int balMin, balMax;
    public List<CustomDrop> drops = new ArrayList<>();
    /** Run as the server on a player kill, split on ';', with %player% for the killer. */
    public String killCommands = "";
    public boolean noVanillaDrops;

    void sanitize() {
        if (entityTypeId == null) entityTypeId = "";
        maxSpawns = Math.max(0, maxSpawns);
        if (drops == null) drops = new ArrayList<>();
        drops.removeIf(d -> d == null || d.item == null || d.item.isBlank());
        if (killCommands == null) killCommands = "";
    }
}
