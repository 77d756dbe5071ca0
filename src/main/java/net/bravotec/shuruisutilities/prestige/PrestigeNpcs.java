package net.bravotec.shuruisutilities.prestige;

import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.core.config.Features;
import net.bravotec.shuruisutilities.hub.HubServer;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.hub.PacketEditorData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Prestige NPCs (entities tagged {@value #TAG}) and the prestige screen they and {@code /prestige} open. */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class PrestigeNpcs {

    public static final String TAG = "su_prestige_npc";
    static final String SCREEN = "prestige";
    private static final String ADMIN = "su.prestige.admin";
    /** The {@code /prestige} subcommands the configuration screen runs. */
    private static final Set<String> CONFIG_ACTIONS = Set.of("kit", "colour", "questgate", "forceall");

    private PrestigeNpcs() {
    }

    /**
     * Opens the prestige screen: meta holds the player's prestige and their floor, each row a
     * prestige level with its kit, name colour and the quests it opens (comma separated).
     */
    public static void open(ServerPlayer player) {
        show(player, false);
    }

    /** The screen; the configuration screen, for operators, has "config" as its third meta entry. */
    private static void show(ServerPlayer player, boolean config) {
        PrestigeSettings settings = PrestigeSettings.get(player.m_20194_());
        Map<Integer, String[]> levels = new TreeMap<>();
        settings.getLevelKits().forEach((lvl, kit) -> levels.computeIfAbsent(lvl, k -> new String[]{"", "", ""})[0] = kit);
        settings.getLevelColours().forEach((lvl, c) -> levels.computeIfAbsent(lvl, k -> new String[]{"", "", ""})[1] = c);
        new TreeMap<>(settings.getQuestRequiredPrestige()).forEach((quest, lvl) -> {
            String[] row = levels.computeIfAbsent(lvl, k -> new String[]{"", "", ""});
            row[2] = row[2].isEmpty() ? quest : row[2] + "," + quest;
        });
        List<List<String>> rows = new ArrayList<>();
        levels.forEach((lvl, v) -> rows.add(List.of(String.valueOf(lvl), v[0], v[1], v[2])));
        List<String> meta = new ArrayList<>(List.of(String.valueOf(PrestigeManager.level(player)),
                String.valueOf(settings.getMinimumPrestige())));
        if (config) meta.add("config");
        NetworkUtils.sendTo(new PacketEditorData(SCREEN, meta, rows), player);
    }

    /**
     * The prestige screen's buttons: {@code prestige} takes the next level. On the configuration
     * screen {@code kit}, {@code colour}, {@code questgate} and {@code forceall} run that
     * {@code /prestige} subcommand with the button's arguments, as the player typing it would.
     */
    static void action(ServerPlayer player, String action, List<String> args) {
        if (action.equals("prestige")) {
            if (HubServer.has(player, "su.prestige.use")) PrestigeManager.prestige(player);
            open(player);
        } else if (CONFIG_ACTIONS.contains(action)) {
            player.m_20194_().m_129892_().m_230957_(player.m_20203_(), "prestige " + action + " " + String.join(" ", args));
            show(player, HubServer.has(player, ADMIN));
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        if (Features.enabled("Prestige")) PacketEditorAction.register(SCREEN, PrestigeNpcs::action);
    }

    /** Spawns a prestige NPC that stays put; null when the type cannot be made. */
    public static Entity spawn(ServerLevel level, EntityType<?> type, String name, Vec3 pos, float yaw) {
        Entity e = type.m_20615_(level);
        if (e == null) return null;
        e.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0.0F);
        e.getPersistentData().m_128379_(TAG, true);
        e.m_20331_(true);
        if (name != null && !name.isBlank()) e.m_6593_(Component.m_237113_(name));
        if (e instanceof Mob mob) mob.m_21530_();
        return level.m_7967_(e) ? e : null;
    }

    public static boolean isPrestigeNpc(Entity e) {
        return e != null && e.getPersistentData().m_128471_(TAG);
    }

    /**
     * Right-clicking a prestige NPC opens the prestige screen, as {@code /prestige} does; an
     * operator's sneak-right-click opens the configuration screen.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isPrestigeNpc(event.getTarget())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        show(player, player.m_6144_() && HubServer.has(player, ADMIN));
    }
}
