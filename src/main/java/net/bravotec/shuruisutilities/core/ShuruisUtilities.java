package net.bravotec.shuruisutilities.core;

import java.io.File;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.dev.sdu.buff.GlobalTpBoostEffect;
import net.bravotec.dev.sdu.buff.StatBoostEffect;
import net.bravotec.dev.sdu.buff.TpBoostEffect;
import net.bravotec.dev.sdu.modules.ModuleTeardown;
import net.bravotec.dev.sdu.modules.ModulesCommand;
import net.bravotec.dev.sdu.network.DmzNet;
import net.bravotec.dev.shuruis_dmz_dungeons.item.FloorTicketItem;
import net.bravotec.dev.shuruis_dmz_dungeons.registry.ModBlocks;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.clone.MiniCloneEntity;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.content.ContentItems;
import net.bravotec.shuruisutilities.core.config.ModuleConfig;
import net.bravotec.shuruisutilities.core.config.ModulesConsolidation;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.moduleLauncher.ModuleLauncher;
import net.bravotec.shuruisutilities.gravitychamber.ChamberSparEntities;
import net.bravotec.shuruisutilities.gravitychamber.GuildGravityChamberBlock;
import net.bravotec.shuruisutilities.guilds.raid.clone.GuildRaidCloneEntities;
import net.bravotec.shuruisutilities.permissions.core.ZonedPermissionHelper;
import net.bravotec.shuruisutilities.ragnarok.RgNpcEntities;
import net.bravotec.shuruisutilities.ritual.ShenronIdol;
import net.bravotec.shuruisutilities.runes.RuneItems;
import net.bravotec.shuruisutilities.saibaman.SaibamanPetEntity;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The suite's mod class. Building it reads the module switchboard, registers the suite's content,
 * builds the SU modules the operator and the key allow and opens the network channel; as each
 * server starts it builds the permission system, loads the configs, registers the switchboard
 * command and leads the modules through starting, started and stopping.
 */
@Mod(ShuruisUtilities.MODID)
@Mod.EventBusSubscriber(modid = ShuruisUtilities.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ShuruisUtilities {

    public static final String MODID = "dmz_ragnarok";

    /** The SU data folder in the game directory. */
    private static final String SU_FOLDER = "ShuruisUtilities";

    /** The server whose start was last prepared; a server started again in this process is prepared anew. */
    private MinecraftServer preparedFor;

    public ShuruisUtilities() {
        // The old Modules.cfg is carried into the switchboard before anything reads a switch.
        ModulesConsolidation.migrate(new ModuleConfig());

        // Messages, blocks, block entity types, items, effects and entity types are registered as the
        // mod is built, whatever the switches say, so a client and a server hold the same ones under
        // the same ids and a world's saved blocks find theirs when it is read.
        NetworkUtils.init();
        DmzNet.init();
        RuneItems.register();
        GuildRaidCloneEntities.type();
        ChamberSparEntities.type();
        ContentItems.byName("ocarina_of_wind");
        // These two types are registered as their classes load: naming them loads them.
        LoggingHandler.sulog.debug("[content] {} {}", MiniCloneEntity.TYPE, SaibamanPetEntity.TYPE);
        RgNpcEntities.RGNPC.get();
        TpBoostEffect.effect();
        StatBoostEffect.effect();
        GlobalTpBoostEffect.effect();
        ShenronIdol.BLOCK.get();
        GuildGravityChamberBlock.block();
        ModBlocks.CRATE_CHEST.get();
        ModBlocks.CRATE_BARREL.get();
        ModBlocks.ADVANCED_SPAWNER.get();
        ModBlocks.CRATE_ENTITY.get();
        ModBlocks.ADVANCED_SPAWNER_ENTITY.get();
        net.bravotec.dev.shuruis_dmz_dungeons.registry.ModEntities.DMZ_FIGHTER.get();
        FloorTicketItem.TICKET.get();
        net.bravotec.dev.shuruis_raid_bosses.registry.ModEntities.DIMENSIONAL_TEAR.get();

        ModuleLauncher.instance = new ModuleLauncher(ShuruisUtilities.class);
        ModuleLauncher.instance.init();
        // Limited mode takes what the key does not cover off the bus before the server starts.
        PoposLimits.enforce();

        MinecraftForge.EVENT_BUS.register(this);
    }

    /** The SU data folder, created on first use. */
    public static File getSUDirectory() {
        File dir = FMLPaths.GAMEDIR.get().resolve(SU_FOLDER).toFile();
        dir.mkdirs();
        return dir;
    }

    /** The root of the typed JSON store ({@code json/<Type>/<key>.json}), the "sudata" the shards share. */
    public static File getSUDataRoot() {
        File dir = new File(getSUDirectory(), "sudata");
        dir.mkdirs();
        return dir;
    }

    /**
     * The host puts the suite's {@code @Mod.EventBusSubscriber} classes on the game bus only after
     * this class is built; once they are on it, and before the server starts, the handlers of
     * switched-off features come off again, so they answer no event of the start.
     */
    @SubscribeEvent
    public static void commonSetup(FMLCommonSetupEvent event) {
        ModuleTeardown.run();
    }

    /**
     * The first event of a server's start prepares what lives in its game directory: the
     * permission system (before any command registers its node) and the configs.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void registerCommands(RegisterCommandsEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != preparedFor) {
            preparedFor = server;
            // Switched off, the permission system keeps its tree but answers every check by the
            // level the node was registered with, and its editor is not built.
            APIRegistry.perms = new ZonedPermissionHelper(new File(getSUDirectory(), "permissions.json"),
                    PoposLimits.moduleActive("Permissions"));
            new SUConfig().loadConfig(false);
            ModuleLauncher.instance.loadConfigs();
        }
        ModulesCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void serverStarting(ServerStartingEvent event) {
        KeyGate.logStatusOnce();
        ModuleLauncher.instance.post(new SUModuleEvent.SUModuleServerStartingEvent(event));
    }

    @SubscribeEvent
    public void serverStarted(ServerStartedEvent event) {
        ModuleLauncher.instance.post(new SUModuleEvent.SUModuleServerStartedEvent());
    }

    @SubscribeEvent
    public void serverStopping(ServerStoppingEvent event) {
        ModuleLauncher.instance.post(new SUModuleEvent.SUModuleServerStoppingEvent());
    }
}
