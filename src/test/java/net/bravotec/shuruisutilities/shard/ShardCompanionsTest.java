/*
 * Checks what ShardCompanions carries when a player leaves a server. A mini clone with a 500
 * lifetime and a sitting Saibaman pet are spawned beside Ann, and capture returns a payload while
 * leaving only the pet in the level. Then stash and a posted login event act as the arrival, which
 * must bring the clone back with most of its lifetime and an active effect.
 */
package net.bravotec.shuruisutilities.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import net.bravotec.TestServer;
import net.bravotec.shuruisutilities.clone.MiniCloneEntity;
import net.bravotec.shuruisutilities.saibaman.SaibamanPetEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** Companions on a server hop: the clone rides along with its lifetime and outline, a sitting Saibaman stays. */
class ShardCompanionsTest extends TestServer {

    /**
     * Builds the entity from extra plus an id and an Owner value taken from the player, then
     * places it at the player's position in the player's level.
     */
    static Entity spawn(ServerPlayer owner, String id, CompoundTag extra) {
        CompoundTag tag = extra.m_6426_();
        tag.m_128359_("id", id);
        tag.m_128362_("Owner", owner.m_20148_());
        Entity e = EntityType.m_20645_(tag, owner.m_284548_(), x -> x);
        e.m_6027_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        owner.m_284548_().m_7967_(e);
        return e;
    }

    /**
     * Counts every companion in the whole level, not only this owner's, so the assertions rely on
     * Ann's being the only ones there.
     */
    static List<Entity> companions(ServerPlayer p) {
        return p.m_284548_().entityList().stream()
                .filter(e -> e.m_6084_() && (e instanceof MiniCloneEntity || e instanceof SaibamanPetEntity)).toList();
    }

    @Test
    void cloneTravelsSittingPetStays() throws IOException {
        start("ShardCompanionsTest", "Ann");
        CompoundTag carried = onServer(() -> {
            ServerPlayer ann = main.server().m_6846_().m_11255_("Ann");
            CompoundTag clone = new CompoundTag();
            clone.m_128356_("Lifetime", 500L);
            spawn(ann, "dmz_ragnarok:mini_clone", clone);
            CompoundTag sitting = new CompoundTag();
            sitting.m_128379_("Sitting", true);
            spawn(ann, "dmz_ragnarok:saibaman_pet", sitting);
            // Capture runs in the same server call as the spawns, so both companions exist when it
            // looks.
            return ShardCompanions.capture(ann);
        });
        assertNotNull(carried);
        // Only the sitting pet is left behind.
        assertEquals(1, (int) onServer(() -> companions(main.server().m_6846_().m_11255_("Ann")).size()));

        // Arrival on the destination: the payload stashes the carry, then the login handlers run.
        onServer(() -> {
            ServerPlayer ann = main.server().m_6846_().m_11255_("Ann");
            // Stash comes before the login event because the login handlers restore what was
            // stashed.
            ShardCompanions.stash(ann, carried);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(ann));
            return null;
        });
        MiniCloneEntity clone = onServer(() -> (MiniCloneEntity) companions(main.server().m_6846_().m_11255_("Ann"))
                .stream().filter(e -> e instanceof MiniCloneEntity).findFirst().orElse(null));
        assertNotNull(clone);
        // Allows up to 100 ticks between capture and this check while still proving the carried
        // 500 was used: 450 or 500 passes, while 400 or 501 fails.
        assertTrue(clone.getRemainingLifetimeTicks() > 400 && clone.getRemainingLifetimeTicks() <= 500);
        assertTrue(onServer(() -> clone.m_21023_(MobEffects.f_19619_)));
    }
}
