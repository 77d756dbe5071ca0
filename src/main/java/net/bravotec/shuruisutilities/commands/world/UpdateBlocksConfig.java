/*
 * Holds the two tunables for the block-update command as static fields that the command reads
 * through plain getters. load registers both values, with their allowed ranges, in an UpdateBlocks
 * section of the Forge spec. bakeConfig then copies the parsed values into the static fields, so
 * load must run before it. Until the first bake, the getters return the compiled-in defaults.
 */
package net.bravotec.shuruisutilities.commands.world;

import net.minecraftforge.common.ForgeConfigSpec;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.config.ConfigData;
import net.bravotec.shuruisutilities.core.config.ConfigLoaderBase;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;

/**
 * Config-driven constants for {@link CommandUpdateBlocks}.
 *
 * <p>{@link #blocksPerTick} is the per-tick budget of block positions an update
 * processes.
 *
 * <p>The CLI radius argument is hard-capped at {@link CommandUpdateBlocks#MAX_RADIUS}
 * because a brigadier argument type is fixed at registration. {@link #maxRadius}
 * can only lower that ceiling; its allowed range ends at 160.
 */
@SUModule(name = "UpdateBlocks", parentMod = ShuruisUtilities.class, version = 1)
public class UpdateBlocksConfig extends ConfigLoaderBase {

    private static ForgeConfigSpec CONFIG;
    private static final ConfigData data = new ConfigData("UpdateBlocks", CONFIG,
            new ForgeConfigSpec.Builder());

    /**
     * Used until the first bake. It matches the spec default below, so reading the config file
     * unchanged keeps the same budget.
     */
    private static int blocksPerTick = 8192;
    /**
     * Equals CommandUpdateBlocks.MAX_RADIUS.
     */
    private static int maxRadius = CommandUpdateBlocks.MAX_RADIUS;

    /**
     * Handles set by load and read by bakeConfig. They stay null until load has run.
     */
    private static ForgeConfigSpec.IntValue cfgBlocksPerTick;
    private static ForgeConfigSpec.IntValue cfgMaxRadius;

    public static int blocksPerTick() {
        return blocksPerTick;
    }

    /**
     * The command reads this on every radius run, so a reload applies to the next /updateblocks.
     * For example, with 64 configured, an argument of 100 is clamped to 64.
     */
    public static int maxRadius() {
        return maxRadius;
    }

    @Override
    public void load(ForgeConfigSpec.Builder BUILDER, boolean isReload) {
        // Every key defined before the matching pop below is nested under this section name.
        BUILDER.push("UpdateBlocks");

        cfgBlocksPerTick = BUILDER
                .comment("How many block positions /updateblocks processes per server tick before it yields. The sweep is spread across ticks so its per-tick cost stays flat no matter how large the radius is. The old command did the whole cube in a single tick (up to ~275,000 positions at the old radius-32 cap), so this default sits well under a load the server already tolerated while still finishing a radius-32 run in a couple of seconds. Raise it to finish faster at the cost of a heavier tick, lower it to be gentler. Positions in unloaded chunks are counted against this budget too, so a radius that reaches into ungenerated terrain still advances at a bounded rate without ever loading a chunk.")
                .defineInRange("blocksPerTick", 8192, 256, 1000000);

        cfgMaxRadius = BUILDER
                .comment("Upper cap on the radius a player may pass to /updateblocks. The command argument is hard-limited to 160 at registration time (a larger number is a parse error); this lets an operator LOWER the effective cap below that ceiling. A radius above this value is clamped down with a message rather than rejected.")
                .defineInRange("maxRadius", CommandUpdateBlocks.MAX_RADIUS, 0, CommandUpdateBlocks.MAX_RADIUS);

        BUILDER.pop();
    }

    @Override
    public void bakeConfig(boolean reload) {
        // Runs on first load and on reload alike, replacing the previous values outright.
        blocksPerTick = cfgBlocksPerTick.get();
        maxRadius = cfgMaxRadius.get();
    }

    @Override
    public ConfigData returnData() {
        return data;
    }
}
