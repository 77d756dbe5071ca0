package net.bravotec.dev.shuruis_dmz_dungeons.dungeon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.bravotec.dev.shuruis_dmz_dungeons.KeyGate;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateBlockEntity;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateMetal;
import net.bravotec.dev.shuruis_dmz_dungeons.block.CrateTier;
import net.bravotec.dev.shuruis_dmz_dungeons.block.DungeonCrateLoot;
import net.bravotec.dev.shuruis_dmz_dungeons.compat.UtilitiesEconomyCompat;
import net.bravotec.dev.shuruis_dmz_dungeons.network.CrateRollPacket;
import net.bravotec.dev.shuruis_dmz_dungeons.network.SddNet;

/**
 * Opening + rarity roll + client animation for dungeon crates. Per-player
 * persistent rolls, so a player who comes back within the same refresh window
 * finds the same result.
 *
 * Orchestration only — the rarity/metal resolution lives in {@link CrateTier} /
 * {@link CrateMetal}, and the pool + draw lives in {@link DungeonCrateLoot}.
 */
public final class DungeonCrates {

    private DungeonCrates() {}

    /**
     * Resolves which floor config the crate sits in (by X-coordinate) and rolls.
     * Returns false if nothing was opened here.
     */
    public static boolean openFromBlock(ServerPlayer player, ServerLevel level,
                                        BlockPos pos, int variantTier) {
        if (!KeyGate.unlocked()) return false;
        ResourceKey<Level> dim = level.m_46472_();
        // Crates inside a dungeon dimension are not opened through this path.
        if (DungeonDimensions.isDungeon(level)) return false;
        MinecraftServer server = level.m_7654_();
        if (server == null) return false;
        DungeonFloors floors = DungeonFloors.get(server);
        if (floors == null) return false;

        // The floor is picked by X alone. Its config is used only if its theme's level is this
        // dimension. Otherwise the open-world defaults apply.
        int floorNumber = floorNumberForPos(pos.m_123341_());
        DungeonFloorConfig cfg = floors.get(floorNumber);
        boolean inOurDimension = cfg != null
            && DungeonDimensions.levelForTheme(cfg.theme).equals(dim);
        if (!inOurDimension) cfg = openWorldConfig();

        // A config without crate loot falls back to a fresh default loot table.
        DungeonCrateLoot effective = cfg.crateLoot != null ? cfg.crateLoot : new DungeonCrateLoot();
        openCrate(player, level, pos, cfg, effective);
        return true;
    }

    /**
     * Loot source for crates met outside any dungeon: the theme-less defaults
     * and an empty per-theme loot config.
     */
    private static DungeonFloorConfig openWorldConfig() {
        DungeonFloorConfig cfg = new DungeonFloorConfig();
        cfg.theme = "OVERWORLD";
        cfg.crateLoot = new DungeonCrateLoot();
        return cfg;
    }

    private static void openCrate(ServerPlayer player, ServerLevel level, BlockPos pos,
                                  DungeonFloorConfig cfg, DungeonCrateLoot loot) {
        MinecraftServer server = level.m_7654_();
        DungeonCrateData data = DungeonCrateData.get(server);
        if (data == null) return;

        // The key is the packed block position. Records are stored per key and per player, so each
        // player has their own result for the same crate.
        long key = pos.m_121878_();
        long epoch = CrateTier.epoch(level.m_46467_(), loot.refreshHours);
        CrateTier tier = CrateTier.roll(key, epoch, player.m_20148_(), loot.weights());
        CrateMetal metal = CrateMetal.roll(key, epoch, player.m_20148_(), loot.metalWeights());
        // A crate block that carries its own variant (tier + metal) overrides the roll.
        if (level.m_7702_(pos) instanceof CrateBlockEntity crateBe && crateBe.variantTier() >= 0) {
            tier = CrateTier.byOrdinal(crateBe.variantTier());
            if (crateBe.variantMetal() >= 0) metal = CrateMetal.byOrdinal(crateBe.variantMetal());
        }
        // Play the crate's open animation.
        if (level.m_7702_(pos) instanceof CrateBlockEntity animCrate) {
            // The animation plays on every open, including empty or already claimed ones.
            animCrate.triggerOpen();
        }
        DungeonCrateData.PlayerCrate rec = data.get(key, player.m_20148_());
        boolean newWindow = rec == null || rec.rolledEpoch != epoch;
        // An unclaimed window whose reward came up empty is re-rolled instead of
        // staying blank until the refresh timer runs out.
        boolean rerollBlank = !newWindow && !rec.claimed && rec.reward.m_41619_();
        if (newWindow || rerollBlank) {
            rec = new DungeonCrateData.PlayerCrate();
            rec.tier = tier.ordinal();
            rec.rolledEpoch = epoch;
            rec.reward = loot.rollReward(level.f_46441_, tier, metal, cfg.theme);
            rec.claimed = false;
            data.put(key, player.m_20148_(), rec);
            // Zeni is only paid with a fresh window, never on a re-roll.
            if (newWindow) {
                long zeni = loot.rollZeni(level.f_46441_, tier, metal, cfg.theme);
                // The zeni message is sent only when the balance add reports success.
                if (zeni > 0 && UtilitiesEconomyCompat.addBalance(player, zeni)) {
                    player.m_213846_(
                        Component.m_237110_("message.dmz_ragnarok.dungeons.crate_zeni", zeni));
                }
            }
        }

        if (rec.claimed || rec.reward.m_41619_()) {
            player.m_213846_(Component.m_237115_("message.dmz_ragnarok.dungeons.crate_empty"));
            return;
        }

        // The reward is copied, then the record is cleared and marked claimed before the item is
        // given. A second open in the same window gets the empty message.
        ItemStack reward = rec.reward.m_41777_();
        rec.reward = ItemStack.f_41583_;
        rec.claimed = true;
        data.m_77762_();

        PendingRewards.give(player, reward);
        // Open sound pitched by rarity, with a little random jitter.
        level.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.45f,
            tier.pitch + level.f_46441_.m_188501_() * 0.06f - 0.03f);
        // Peek the loot pool so the reel can flash plausible alternates before
        // settling; then announce the winner once the reveal completes.
        sendReveal(player, pos, reward, loot.sampleCandidates(level.f_46441_, tier, metal, cfg.theme, 10));
        announceWhenLanded(player, level, pos, tier, reward);
    }

    /** Ships the server-authoritative roll to one client to animate. */
    private static void sendReveal(ServerPlayer player, BlockPos pos, ItemStack winner,
                                   List<ItemStack> candidates) {
        SddNet.sendToPlayer(
            new CrateRollPacket(
                pos, candidates, winner.m_41777_(),
                ROLL_TICKS),
            player);
    }

    // ── Deferred win announcement ────────────────────────────────────────────
    // The chat line + sound cue fire once the reveal animation has run its
    // course. Scheduled on the server tick, skipped if the player has
    // disconnected in the meantime.
    private record PendingAnnounce(ServerPlayer player, ServerLevel level, BlockPos pos,
                                   CrateTier tier, ItemStack reward, long dueTick) {}
    private static final List<PendingAnnounce> PENDING = new ArrayList<>();
    /**
     * The same 52 ticks set the client reel length and the announcement delay, so the chat line
     * arrives as the reel settles.
     */
    private static final int ROLL_TICKS = 52;

    private static void announceWhenLanded(ServerPlayer player, ServerLevel level, BlockPos pos,
                                           CrateTier tier, ItemStack reward) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // The position and reward are copied, so later changes to the caller's objects do not
        // alter the queued announcement.
        PENDING.add(new PendingAnnounce(player, level, pos.m_7949_(), tier, reward.m_41777_(),
            server.m_129921_() + ROLL_TICKS));
    }

    /** Server-tick drain — plays the win sound + congrats once the reveal lands. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        long now = server.m_129921_();
        Iterator<PendingAnnounce> it = PENDING.iterator();
        while (it.hasNext()) {
            PendingAnnounce p = it.next();
            // Entries that are not yet due stay queued. Due entries are removed before the
            // disconnect check, so they never repeat.
            if (p.dueTick() > now) continue;
            it.remove();
            if (p.player().m_9232_()) continue; // disconnected mid-spin — skip
            // Win cue, pitch scaled up from the rarity's pitch.
            p.level().m_5594_(null, p.pos(), SoundEvents.f_12211_.m_203334_(), SoundSource.BLOCKS,
                0.6f, p.tier().pitch * 1.5f);
            announceReward(p.player(), p.tier(), p.reward());
        }
    }

    /** Drop any queued win announcements. */
    public static void clearPending() { PENDING.clear(); }

    /** Reward line in the tier's rarity color; item name carries a hover tooltip. */
    private static void announceReward(ServerPlayer player, CrateTier tier, ItemStack reward) {
        if (reward.m_41619_()) return;
        // The mask keeps only the low 24 RGB bits. 0xFF55AAFF becomes 0x55AAFF.
        TextColor rarityColor = TextColor.m_131266_(tier.color & 0xFFFFFF);
        MutableComponent stack = Component.m_237119_()
            .m_7220_(reward.m_41611_())
            .m_130938_(s -> s.m_131144_(new HoverEvent(
                HoverEvent.Action.f_130832_, new HoverEvent.ItemStackInfo(reward))));
        // The " xN" suffix is added only for stacks of more than one.
        if (reward.m_41613_() > 1) {
            stack = Component.m_237119_().m_7220_(stack)
                .m_7220_(Component.m_237113_(" x" + reward.m_41613_()).m_130938_(s -> s.m_131148_(rarityColor)));
        }
        MutableComponent msg = Component.m_237119_()
            .m_7220_(Component.m_237113_("\u2726 ").m_130938_(s -> s.m_131148_(rarityColor)))
            .m_7220_(Component.m_237110_("message.dmz_ragnarok.dungeons.crate_won",
                Component.m_237115_(tier.langKey())
                    .m_130938_(s -> s.m_131148_(rarityColor).m_131136_(true)), stack)
                .m_130940_(ChatFormatting.GRAY));
        player.m_213846_(msg);
    }

    /** Floor number for a crate's X coordinate, per {@link DungeonFloorLayout}. */
    public static int floorNumberForPos(int x) {
        return DungeonFloorLayout.floorNumberForX(x);
    }
}
