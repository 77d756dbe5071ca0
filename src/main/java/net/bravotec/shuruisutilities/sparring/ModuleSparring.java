/*
 * Forge listeners for the Sparring module that hand spar state to SparManager and guard players
 * while a spar is live. Server start registers the permissions and gives SparManager the server;
 * every server tick's END phase then calls SparManager.tick, and server stop clears all spars
 * before saving the config. While a player is in a spar, death is cancelled and incoming damage is
 * capped to leave them at 1 HP, and that capped damage is credited to the attacking player.
 * Healing items are refused both on right-click and at use start. On login, a player no longer in
 * a live spar gets friendly fist back from the SparData snapshot, and logout ends that player's
 * spar.
 */
package net.bravotec.shuruisutilities.sparring;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.senzu.BeanItem;
import net.bravotec.shuruisutilities.sparring.commands.CommandSpar;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

/**
 * Module entry point for spars and the in-spar HP / healing-item protection.
 *
 * <p>Kept as a thin launcher: it wires the main pieces to the Forge bus, but
 * the spar state itself lives in {@link SparManager}.
 */
@SUModule(
        name = "Sparring",
        parentMod = ShuruisUtilities.class,
        canDisable = true,
        defaultModule = true,
        version = 1
)
public class ModuleSparring {
    public static final String PERM = "su.spar";
    public static final String PERM_USE = "su.spar.use";
    public static final String GUI_SETTINGS = "su.gui.sparringsettings";

    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // When the module is not entitled, the spar command is never registered, though the other
        // listeners still run.
        if (!PublicContent.moduleEntitled("Sparring")) return;
        SUCommandManager.registerCommand(new CommandSpar(true), event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        APIRegistry.perms.registerPermissionDescription(PERM, "Sparring module");
        APIRegistry.perms.registerPermission(PERM_USE, DefaultPermissionLevel.ALL, "Start and accept spars");
        APIRegistry.perms.registerPermission(GUI_SETTINGS, DefaultPermissionLevel.OP, "Edit the sparring settings");
        // SparManager receives the server here, and every later SparManager call in this class
        // relies on that.
        SparManager.init(event.getServerLifecycleEvent().getServer());
    }

    @SubscribeEvent
    public void serverStopping(SUModuleEvent.SUModuleServerStoppingEvent event) {
        // Live spars are cleared before the config is saved, so the save runs with no spars open.
        SparManager.clearAll();
        SparManager.saveConfig();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires once per phase, so filtering to the END phase keeps
        // SparManager.tick at one call per server tick.
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) return;
        SparManager.tick();
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        // A player still in a live spar keeps the current state.
        if (SparManager.isInSpar(player.m_20148_())) return; 

        // No longer in a spar: restore friendly fist if a snapshot exists.
        SparData data = SparData.get(server);
        // The snapshot is removed once it has been applied, so a later login does not restore the
        // same prior value again.
        if (data.contains(player.m_20148_())) {
            SparDmz.setFriendlyFist(player, data.priorFor(player.m_20148_()));
            data.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SparManager.endForPlayer(player.m_20148_(), true);
        }
    }

    /**
     * HIGHEST priority runs this cancellation before listeners at lower priorities see the death.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && SparManager.isInSpar(player.m_20148_())) {
            // The death is cancelled and 1f is passed to m_21153_, the same 1 HP floor that
            // onLivingHurt keeps.
            event.setCanceled(true);
            player.m_21153_(1f);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer target)) return;
        if (!SparManager.isInSpar(target.m_20148_())) return;

        float hp = target.m_21223_();
        // Count only the damage that doesn't take the target below 1 HP.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) {
            // The credited amount is capped at what the target can lose above 1 HP: with hp 5 and
            // a hit of 10 it is min(10, 4) = 4, and with hp 0.5 it is max(0, -0.5) = 0.
            double effective = Math.min(event.getAmount(), Math.max(0f, hp - 1f));
            SparManager.noteDamage(attacker.m_20148_(), target.m_20148_(), effective);
        }
        // The damage itself is clamped the same way: with hp 5 and a hit of 10, 5 - 10 < 1, so the
        // amount becomes 4 and the target is left at 1; a hit of 3 passes unchanged.
        if (hp - event.getAmount() < 1f) event.setAmount(Math.max(0f, hp - 1f));
    }

    /** Starting to use a blocked healing item in a spar -> cancel it. */
    @SubscribeEvent
    public void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (SparManager.isInSpar(player.m_20148_()) && isBlockedHealingItem(event.getItem())) {
            event.setCanceled(true);
        }
    }

    /** Right-clicking a blocked healing item in a spar -> block it entirely. */
    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (SparManager.isInSpar(player.m_20148_()) && isBlockedHealingItem(event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Empty stacks and a disabled blockHealingItems setting return false first; after that,
     * BeanItem is always blocked, items passing m_41472_ are blocked when blockAllFood is set, and
     * anything else is blocked only if its registry key string appears in
     * extraBlockedHealingItemIds.
     */
    private static boolean isBlockedHealingItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        SparConfig cfg = SparManager.config();
        if (!cfg.blockHealingItems) return false;
        if (stack.m_41720_() instanceof BeanItem) return true;
        if (cfg.blockAllFood && stack.m_41720_().m_41472_()) return true;
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return rl != null && cfg.extraBlockedHealingItemIds.contains(rl.toString());
    }
}
