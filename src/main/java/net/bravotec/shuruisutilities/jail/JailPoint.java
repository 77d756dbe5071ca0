package net.bravotec.shuruisutilities.jail;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.selections.WarpPoint;

/** A jail: the place a jailed player is held, saved by name in the typed JSON store. */
public class JailPoint extends WarpPoint {

    /** The jail where the player stands now. */
    public JailPoint(ServerPlayer player) {
        super(player);
    }
}
