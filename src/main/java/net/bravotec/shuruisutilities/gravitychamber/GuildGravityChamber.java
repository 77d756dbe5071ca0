package net.bravotec.shuruisutilities.gravitychamber;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.hub.PacketEditorAction;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/**
 * The rules of a guild's gravity chamber: who may use it, what its gravity is worth in TP, who
 * owns it once placed, and the buttons of its screen ("gravitychamber": gravity, spar, start).
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class GuildGravityChamber {
    public static final String EDITOR = "gravitychamber";
    /** TP gained in a chamber grows by this much per gravity step above 1. */
    private static final double TP_PER_GRAVITY = 0.1;

    private GuildGravityChamber() {}

    /** An unowned chamber is open to all; an owned one to its guild's members. */
    public static boolean canUse(ServerPlayer player, GuildGravityChamberBlockEntity chamber) {
        String owner = chamber.getOwnerGuildId();
        if (owner == null || owner.isEmpty()) return true;
        Guild guild = GuildManager.byId(owner);
        return guild != null && guild.members.containsKey(player.m_20148_().toString());
    }

    public static double tpMultiplier(GuildGravityChamberBlockEntity chamber) {
        return 1.0 + (chamber.getGravity() - 1) * TP_PER_GRAVITY;
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        PacketEditorAction.register(EDITOR, GuildGravityChamber::handle);
    }

    /** A chamber belongs to the guild of the player who placed it. */
    @SubscribeEvent
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel().m_7702_(event.getPos()) instanceof GuildGravityChamberBlockEntity chamber)) return;
        Guild guild = GuildManager.guildOf(player.m_20148_());
        chamber.setOwnerGuildId(guild == null ? "" : guild.id);
    }

    /** args: x, y, z of the chamber, then for "gravity" the level and for "start" the member's id. */
    static void handle(ServerPlayer player, String action, List<String> args) {
        BlockPos pos;
        try {
            pos = new BlockPos(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)), Integer.parseInt(args.get(2)));
        } catch (RuntimeException e) {
            return;
        }
        if (!(player.m_9236_().m_7702_(pos) instanceof GuildGravityChamberBlockEntity chamber)) return;
        switch (action) {
            case "spar" -> ChamberSparManager.openSparMenu(player, pos, chamber);
            case "start" -> {
                try {
                    ChamberSparManager.start(player, pos, UUID.fromString(args.get(3)));
                } catch (RuntimeException e) {
                    ChatOutputHandler.chatError(player, "Pick a member to spar with.");
                }
            }
            case "gravity" -> {
                if (!canUse(player, chamber)) return;
                try {
                    chamber.setGravity(Integer.parseInt(args.get(3)));
                } catch (RuntimeException e) {
                    return;
                }
                GuildGravityChamberBlock.open(player, player.m_9236_(), pos, true);
            }
            default -> {}
        }
    }
}
