/*
 * Keeps a server-wide set of banned item ids with a write stamp per id, saves them to
 * banned_items.json and exchanges them as NBT. ban and unban change the set, stamp the id with the
 * current time and save. load rebuilds both collections from disk at server start. saveState
 * produces the tag that mergeState reads: it applies only entries with newer stamps and then
 * prunes and saves. The pickup and right-click handlers and a sweep every 40 ticks enforce the
 * set, and all of them skip players who pass the bypass check.
 */
package net.bravotec.shuruisutilities.banitem;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.banitem.commands.CommandBanItem;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.ragnarok.LegacyIds;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * Global item ban.
 *
 * <ul>
 *   <li><b>Permission bypass.</b> Players with the bypass permission may still
 *       use a banned item. Everyone else is blocked from using or picking up a
 *       banned item, and any banned item already in their inventory is
 *       periodically cleared.</li>
 *   <li><b>Tombstones on {@code unban}.</b> Each entry carries a write stamp,
 *       and the stamp of an un-banned item is kept as a tombstone until it has
 *       aged past its retention window, so a merge does not bring the ban
 *       back.</li>
 * </ul>
 *
 * <p>Ids are canonicalised with {@link LegacyIds#normalize(String)} when loaded
 * and merged.
 */
@SUModule(name="BanItem", parentMod = ShuruisUtilities.class,  canDisable = true, defaultModule = true, version = 1)
public class ModuleBanItem {

    /**
     * PERM only gets a description at startup. PERM_BYPASS is registered with the OP default
     * level, so by default only operators bypass the ban.
     */
    public static final String PERM = "su.banitem";
    public static final String PERM_BYPASS = "su.banitem.bypass";

    /**
     * Holds registry-key strings, and isBanned matches them exactly, so an id stored in any other
     * spelling never matches.
     */
    private static final Set<String> bannedItems = new HashSet<>();

    /** Per-item write stamp, keyed by normalized id. */
    private static final Map<String, Long> stamps = new LinkedHashMap<>();

    /** How long the stamp of an un-banned item is kept. */
    private static final long TOMBSTONE_RETENTION_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private static File saveFile() {
        return new File(ShuruisUtilities.getSUDirectory(), "banned_items.json");
    }

    /**
     * The shape saved to disk. The tree collections make save write ids in sorted order.
     */
    public static class BanList {
        public Set<String> items = new TreeSet<>();
        public Map<String, Long> stamps = new TreeMap<>();
    }

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // These checks gate only the command; the event handlers below run whether or not it is
        // registered.
        if(!PublicContent.moduleEntitled("BanItem")) return;
        if(!PoposLimits.moduleActive("BanItem")) return;
        SUCommandManager.registerCommand(new CommandBanItem(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        APIRegistry.perms.registerPermissionDescription(PERM, "Item-ban permissions");
        APIRegistry.perms.registerPermission(PERM_BYPASS, DefaultPermissionLevel.OP,
                "Bypass banned items (use/hold/pick up banned items)");
        // Runs after the permissions are registered and replaces any in-memory state with the
        // file's contents.
        load();
    }

    public static boolean isBanned(ItemStack stack) {
        // A null stack, a stack failing m_41619_, or an item with no registry key all count as not
        // banned.
        if (stack == null || stack.m_41619_()) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && bannedItems.contains(id.toString());
    }

    public static boolean ban(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // HashSet.add is false for an id already banned, so a repeat ban keeps the old stamp,
        // skips the save and returns false.
        if (id != null && bannedItems.add(id.toString())) {
            stamps.put(id.toString(), System.currentTimeMillis());
            save();
            return true;
        }
        return false;
    }

    /**
     * Unban {@code item}, stamping the removal so it survives a later merge.
     */
    public static boolean unban(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // The stamp is refreshed even though the id leaves the set; that entry is the tombstone a
        // later merge compares against.
        if (id != null && bannedItems.remove(id.toString())) {
            stamps.put(id.toString(), System.currentTimeMillis());
            save();
            return true;
        }
        return false;
    }

    public static Set<String> getBannedItems() {
        // A read-only view that still reflects later bans and unbans.
        return Collections.unmodifiableSet(bannedItems);
    }

    private static void save() {
        BanList data = new BanList();
        data.items.addAll(bannedItems);
        data.stamps.putAll(stamps);
        DataManager.save(data, saveFile());
    }

    private static void load() {
        // Clearing first keeps entries from an earlier load from surviving a reload.
        bannedItems.clear();
        stamps.clear();

        BanList data = DataManager.load(BanList.class, saveFile());
        if (data != null && data.items != null) {
            for (String banned : data.items) bannedItems.add(LegacyIds.normalize(banned));
        }
        if (data != null && data.stamps != null) {
            for (Map.Entry<String, Long> e : data.stamps.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    stamps.put(LegacyIds.normalize(e.getKey()), e.getValue());
                }
            }
        }

        // Items predating tombstones get an "ageless" stamp so they can never
        // out-vote a deliberate unban.
        for (String banned : bannedItems) stamps.putIfAbsent(banned, 0L);
        // Runs after the 0L fill, so banned ids always keep their stamps and only un-banned stamps
        // older than the cutoff are dropped.
        pruneTombstones();

        LoggingHandler.sulog.info("[BanItem] Loaded {} banned item(s)", bannedItems.size());
    }

    private static void pruneTombstones() {
        // For example, an un-banned id stamped 31 days ago is below the cutoff and removed, while
        // one stamped 29 days ago is kept.
        long cutoff = System.currentTimeMillis() - TOMBSTONE_RETENTION_MILLIS;
        stamps.entrySet().removeIf(e -> !bannedItems.contains(e.getKey()) && e.getValue() < cutoff);
    }

    public static CompoundTag saveState() {
        CompoundTag root = new CompoundTag();
        ListTag banned = new ListTag();
        // Copying into a TreeSet gives a sorted list regardless of HashSet order.
        for (String id : new TreeSet<>(bannedItems)) banned.add(StringTag.m_129297_(id));
        root.m_128365_("banned", banned);

        CompoundTag st = new CompoundTag();
        // Tombstones go out too, which is how a receiver learns of unbans.
        for (Map.Entry<String, Long> e : stamps.entrySet()) st.m_128356_(e.getKey(), e.getValue());
        root.m_128365_("stamps", st);
        return root;
    }

    /**
     * Per-entry last-write-wins. An entry is only replaced when the incoming
     * stamp is <em>strictly</em> newer than the local one; on equal stamps the
     * local entry is kept.
     */
    public static void mergeState(CompoundTag tag) {
        if (tag == null) throw new IllegalArgumentException("null ban list state");

        Set<String> incomingBanned = new HashSet<>();
        ListTag banned = tag.m_128437_("banned", 8);
        for (int i = 0; i < banned.size(); i++) incomingBanned.add(LegacyIds.normalize(banned.m_128778_(i)));

        boolean changed = false;
        // Only ids under "stamps" are considered, so an id listed in "banned" without a stamp is
        // ignored.
        CompoundTag st = tag.m_128469_("stamps");
        for (String rawId : st.m_128431_()) {
            String id = LegacyIds.normalize(rawId);
            long incomingStamp = st.m_128454_(rawId);
            // A missing local stamp counts as 0, so an incoming 0 never applies. With a local 100,
            // an incoming 100 is skipped and an incoming 150 is applied.
            long localStamp = stamps.getOrDefault(id, 0L);
            if (incomingStamp <= localStamp) continue;

            // Membership in the incoming "banned" list decides the state, so a stamped id absent
            // from that list acts as a tombstone and removes the local ban.
            if (incomingBanned.contains(id)) bannedItems.add(id);
            else bannedItems.remove(id);
            stamps.put(id, incomingStamp);
            changed = true;
        }

        // Pruning and saving happen only when at least one entry was applied.
        if (changed) {
            pruneTombstones();
            save();
        }
    }

    private static boolean bypasses(ServerPlayer player) {
        return APIRegistry.perms.checkPermission(player, PERM_BYPASS);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // HIGH priority lets this cancel before normal-priority listeners run.
        if (isBanned(event.getItem().m_32055_()) && !bypasses(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (isBanned(event.getItemStack()) && !bypasses(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (isBanned(event.getItemStack()) && !bypasses(player)) {
            // Denies item use and also cancels the event, so the block interaction is stopped as
            // well.
            event.setUseItem(Event.Result.DENY);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    @SuppressWarnings("DataFlowIssue")
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) return;
        // The counter advances only when the set is non-empty, because the || short-circuits. The
        // sweep runs on every 40th END-phase server tick.
        if (bannedItems.isEmpty() || ++tickCounter < 40) return;
        tickCounter = 0;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Bypassing players keep banned items.
            if (bypasses(player)) continue;
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                // Each slot holding a banned stack is overwritten with ItemStack.f_41583_.
                if (isBanned(stack)) player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Static, so one counter is shared by all instances.
     */
    private static int tickCounter = 0;
}
