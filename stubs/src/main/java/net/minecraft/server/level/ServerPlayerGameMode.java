// Stand-in for the host's per-player game mode and the player's hand in the world: breaking and using blocks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** m_9290_: getGameModeForPlayer. */
    public GameType m_9290_() {
        return gameMode;
    }

    boolean set(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }

    /**
     * m_9280_: destroyBlock. The hand hits the block (LeftClickBlock) and breaks it (BreakEvent); either event
     * can cancel. False when nothing was broken.
     */
    public boolean m_9280_(BlockPos pos) {
        Level level = player.m_9236_();
        if (level.m_8055_(pos).m_60795_() || gameMode == GameType.SPECTATOR || gameMode == GameType.ADVENTURE) return false;
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos))) return false;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, player))) return false;
        return level.m_7471_(pos, false);
    }

    /** m_6261_: useItem, the hand used in the air: posts RightClickItem (cancel fails). */
    public InteractionResult m_6261_(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand) {
        if (gameMode == GameType.SPECTATOR) return InteractionResult.PASS;
        return MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(user, hand)) ? InteractionResult.FAIL : InteractionResult.PASS;
    }

    /**
     * m_7179_: useItemOn. Using the hand on a block posts RightClickBlock (cancel fails); on a bed the player
     * lies down in it, else a held block item is placed against the face that was hit (EntityPlaceEvent,
     * cancel puts the old block back).
     */
    public InteractionResult m_7179_(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameMode == GameType.SPECTATOR) return InteractionResult.PASS;
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(user, hand, hit.m_82425_()))) return InteractionResult.FAIL;
        if (level.m_8055_(hit.m_82425_()).m_60734_() instanceof BedBlock bed) return bed.sleep(user, hit.m_82425_());
        if (!(stack.m_41720_() instanceof BlockItem item)) return InteractionResult.PASS;
        BlockPos target = level.m_8055_(hit.m_82425_()).m_60795_() ? hit.m_82425_() : hit.m_82425_().m_121945_(hit.m_82434_());
        BlockState old = level.m_8055_(target);
        // Only air or a liquid gives way to a placed block.
        if (!old.m_60795_() && old.m_60819_().m_76178_()) return InteractionResult.FAIL;
        BlockState placed = item.m_40614_().m_49966_();
        if (!level.m_7731_(target, placed, 3)) return InteractionResult.FAIL;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(user, level, target, placed))) {
            level.m_7731_(target, old, 3);
            return InteractionResult.FAIL;
        }
        if (gameMode != GameType.CREATIVE) stack.m_41774_(1);
        return InteractionResult.SUCCESS;
    }
}
