/*
 * Decorates each player's tab list name with this server's id when shard tags are enabled. At
 * lowest priority it decorates whatever name earlier handlers set; with none set, it starts from a
 * name built by PlayerTeam.m_83348_ from the player.
 */
package net.bravotec.shuruisutilities.shard;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardTabName {

    private ShardTabName() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTabListName(PlayerEvent.TabListNameFormat event) {
        if (!ShardTags.enabled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Component current = event.getDisplayName();
        if (current == null) current = PlayerTeam.m_83348_(player.m_5647_(), player.m_7755_());
        event.setDisplayName(ShardTags.decorate(current, ShardConfig.get().serverId));
    }
}
