package net.bravotec.shuruisutilities.compat.customnpcs;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Combat with CustomNPCs NPCs, which keep their own target and attitude. Without CustomNPCs loaded
 * no entity is one of its NPCs, and every answer says "not a CustomNPCs NPC".
 */
public final class CnpcCombat {
    private CnpcCombat() {}

    /** CustomNPCs' NPC classes live in its own package. */
    private static boolean isCustomNpc(LivingEntity entity) {
        return entity != null && ModList.get().isLoaded("customnpcs") && entity.getClass().getName().startsWith("noppes.npcs.");
    }

    /** Sets a CustomNPCs NPC on the player; false for any other mob, which the caller targets itself. */
    public static boolean provoke(Mob mob, Player player) {
        if (!isCustomNpc(mob)) return false;
        mob.m_6710_(player);
        return true;
    }

    /** Whether a CustomNPCs NPC fights back (one with a targeting mob body); null for any other entity. */
    public static Boolean retaliates(LivingEntity entity) {
        if (!isCustomNpc(entity)) return null;
        return entity instanceof Mob;
    }
}
