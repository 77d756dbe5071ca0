package net.bravotec.dev.sdu.buff;

import net.minecraft.server.level.ServerPlayer;

/** The player buying stats on this thread during the current tick, so the stat-cost hook can apply their discount. */
public final class TokenStatDiscount {

    /** Set by the stat purchase, cleared at the end of every server tick. */
    public static final ThreadLocal<ServerPlayer> CURRENT_BUYER = new ThreadLocal<>();

    private TokenStatDiscount() {
    }
}
