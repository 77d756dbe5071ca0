package net.bravotec.dev.shuruis_raid_bosses.command;

import net.bravotec.shuruisutilities.api.APIRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Who may run the raid half's admin commands: operators, or players granted the node. */
public final class Permissions {

    /** Managing Rifts and raids. */
    public static final String ADMIN = "dmz_ragnarok.raids.admin";

    private Permissions() {}

    public static boolean check(CommandSourceStack source, String node) {
        if (source.m_6761_(2)) return true;
        ServerPlayer player = source.m_230896_();
        return player != null && APIRegistry.perms != null && APIRegistry.perms.checkPermission(player, node);
    }
}
