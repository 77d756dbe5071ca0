package net.bravotec.shuruisutilities.npcregion;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.dragonminez.common.events.DMZEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;

/**
 * A region NPC with a TP range pays that range (NpcRegionRewards) instead of DragonMineZ's own kill
 * TP: the kill gain DragonMineZ posts for it right after the death is set to zero. Runs after the
 * rewards (LOW) and before DragonMineZ's kill handler (LOWEST); a mark left unused is dropped at the
 * end of the tick.
 */
public class KillTpModifier extends ServerEventHandler {

    private final Set<UUID> pending = new HashSet<>();

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onDeath(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player killer)) return;
        CompoundTag data = event.getEntity().getPersistentData();
        if (data.m_128461_("su_npcregion").isEmpty()) return;
        if (Math.max(data.m_128451_(NpcRegionRewards.TP_MIN_TAG), data.m_128451_(NpcRegionRewards.TP_MAX_TAG)) <= 0) return;
        pending.add(killer.m_20148_());
    }

    @SubscribeEvent
    public void onTpGain(DMZEvent.TPGainEvent event) {
        if (pending.remove(event.getPlayer().m_20148_())) event.setTpGain(0);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) pending.clear();
    }
}
