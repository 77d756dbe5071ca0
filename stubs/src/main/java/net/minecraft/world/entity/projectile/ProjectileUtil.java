// Stand-in for the host's ray tests against entities.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.Optional;
import java.util.function.Predicate;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** m_37304_: getEntityHitResult, the nearest entity in the area whose box the segment crosses. */
    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        return nearest(level, shooter, from, to, area, filter, Double.MAX_VALUE);
    }

    /** m_37287_: getEntityHitResult within a squared distance. */
    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistanceSqr) {
        return nearest(shooter.m_9236_(), shooter, from, to, area, filter, maxDistanceSqr);
    }

    @Nullable
    private static EntityHitResult nearest(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxSqr) {
        EntityHitResult best = null;
        double bestSqr = maxSqr;
        for (Entity e : level.m_6249_(shooter, area, filter)) {
            // The host's entity-taking form inflates by each entity's pick radius, not a fixed
            // 0.3.
            AABB box = e.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = box.m_82390_(from) ? Optional.of(from) : box.m_82371_(from, to);
            if (hit.isEmpty()) continue;
            double d = from.m_82557_(hit.get());
            if (d < bestSqr) {
                bestSqr = d;
                // The host's level-taking form reports the entity's position as the location, not
                // this crossing point.
                best = new EntityHitResult(e, hit.get());
            }
        }
        return best;
    }
}
