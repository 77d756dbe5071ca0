package net.bravotec.dev.shuruis_dmz_dungeons;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

/**
 * The dungeon half of the suite. It is loaded as part of the suite's one mod ({@code dmz_ragnarok});
 * this class holds the half's logger, and {@link net.bravotec.dev.shuruis_dmz_dungeons.event.ForgeEvents}
 * drives its runtime.
 */
public final class Shuruis_dmz_dungeons {

    public static final Logger LOGGER = LogUtils.getLogger();

    private Shuruis_dmz_dungeons() {}
}
