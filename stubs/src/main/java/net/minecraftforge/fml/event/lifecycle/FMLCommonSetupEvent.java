// Stand-in for Forge's common setup event, posted on the mod bus by the stand-in loader in net.minecraft.server.Main.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

/** The mods are built and their subscribers are on the game bus; the server has not begun to start. */
public class FMLCommonSetupEvent extends Event {
}
