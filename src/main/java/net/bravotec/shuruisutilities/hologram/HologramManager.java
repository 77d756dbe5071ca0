package net.bravotec.shuruisutilities.hologram;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.util.ServerUtil;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The holograms, kept in the typed JSON store by lowercased name. In the world each is a text
 * display entity (its text lines, refreshed every second for animations and placeholders) and an
 * item display when it shows an item, tagged {@code su_hologram}; clients also get every hologram
 * whole as a billboard for its images and styling. Display entities not spawned by this run are
 * leftovers and are refused when they load.
 */
public class HologramManager {

    /** Server to client: every hologram, as its saved JSON, for the client's billboard renderer. */
    public record PacketHologramBillboards(List<String> holograms) {
        /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
        public static void register() {
            NetworkUtils.toClient(PacketHologramBillboards.class, (m, buf) -> {
                buf.writeVarInt(m.holograms.size());
                for (String h : m.holograms) buf.writeUtf(h);
            }, buf -> {
                List<String> list = new ArrayList<>();
                for (int n = buf.readVarInt(); n > 0; n--) list.add(buf.readUtf());
                return new PacketHologramBillboards(list);
            });
        }
    }

    public static final String TAG = "su_hologram";
    /** Blocks between the anchor and the item shown above the text. */
    private static final double ITEM_HEIGHT = 0.6;

    /** One line a hologram in the billboard message. */
    private static final com.google.gson.Gson COMPACT = new com.google.gson.Gson();

    private final Map<String, Hologram> holograms = new LinkedHashMap<>();
    /** Display entities of each hologram spawned in this run, by lowercased name. */
    private final Map<String, List<Entity>> spawned = new HashMap<>();
    private final Set<UUID> live = new HashSet<>();

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public void load() {
        holograms.clear();
        for (Hologram h : DataManager.getInstance().loadAll(Hologram.class).values())
            if (h != null && h.name != null) holograms.put(key(h.name), h);
        LoggingHandler.sulog.info("[Hologram] Loaded {} hologram(s).", holograms.size());
    }

    public Hologram get(String name) {
        return name == null ? null : holograms.get(key(name));
    }

    public Collection<String> getNames() {
        List<String> names = new ArrayList<>();
        for (Hologram h : holograms.values()) names.add(h.name);
        return names;
    }

    /** Stores a new or changed hologram, respawns it and sends the billboards to everyone. */
    public void put(Hologram h) {
        holograms.put(key(h.name), h);
        DataManager.getInstance().save(h, key(h.name));
        spawn(h);
        sendBillboardsToAll();
    }

    /** Removes a hologram; -1 if there is none, else how many display entities went with it. */
    public int delete(String name) {
        Hologram h = holograms.remove(key(name));
        if (h == null) return -1;
        DataManager.getInstance().delete(Hologram.class, key(name));
        int removed = despawn(key(name));
        sendBillboardsToAll();
        return removed;
    }

    public void spawnAll() {
        for (Hologram h : holograms.values()) spawn(h);
    }

    /** Refreshes the shown text once a second, so animated frames and placeholders move on. */
    public void tick(long gameTime) {
        if (gameTime % 20 != 0) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (Hologram h : holograms.values()) {
            for (Entity e : spawned.getOrDefault(key(h.name), List.of()))
                if (e instanceof Display.TextDisplay text) setText(text, h, server, gameTime);
        }
    }

    /** True (refuse it) for a tagged display entity this run did not spawn: a leftover of an earlier one. */
    public boolean onTaggedEntityJoin(Entity entity) {
        return !live.contains(entity.m_20148_());
    }

    public void sendBillboards(ServerPlayer player) {
        List<String> json = new ArrayList<>();
        for (Hologram h : holograms.values()) json.add(COMPACT.toJson(h));
        NetworkUtils.sendTo(new PacketHologramBillboards(json), player);
    }

    private void sendBillboardsToAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) for (ServerPlayer p : server.m_6846_().m_11314_()) sendBillboards(p);
    }

    private int despawn(String k) {
        List<Entity> old = spawned.remove(k);
        if (old == null) return 0;
        int n = 0;
        for (Entity e : old) {
            live.remove(e.m_20148_());
            if (!e.m_213877_()) { e.m_146870_(); n++; }
        }
        return n;
    }

    private void spawn(Hologram h) {
        despawn(key(h.name));
        ServerLevel level = ServerUtil.getWorldFromString(h.dim);
        if (level == null) return;
        List<Entity> made = new ArrayList<>();
        Display.TextDisplay text = EntityType.f_268607_.m_20615_(level);
        text.m_7678_(h.x + h.textOffsetX, h.y + h.textOffsetY, h.z + h.textOffsetZ, h.yaw, h.pitch);
        setText(text, h, level.m_7654_(), level.m_46467_());
        made.add(text);
        ResourceLocation itemId = h.item == null || h.item.isBlank() ? null : ResourceLocation.m_135820_(h.item);
        Item item = itemId == null || !ForgeRegistries.ITEMS.containsKey(itemId) ? null : ForgeRegistries.ITEMS.getValue(itemId);
        if (item != null) {
            Display.ItemDisplay shown = EntityType.f_268643_.m_20615_(level);
            shown.m_7678_(h.x, h.y + ITEM_HEIGHT, h.z, h.yaw, h.pitch);
            CompoundTag t = shown.m_20240_(new CompoundTag());
            t.m_128365_("item", new ItemStack(item).m_41739_(new CompoundTag()));
            shown.m_20258_(t);
            made.add(shown);
        }
        for (Entity e : made) {
            e.m_20049_(TAG);
            e.getPersistentData().m_128359_(TAG, h.name);
            // Known before it joins, so the join check lets it in.
            live.add(e.m_20148_());
            if (!level.m_7967_(e)) live.remove(e.m_20148_());
        }
        spawned.put(key(h.name), made);
    }

    /** The text lines (image lines are the billboard's), rendered for now. */
    private static void setText(Display.TextDisplay display, Hologram h, MinecraftServer server, long gameTime) {
        MutableComponent shown = Component.m_237113_("");
        for (String line : h.lines) {
            if (line.trim().startsWith("<gif:")) continue;
            if (!shown.m_7360_().isEmpty()) shown.m_130946_("\n");
            shown.m_7220_(HologramText.render(line, server, gameTime));
        }
        CompoundTag t = display.m_20240_(new CompoundTag());
        t.m_128359_("text", Component.Serializer.m_130703_(shown));
        display.m_20258_(t);
    }
}
