package net.bravotec.shuruisutilities.compat.dmz;

import com.dragonminez.common.init.entities.ki.KiBallEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A DragonMineZ ki ball used as a held orb: spawned still, resized, slid along and pinned on a target. */
public final class TrapOrb {

    private TrapOrb() {
    }

    /** Spawns a still ki ball of the given diameter centred on the point; null when the level refuses it. */
    public static Entity spawn(ServerPlayer owner, ServerLevel level, double x, double y, double z,
                               float diameter, int core, int middle, int rim) {
        KiBallEntity orb = KiBallEntity.TYPE.m_20615_(level);
        if (orb == null) return null;
        orb.m_5602_(owner);
        orb.setTechniqueId("su_trap_orb");
        orb.setColors(core, middle, rim);
        orb.setSize(diameter);
        orb.m_20242_(true);
        orb.m_6027_(x, y - diameter / 2.0D, z);
        return level.m_7967_(orb) ? orb : null;
    }

    public static void resize(Entity orb, float diameter) {
        if (orb instanceof KiBallEntity ball) {
            Vec3 centre = drawnCentre(ball);
            ball.setSize(diameter);
            ball.m_6027_(centre.f_82479_, centre.f_82480_ - diameter / 2.0D, centre.f_82481_);
        }
    }

    /** Moves the orb so that its centre is at the point, with the motion set for clients to ease it there. */
    public static void moveSmoothly(Entity orb, double x, double y, double z) {
        if (orb == null) return;
        Vec3 centre = drawnCentre(orb);
        orb.m_20334_(x - centre.f_82479_, y - centre.f_82480_, z - centre.f_82481_);
        double half = orb instanceof KiBallEntity ball ? ball.getSize() / 2.0D : 0.0D;
        orb.m_6027_(x, y - half, z);
    }

    /** Keeps the orb centred on the target's body; a null orb is ignored. */
    public static void follow(Entity orb, LivingEntity target) {
        if (orb == null || target == null) return;
        moveSmoothly(orb, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0D, target.m_20189_());
    }

    /** Where the orb is drawn: its position raised by half its diameter. */
    public static Vec3 drawnCentre(Entity orb) {
        double half = orb instanceof KiBallEntity ball ? ball.getSize() / 2.0D : 0.0D;
        return new Vec3(orb.m_20185_(), orb.m_20186_() + half, orb.m_20189_());
    }
}
