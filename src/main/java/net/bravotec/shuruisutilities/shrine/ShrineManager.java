/*
 * Keeps shrine definitions and their block bindings, turns a player's main-hand right-click on a
 * bound block into a timed buff, and expires those buffs. Definitions and bindings live in two
 * maps, and every mutating call writes them back to shrines.json through DataManager. Per-player
 * cooldowns sit only in memory and are lost when the manager is rebuilt. Activation applies stat
 * bonuses through DmzBridge and records each buff in ShrinePlayerData; the once-a-second tick and
 * the login handler read those records to remove or reapply bonuses.
 */
package net.bravotec.shuruisutilities.shrine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.compat.DmzBridge;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.util.StringUtil;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

public class ShrineManager extends ServerEventHandler {

    /**
     * Serializable shape of shrines.json (saved via DataManager).
     */
    public static class ShrineData {
        /**
         * save copies the manager's maps in with putAll, so the same Shrine objects are shared
         * rather than duplicated.
         */
        public Map<String, Shrine> shrines = new HashMap<>();
        public Map<String, String> bindings = new HashMap<>();
    }

    /**
     * Keyed by shrine name. createShrine and copyShrine always use the same string as Shrine.name,
     * but loaded entries take whatever key the file holds.
     */
    private final Map<String, Shrine> shrines = new HashMap<>();
    /**
     * "dim;x;y;z" -> shrine name
     */
    private final Map<String, String> bindings = new HashMap<>();
    /**
     * runtime cooldowns: uuid -> shrine name -> epoch ms the cooldown ends (in-memory only)
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    /**
     * Counts server tick ends and resets at 20, so expiry checks run one second apart at the
     * normal rate of 20 ticks per second.
     */
    private int tickCounter = 0;

    private static File saveFile() {
        return new File(ShuruisUtilities.getSUDirectory(), "shrines.json");
    }

    /* ---------- persistence ---------- */

    public void load() {
        // Clearing first makes a reload replace the maps rather than merge into them; if
        // DataManager returns null, both maps end up empty.
        shrines.clear();
        bindings.clear();
        ShrineData data = DataManager.load(ShrineData.class, saveFile());
        if (data != null) {
            if (data.shrines != null) shrines.putAll(data.shrines);
            if (data.bindings != null) bindings.putAll(data.bindings);
        }
        LoggingHandler.sulog.info("[Shrine] Loaded {} shrine(s), {} bound block(s)", shrines.size(), bindings.size());
    }

    public void save() {
        // The full state is written on every call, so each single edit rewrites the whole file.
        ShrineData data = new ShrineData();
        data.shrines.putAll(shrines);
        data.bindings.putAll(bindings);
        DataManager.save(data, saveFile());
    }

    /* ---------- shrine registry ---------- */

    public Shrine getShrine(String name) {
        return shrines.get(name);
    }

    public Set<String> getShrineNames() {
        // Returns the map's live key view, so it reflects later creates and deletes, and removing
        // a key through it edits the registry without saving.
        return shrines.keySet();
    }

    public boolean createShrine(String name) {
        if (shrines.containsKey(name)) return false;
        shrines.put(name, new Shrine(name));
        save();
        return true;
    }

    public boolean deleteShrine(String name) {
        // removeIf on the values view drops whole entries, so every block bound to this name is
        // unbound; cooldowns stored under the name are left in place.
        if (shrines.remove(name) == null) return false;
        // Drop any blocks bound to this shrine
        bindings.values().removeIf(v -> v.equals(name));
        save();
        return true;
    }

    /** Save the current state; call after editing a Shrine object obtained from {@link #getShrine}. */
    public void persist() {
        save();
    }

    /** Copy an existing shrine's settings, including its display name, into a new shrine named newName.
     *  Returns true on success. */
    public boolean copyShrine(String srcName, String newName) {
        Shrine src = shrines.get(srcName);
        // Rejects a missing source, a null or blank target name, and a target name already in use,
        // so an existing shrine is never overwritten.
        if (src == null || newName == null || newName.isBlank() || shrines.containsKey(newName)) return false;
        Shrine copy = new Shrine(newName);
        copy.type = src.type;
        copy.statKey = src.statKey;
        copy.percent = src.percent;
        copy.durationSeconds = src.durationSeconds;
        copy.cooldownSeconds = src.cooldownSeconds;
        // The display name is copied too, so players see the source's label on the copy until it
        // is changed.
        copy.displayName = src.displayName;
        shrines.put(newName, copy);
        save();
        return true;
    }

    /** All bound block keys ("dim;x;y;z") currently assigned to a shrine, sorted. */
    public List<String> getBindingsFor(String shrineName) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String> e : bindings.entrySet()) if (e.getValue().equals(shrineName)) keys.add(e.getKey());
        // This is plain string order. Within one dimension, a block at x=10 sorts before one at
        // x=9, because '1' precedes '9'.
        keys.sort(String::compareTo); return keys;
    }

    /** Delete a single binding by its raw key ("dim;x;y;z"). */
    public boolean unbindKey(String posKey) {
        if (bindings.remove(posKey) == null) return false;
        save(); return true;
    }

    /* ---------- bindings ---------- */

    public static String posKey(Level level, BlockPos pos) {
        return level.m_46472_().m_135782_() + ";" + pos.m_123341_() + ";" + pos.m_123342_() + ";" + pos.m_123343_();
    }

    public String getBoundShrineName(Level level, BlockPos pos) {
        return bindings.get(posKey(level, pos));
    }

    public boolean bind(Level level, BlockPos pos, String shrineName) {
        // Only existing shrines can be bound. Binding an already bound block overwrites its
        // previous shrine, since each key holds one name.
        if (!shrines.containsKey(shrineName)) return false;
        bindings.put(posKey(level, pos), shrineName);
        save();
        return true;
    }

    public boolean unbind(Level level, BlockPos pos) {
        if (bindings.remove(posKey(level, pos)) == null) return false;
        save();
        return true;
    }

    /* ---------- activation ---------- */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!PoposLimits.moduleActive("Shrine")) return;
        // Only server-side players continue, so the client's copy of the event does nothing here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        String shrineName = getBoundShrineName(event.getLevel(), event.getPos());
        // Unbound blocks return before the cancellation and keep their normal behavior.
        if (shrineName == null) return;

        // Cancel vanilla use of the block now that it is registered as a shrine
        event.setCanceled(true);
        // The client reports a click once per hand; only the main hand's use counts.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Shrine shrine = shrines.get(shrineName);
        // A binding whose shrine is missing still has the click cancelled but grants nothing.
        if (shrine == null) return;

        long now = System.currentTimeMillis();
        // Cooldowns are looked up under Shrine.name, the same key that activate stores them under.
        long cdEnd = cooldownEnd(player.m_20148_(), shrine.name);
        if (cdEnd > now) {
            // Rounds up to whole seconds so a remainder never shows as zero: 1500 ms left gives
            // (1500 + 999) / 1000 = 2, and exactly 1000 ms gives 1.
            long secs = (cdEnd - now + 999) / 1000;
            ChatOutputHandler.chatWarning(player.m_20203_(), "The %s is dormant. Try again in %s.",
                    ChatOutputHandler.formatColors(shrine.label()), StringUtil.formatDuration(secs));
            return;
        }

        activate(player, shrine, now);
    }

    private void activate(ServerPlayer player, Shrine shrine, long now) {
        // The long multiplier keeps the product out of int range. A 300-second buff gives now +
        // 300000, and large configured durations don't wrap negative.
        long expiry = now + shrine.durationSeconds * 1000L;
        if (shrine.type == Shrine.Type.STAT) {
            // The shrine name is passed as the bonus id to both DmzBridge and ShrinePlayerData.
            DmzBridge.applyStatBonus(player, shrine.statKey, shrine.percent, shrine.name);
            ShrinePlayerData.putStat(player, shrine.name, shrine.statKey, shrine.percent, expiry);
            ChatOutputHandler.chatConfirmation(player.m_20203_(), "&aThe %s empowers you: &e+%.1f%% %s&a for &e%d&a second(s).",
                    ChatOutputHandler.formatColors(shrine.label()), shrine.percent, shrine.statKey, shrine.durationSeconds);
        } else {
            // Any type other than STAT takes this branch; TP buffs are only recorded, with no
            // DmzBridge call.
            ShrinePlayerData.putTp(player, shrine.name, shrine.percent, expiry);
            ChatOutputHandler.chatConfirmation(player.m_20203_(), "&aThe %s empowers you: &e+%.1f%% Training Points&a for &e%d&a second(s).",
                    ChatOutputHandler.formatColors(shrine.label()), shrine.percent, shrine.durationSeconds);
        }
        // A zero cooldown stores nothing, so the shrine can be reused at once; the cooldown starts
        // only after a buff has been granted.
        if (shrine.cooldownSeconds > 0) {
            setCooldown(player.m_20148_(), shrine.name, now + shrine.cooldownSeconds * 1000L);
        }
    }

    private long cooldownEnd(UUID uuid, String shrine) {
        Map<String, Long> m = cooldowns.get(uuid);
        // Zero means no cooldown, since it is never greater than the current time.
        return m == null ? 0L : m.getOrDefault(shrine, 0L);
    }

    private void setCooldown(UUID uuid, String shrine, long endMs) {
        cooldowns.computeIfAbsent(uuid, k -> new HashMap<>()).put(shrine, endMs);
    }

    /* ---------- expiration ---------- */

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) return;
        if (++tickCounter < 20) return; // once per second
        tickCounter = 0;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long now = System.currentTimeMillis();

        // Only online players are checked; an offline player's elapsed buffs are cleaned up by
        // onLogin.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Expire elapsed shrine buffs
            for (Map.Entry<String, ShrinePlayerData.StatBuff> e : ShrinePlayerData.getStats(player).entrySet()) {
                if (e.getValue().expiry <= now) {
                    // A stat buff loses its DmzBridge bonus before its record is removed; TP buffs
                    // below only lose the record.
                    DmzBridge.removeStatBonus(player, e.getKey());
                    ShrinePlayerData.removeStat(player, e.getKey());
                }
            }
            for (Map.Entry<String, ShrinePlayerData.TpBuff> e : ShrinePlayerData.getTps(player).entrySet()) {
                if (e.getValue().expiry <= now) {
                    ShrinePlayerData.removeTp(player, e.getKey());
                }
            }
        }
    }

    /** Rebuild shrine bonus state on login. Timers are real-time, so a buff that elapsed while
     *  offline expires here; live ones get their stat bonus re-applied. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long now = System.currentTimeMillis();

        // Clear the stored shrine stat bonuses first so the apply below yields one bonus per live buff.
        Map<String, ShrinePlayerData.StatBuff> stats = ShrinePlayerData.getStats(player);
        DmzBridge.clearAllShrineBonuses(player, stats.keySet());

        for (Map.Entry<String, ShrinePlayerData.StatBuff> e : stats.entrySet()) {
            ShrinePlayerData.StatBuff b = e.getValue();
            // A buff survives only if it ends strictly after now, matching the tick's <= test, so
            // a buff ending exactly now is removed in both places.
            if (b.expiry > now) {
                DmzBridge.applyStatBonus(player, b.statKey, b.percent, e.getKey());
            } else {
                ShrinePlayerData.removeStat(player, e.getKey());
            }
        }
        // TP buffs need no reapplication, only removal of elapsed records.
        for (Map.Entry<String, ShrinePlayerData.TpBuff> e : ShrinePlayerData.getTps(player).entrySet()) {
            if (e.getValue().expiry <= now) {
                ShrinePlayerData.removeTp(player, e.getKey());
            }
        }
    }
}
