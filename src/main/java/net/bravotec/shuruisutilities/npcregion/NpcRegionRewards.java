package net.bravotec.shuruisutilities.npcregion;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.guilds.integration.DmzBridge;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/** Region NPC rewards: kill TP, a currency drop and kill commands on death, custom drops, vanilla suppression, login sync. */
public class NpcRegionRewards extends ServerEventHandler {
    /** Per-kill TP range stored on each region mob: {min, max}. */
    public static final String TP_MIN_TAG = "su_npcr_tp_min";
    public static final String TP_MAX_TAG = "su_npcr_tp_max";
    /** Per-kill currency drop range stored on each region mob: {min, max}. The balance analogue of TP. */
    public static final String BAL_MIN_TAG = "su_npcr_bal_min";
    public static final String BAL_MAX_TAG = "su_npcr_bal_max";
    // Custom drops live in a single list tag of compounds.
    public static final String DROPS_TAG = "su_npcr_drops";
    public static final String KILL_COMMANDS_TAG = "su_npcr_cmds";
    public static final String NO_VANILLA_DROPS_TAG = "su_npcr_novanilla";

    private final NpcRegionManager manager;

    public NpcRegionRewards(NpcRegionManager manager) {
        this.manager = manager;
    }

    /** Push region geometry on login so every client can render region borders. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) NpcRegionSync.sendTo(sp);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Run the manager once per server tick, on END.
        if (server != null) manager.tick(server);
    }


    /** Kill rewards (TP, currency, commands) go to player killers only; custom drops always roll. */
    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        Entity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        CompoundTag data = entity.getPersistentData();
        // Only mobs carrying a non-empty su_npcregion key get region rewards; any other death
        // returns here untouched.
        if (data.m_128461_("su_npcregion").isEmpty()) return;

        // A non-player source leaves killer null, so TP, currency and commands are skipped while
        // custom drops below still roll.
        Player killer = event.getSource().m_7639_() instanceof Player p ? p : null;
        RandomSource random = entity.m_9236_().m_213780_();

        if (killer != null) {
            int tp = rollRange(data, TP_MIN_TAG, TP_MAX_TAG, random);
            // The award is logged only when the bridge reports success.
            if (tp > 0 && DmzBridge.awardTp(killer, tp)) {
                LoggingHandler.sulog.debug("[NpcRegions] Awarded {} TP to {} for a region kill.", tp, killer.m_36316_().getName());
            }

            int bal = rollRange(data, BAL_MIN_TAG, BAL_MAX_TAG, random);
            if (bal > 0) {
                UUID pid = killer.m_20148_();
                EconomyManager.earn(pid, bal);
                LoggingHandler.sulog.debug("[NpcRegions] Awarded {} {} to {} for a region kill.", bal,
                        EconomyManager.currencyName(), killer.m_36316_().getName());
            }

            // Commands run once per player kill, with the killer's profile name standing in for
            // %player%.
            runKillCommands(data.m_128461_(KILL_COMMANDS_TAG), killer.m_36316_().getName());
        }

        if (data.m_128441_(DROPS_TAG)) {
            ListTag dropList = data.m_128437_(DROPS_TAG, Tag.TAG_COMPOUND);
            for (int i = 0; i < dropList.size(); i++) {
                CompoundTag t = dropList.m_128728_(i);
                // A drop entry missing Min or Max counts as 1 and one missing Chance as 100, so a
                // bare {Item} entry drops exactly one.
                CustomDrop d = new CustomDrop(t.m_128461_("Item"),
                        t.m_128441_("Min") ? t.m_128451_("Min") : 1,
                        t.m_128441_("Max") ? t.m_128451_("Max") : 1,
                        t.m_128441_("Chance") ? t.m_128457_("Chance") : 100f);
                d.nbt = t.m_128461_("Nbt");
                ItemStack stack = d.roll(random);
                // An empty stack from a failed roll is never spawned.
                if (!stack.m_41619_()) entity.m_19983_(stack);
            }
        }
    }

    @SubscribeEvent
    public void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // The flag cancels the whole vanilla drop list for this mob.
        if (event.getEntity().getPersistentData().m_128471_(NO_VANILLA_DROPS_TAG)) {
            event.setCanceled(true);
        }
    }

    /** Runs the stored kill commands (split on ';'), substituting {@code %player%}, as the server. */
    private static void runKillCommands(String commands, String killerName) {
        if (commands == null || commands.isBlank()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Each ';' segment is trimmed and has one leading '/' removed, so "/say hi; /give %player%
        // x" yields two commands. Blank segments are skipped.
        for (String raw : commands.split(";")) {
            String cmd = raw.trim().replace("%player%", killerName);
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            if (cmd.isBlank()) continue;
            try {
                server.m_129892_().m_230957_(server.m_129893_().m_81324_(), cmd);
            } catch (Throwable t) {
                LoggingHandler.sulog.warn("[NpcRegions] Kill command failed: '{}': {}", cmd, t.toString());
            }
        }
    }

    /** Rolls a stored {min,max} int range into a per-kill roll; swapped/negative bounds normalized, 0 = none dropped. */
    private static int rollRange(CompoundTag data, String minKey, String maxKey, RandomSource random) {
        int a = data.m_128451_(minKey), b = data.m_128451_(maxKey);
        // Bounds are swapped if reversed and clamped at 0. For example, min 5 and max 2 give lo 2
        // and hi 5, and min -3 and max 4 give lo 0 and hi 4.
        int lo = Math.max(0, Math.min(a, b)); int hi = Math.max(0, Math.max(a, b));
        // Both bounds at or below 0 means this reward is off.
        if (hi <= 0) return 0;
        // hi - lo + 1 is the count of values from lo to hi, e.g. 2..5 gives 4. Equal bounds return
        // lo without drawing a random number.
        return hi <= lo ? lo : lo + random.m_188503_(hi - lo + 1);
    }
}
