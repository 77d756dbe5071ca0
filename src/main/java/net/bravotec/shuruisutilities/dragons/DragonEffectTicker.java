package net.bravotec.shuruisutilities.dragons;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import java.util.ArrayList;
import java.util.List;

/** Runs the timed effects of dragon and god techniques: each is ticked once a server tick until it says it is done. */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class DragonEffectTicker {

    /** One running effect. {@link #tick} returns false once the effect is over; {@link #cancel} ends it early. */
    public interface ActiveEffect {
        boolean tick();

        void cancel();
    }

    private static final List<ActiveEffect> ACTIVE = new ArrayList<>();

    private DragonEffectTicker() {
    }

    public static void add(ActiveEffect effect) {
        if (effect != null) ACTIVE.add(effect);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        // A copy, so an effect may start another one while it ticks.
        for (ActiveEffect effect : List.copyOf(ACTIVE)) {
            if (!effect.tick()) ACTIVE.remove(effect);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        List<ActiveEffect> running = List.copyOf(ACTIVE);
        ACTIVE.clear();
        running.forEach(ActiveEffect::cancel);
    }
}
