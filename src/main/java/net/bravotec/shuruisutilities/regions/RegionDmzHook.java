package net.bravotec.shuruisutilities.regions;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Joins the region flags to DragonMineZ combat: a ki attack fired by a player where the {@code pvp}
 * flag denies them never enters the world, as a melee hit there is cancelled.
 */
public final class RegionDmzHook {
    private RegionDmzHook() {}

    private static boolean injected;

    /** Registers the hook once per run. */
    public static void inject() {
        if (injected) return;
        injected = true;
        MinecraftForge.EVENT_BUS.register(RegionDmzHook.class);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() || !(event.getEntity() instanceof AbstractKiProjectile ki)) return;
        if (ki.m_19749_() instanceof ServerPlayer p
                && RegionEventHandler.denied(p, event.getLevel(), ki.m_20185_(), ki.m_20186_(), ki.m_20189_(), "pvp"))
            event.setCanceled(true);
    }
}
