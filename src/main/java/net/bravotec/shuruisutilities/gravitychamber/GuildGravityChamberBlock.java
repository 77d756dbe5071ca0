package net.bravotec.shuruisutilities.gravitychamber;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.hub.PacketEditorData;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

/** The gravity chamber block, {@code dmz_ragnarok:guild_gravity_chamber}, with its item. */
public class GuildGravityChamberBlock extends Block implements EntityBlock {

    private static GuildGravityChamberBlock block;
    private static BlockEntityType<GuildGravityChamberBlockEntity> type;

    public GuildGravityChamberBlock(Properties properties) {
        super(properties);
    }

    /**
     * The block, registered with its item and its block entity's type the first time it is asked for: the mod
     * asks as it is built.
     */
    public static synchronized GuildGravityChamberBlock block() {
        if (block == null) {
            ResourceLocation id = new ResourceLocation("dmz_ragnarok", "guild_gravity_chamber");
            block = Registry.m_122965_(BuiltInRegistries.f_256975_, id, new GuildGravityChamberBlock(Properties.m_284310_()));
            Registry.m_122965_(BuiltInRegistries.f_257033_, id, new BlockItem(block, new Item.Properties()));
            type = Registry.m_122965_(BuiltInRegistries.f_257049_, id,
                    BlockEntityType.Builder.m_155273_(GuildGravityChamberBlockEntity::new, block).m_58966_(null));
        }
        return block;
    }

    /** The chamber's block entity type, registered with the block. */
    static BlockEntityType<GuildGravityChamberBlockEntity> type() {
        block();
        return type;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GuildGravityChamberBlockEntity(pos, state);
    }

    /**
     * Sends the chamber's screen: meta = x, y, z, owner guild name, gravity, TP multiplier and
     * whether the spar button is offered. A chamber of another guild is refused.
     */
    public static void open(ServerPlayer player, Level level, BlockPos pos, boolean spar) {
        if (!(level.m_7702_(pos) instanceof GuildGravityChamberBlockEntity chamber)) return;
        if (!GuildGravityChamber.canUse(player, chamber)) {
            ChatOutputHandler.chatError(player, "This gravity chamber belongs to another guild.");
            return;
        }
        Guild owner = GuildManager.byId(chamber.getOwnerGuildId());
        List<String> meta = List.of(Integer.toString(pos.m_123341_()), Integer.toString(pos.m_123342_()),
                Integer.toString(pos.m_123343_()), owner == null ? "" : owner.name,
                Integer.toString(chamber.getGravity()), String.format("%.1f", GuildGravityChamber.tpMultiplier(chamber)),
                Boolean.toString(spar));
        NetworkUtils.sendTo(new PacketEditorData(GuildGravityChamber.EDITOR, meta, List.of()), player);
    }
}
