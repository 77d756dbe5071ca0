package net.bravotec.shuruisutilities.guilds.raid;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.space.GeneratedPlanetClaims;
import net.bravotec.shuruisutilities.space.SurfaceDimension;

/**
 * Destruction spoils won in raids: which guild holds the spoils of which planet, from and until
 * which game tick; while they last the winners build and break on that planet whatever its claims
 * (see {@link #holds}). Granting them salvages the planet's surface into the winner's
 * {@link GuildRaidSalvageVault}: a share of what its containers hold and of the blocks built above
 * the ground, at the rates of the guild config.
 */
public class GuildRaidSpoils extends SavedData {
    private static final String NAME = "su_guild_raid_spoils";

    /** Planet id to {guild, from, until}. */
    private final Map<String, CompoundTag> grants = new LinkedHashMap<>();
    private MinecraftServer server;

    public static GuildRaidSpoils get(MinecraftServer server) {
        GuildRaidSpoils d = server.m_129783_().m_8895_().m_164861_(GuildRaidSpoils::load, GuildRaidSpoils::new, NAME);
        d.server = server;
        return d;
    }

    static GuildRaidSpoils load(CompoundTag tag) {
        GuildRaidSpoils d = new GuildRaidSpoils();
        for (String pid : tag.m_128431_()) d.grants.put(pid, tag.m_128469_(pid));
        return d;
    }

    /** m_7176_: save. */
    public CompoundTag m_7176_(CompoundTag tag) {
        for (Map.Entry<String, CompoundTag> e : grants.entrySet()) tag.m_128365_(e.getKey(), e.getValue());
        return tag;
    }

    public void grant(String guildId, String planetId, long fromTick, long untilTick) {
        CompoundTag g = new CompoundTag();
        g.m_128359_("guild", guildId);
        g.m_128356_("from", fromTick);
        g.m_128356_("until", untilTick);
        grants.put(planetId, g);
        m_77762_();
        salvage(guildId, planetId);
    }

    /**
     * Whether the guild holds spoils now, from their first tick until their last, on the planet
     * surface where the position lies: its claims there do not stop the winners.
     */
    public boolean holds(String guildId, Level level, BlockPos pos) {
        if (!SurfaceDimension.isSurface(level)) return false;
        long now = server.m_129783_().m_46467_();
        for (Map.Entry<String, CompoundTag> e : grants.entrySet()) {
            CompoundTag g = e.getValue();
            if (!g.m_128461_("guild").equals(guildId) || now < g.m_128454_("from") || now >= g.m_128454_("until")) continue;
            // The same square around the planet's centre that the salvage scans.
            Vec3 centre = SurfaceDimension.cellCentre(e.getKey());
            int half = GeneratedPlanetClaims.stampedSizeForId(server, e.getKey()) / 2;
            int cx = (int) Math.floor(centre.f_82479_), cz = (int) Math.floor(centre.f_82481_);
            int x = pos.m_123341_(), z = pos.m_123343_();
            if (x >= cx - half && x < cx + half && z >= cz - half && z < cz + half) return true;
        }
        return false;
    }

    private void salvage(String guildId, String planetId) {
        ServerLevel surface = SurfaceDimension.level(server);
        if (surface == null) return;
        GuildManager.Config cfg = GuildManager.config();
        Vec3 centre = SurfaceDimension.cellCentre(planetId);
        int half = GeneratedPlanetClaims.stampedSizeForId(server, planetId) / 2;
        int cx = (int) Math.floor(centre.f_82479_), cz = (int) Math.floor(centre.f_82481_);
        var generator = surface.m_7726_().m_8481_();
        var randomState = surface.m_7726_().m_214994_();
        Map<Item, Long> blocks = new LinkedHashMap<>();
        GuildRaidSalvageVault vault = GuildRaidSalvageVault.get(server);
        // The generated ground stays out: only what stands from its surface up counts.
        for (int x = cx - half; x < cx + half; x++) {
            for (int z = cz - half; z < cz + half; z++) {
                int ground = generator.m_223221_(x, z, Heightmap.Types.WORLD_SURFACE_WG, surface, randomState);
                for (int y = ground; y <= ground + cfg.salvageScanHeightAbove; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = surface.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    if (surface.m_7702_(pos) instanceof Container box) {
                        for (int i = 0; i < box.m_6643_(); i++) {
                            ItemStack stack = box.m_8020_(i);
                            int n = (int) Math.floor(stack.m_41613_() * cfg.salvageContainerRate);
                            if (n > 0) vault.add(guildId, new ItemStack(stack.m_41720_(), n));
                        }
                    }
                    Block block = state.m_60734_();
                    blocks.merge(block.m_5456_(), (long) Math.floor(1_000 * rateFor(block, cfg)), Long::sum);
                }
            }
        }
        // Block shares are summed in thousandths so many blocks at a low rate still yield items.
        for (Map.Entry<Item, Long> e : blocks.entrySet()) {
            long n = e.getValue() / 1_000;
            for (; n > 0; n -= 64) vault.add(guildId, new ItemStack(e.getKey(), (int) Math.min(64, n)));
        }
    }

    private static double rateFor(Block block, GuildManager.Config cfg) {
        Double override = cfg.salvageBlockRateOverrides.get(String.valueOf(BuiltInRegistries.f_256975_.m_7981_(block)));
        return override != null ? override : cfg.salvageBlockRate;
    }
}
