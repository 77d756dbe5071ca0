/*
 * Plugs the shrine feature into the module framework. Config definition and baking are delegated
 * to ConfigShrine, and the /shrine command is registered when the module is entitled and active.
 * On server start it registers permissions and builds a fresh ShrineManager that loads the saved
 * shrines. On server stop it saves that manager, and getManager hands the manager to other code.
 */
package net.bravotec.shuruisutilities.shrine;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.ConfigData;
import net.bravotec.shuruisutilities.core.config.ConfigLoaderBase;
import net.bravotec.shuruisutilities.core.config.PoposLimits;
import net.bravotec.shuruisutilities.core.config.PublicContent;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.shrine.commands.CommandShrine;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;

@SUModule(
   name = "Shrine",
   canDisable = true,
   version = 1,
   defaultModule = true,
   parentMod = ShuruisUtilities.class
)
public class ModuleShrine extends ConfigLoaderBase {
   public static final String PERM = "su.shrine";
   public static final String PERM_ADMIN = "su.shrine.admin";
   private static ForgeConfigSpec SHRINE_CONFIG;
   private static final ConfigData data = new ConfigData("Shrine", SHRINE_CONFIG, new ForgeConfigSpec.Builder());
   /**
    * Static and replaced on every server start; it stays null until the first start, so callers of
    * getManager must handle null.
    */
   private static ShrineManager manager;

   public static ShrineManager getManager() {
      return manager;
   }

   @SubscribeEvent
   public void registerCommands(RegisterCommandsEvent event) {
      if (PublicContent.moduleEntitled("Shrine")) {
         // An entitled but inactive module registers nothing, the same as a module that isn't
         // entitled.
         if (!PoposLimits.moduleActive("Shrine")) {
            return;
         }

         SUCommandManager.registerCommand(new CommandShrine(true), event.getDispatcher());
      }
   }

   @SubscribeEvent
   public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
      APIRegistry.perms.registerPermissionDescription(PERM, "Shrine permissions");
      // Ordinary use defaults to every player, while management defaults to operators.
      APIRegistry.perms.registerPermission(PERM, DefaultPermissionLevel.ALL, "Use shrines (right-click a bound block)");
      APIRegistry.perms.registerPermission(PERM_ADMIN, DefaultPermissionLevel.OP, "Manage shrines (/shrine)");
      // The registry is reread from disk on each start, which discards any in-memory state,
      // including cooldowns, from a previous server.
      manager = new ShrineManager();
      manager.load();
   }

   @SubscribeEvent
   public void serverStopping(SUModuleEvent.SUModuleServerStoppingEvent event) {
      // The null check covers a stop that arrives without a prior start, where nothing was loaded
      // to save.
      if (manager != null) {
         manager.save();
      }
   }

   @Override
   public void load(ForgeConfigSpec.Builder BUILDER, boolean isReload) {
      ConfigShrine.load(BUILDER, isReload);
   }

   @Override
   public void bakeConfig(boolean reload) {
      ConfigShrine.bakeConfig(reload);
   }

   @Override
   public ConfigData returnData() {
      return data;
   }
}
