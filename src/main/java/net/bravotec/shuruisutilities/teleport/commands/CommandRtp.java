/*
 * Random teleport command: /rtp moves the caller, and /rtp <player> moves another player for those
 * holding the extra permission, to a random column within RADIUS blocks of the level's spawn.
 * processCommandPlayer checks the request. startRtp then marks the player in the shared searching
 * set, and tryNext makes one attempt. Each attempt loads the chosen chunk asynchronously and
 * continues on the server thread through server.execute, where it either teleports or starts the
 * next attempt. Heights come from findSurface or, in the nether, findNetherAirPocket, both judged
 * by isSafeStanding and isClearSpace. The static lastUse and searching collections are shared by
 * every instance.
 */
package net.bravotec.shuruisutilities.teleport.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Either;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

public class CommandRtp extends ShuruisUtilitiesCommandBuilder {

  /**
   * Each axis draws from 2 * RADIUS + 1 values and subtracts RADIUS, so a draw in 0..10000 gives
   * an offset from -5000 to 5000 around spawn.
   */
  public static final int RADIUS = 5000;
  /**
   * Attempts are numbered from 0, so a search makes at most 16 chunk loads before giving up.
   */
  public static final int MAX_TRIES = 16;
  public static final int COOLDOWN_SECONDS = 30;

  public static final String PERM_OTHERS = "su.teleport.rtp.others";

  /**
   * Time in milliseconds of each player's last successful self-teleport; it is written only by the
   * onSuccess callback of the me branch, so failed or aborted searches start no cooldown.
   */
  private static final Map<UUID, Long> lastUse = new HashMap<>();
  /**
   * Players with a search in progress; added in startRtp and removed on every path that ends a
   * search in tryNext, which rejects a second concurrent search for the same player.
   */
  private static final Set<UUID> searching = new HashSet<>();

  /**
   * Holds each candidate chunk while it loads; the ticket is added and removed with the same
   * position and level 1 so the two calls pair up.
   */
  private static final TicketType<ChunkPos> RTP_TICKET =
      TicketType.m_9462_("su_rtp", Comparator.comparingLong(ChunkPos::m_45588_));

  public CommandRtp(boolean enabled) {
    super(enabled);
  }

  @Override
  @NotNull
  public String getPrimaryAlias() {
    return "rtp";
  }

  @Override
  public boolean canConsoleUseCommand() {
    return false;
  }

  @Override
  public DefaultPermissionLevel getPermissionLevel() {
    return DefaultPermissionLevel.ALL;
  }

  @Override
  public void registerExtraPermissions() {
    APIRegistry.perms.registerPermission(
        PERM_OTHERS, DefaultPermissionLevel.OP, "Allow random-teleporting other players with /rtp <player>");
  }

  @Override
  public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
    // The bare command passes me and the argument form passes player; these strings pick the
    // branch in processCommandPlayer.
    return baseBuilder
        .then(
            Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(c -> execute(c, "player")))
        .executes(c -> execute(c, "me"));
  }

  @Override
  public int processCommandPlayer(CommandContext<CommandSourceStack> commandContext, String s)
      throws CommandSyntaxException {

    // Every branch returns 1, error cases included, which report through chat instead of a failure
    // code.
    if (s.equals("me")) {
      ServerPlayer sender = getServerPlayer(commandContext.getSource());

      if (isOnCooldown(sender, commandContext.getSource())) {
        return 1;
      }
      if (searching.contains(sender.m_20148_())) {
        ChatOutputHandler.chatError(commandContext.getSource(), "You are already looking for a spot to teleport to.");
        return 1;
      }

      UUID id = sender.m_20148_();
      // The cooldown is stamped at the moment of success rather than when the command was typed.
      startRtp(sender, () -> lastUse.put(id, System.currentTimeMillis()));
    } else if (s.equals("player")) {

      // Targeting another player neither checks nor sets a cooldown; only this permission and the
      // searching set gate it.
      if (!hasPermission(commandContext.getSource(), PERM_OTHERS)) {
        ChatOutputHandler.chatError(commandContext.getSource(), "You do not have permission to RTP other players.");
        return 1;
      }

      ServerPlayer target = EntityArgument.m_91474_(commandContext, "player");
      if (target.m_9232_()) {
        ChatOutputHandler.chatError(
            commandContext.getSource(),
            "Player %s does not exist, or is not online.",
            target.m_5446_().getString());
        return 1;
      }
      if (searching.contains(target.m_20148_())) {
        ChatOutputHandler.chatError(
            commandContext.getSource(),
            "%s is already being teleported.",
            target.m_5446_().getString());
        return 1;
      }

      CommandSourceStack source = commandContext.getSource();
      // Here the success callback reports back to the command source instead of recording a
      // cooldown.
      startRtp(
          target,
          () ->
              ChatOutputHandler.chatConfirmation(
                  source, "Random-teleported %s.", target.m_5446_().getString()));
    }

    return 1;
  }

  /**
   * Sends the remaining wait to the source and returns true while under cooldown; a player with no
   * recorded use is never on cooldown.
   */
  private boolean isOnCooldown(ServerPlayer player, CommandSourceStack source) {
    Long last = lastUse.get(player.m_20148_());
    if (last == null) return false;

    long elapsed = System.currentTimeMillis() - last;
    long remainingMs = COOLDOWN_SECONDS * 1000L - elapsed;

    if (remainingMs > 0L) {
      // Rounds up to whole seconds: with 28,500 ms elapsed, 1,500 ms remain and (1500 + 999) /
      // 1000 = 2 seconds is shown.
      long remainingSec = (remainingMs + 999L) / 1000L;
      ChatOutputHandler.chatError(source, "You must wait %s more seconds before using /rtp again.", remainingSec);
      return true;
    }
    return false;
  }

  /**
   * Main entrance point. Starts the random safe-location-finding process.
   *
   * @param player The player to be random-teleported.
   * @param onSuccess A runnable to be executed when teleportation is successful, can be null.
   */
  private void startRtp(ServerPlayer player, Runnable onSuccess) {
    // Marked before the first attempt so a repeated command during the asynchronous load is
    // rejected.
    searching.add(player.m_20148_());
    ChatOutputHandler.chatNotification(player, "Looking for a safe spot to teleport to...");
    ServerLevel level = player.m_284548_();
    BlockPos spawn = level.m_220360_();
    boolean nether = level.m_46472_() == Level.f_46429_;

    // Spawn and the nether flag are computed once and passed through every retry, so all attempts
    // centre on the same point.
    tryNext(player, level, spawn, nether, 0, onSuccess);
  }

  /**
   * Runs one attempt of the search loop.
   *
   * @param player The player doing RTP
   * @param level The player's level
   * @param spawn The level's spawn point
   * @param nether (True if the level is the nether)
   * @param attempt Attempt no.
   * @param onSuccess Callback method
   */
  private void tryNext(
      ServerPlayer player,
      ServerLevel level,
      BlockPos spawn,
      boolean nether,
      int attempt,
      Runnable onSuccess) {

    UUID id = player.m_20148_();

    // If player disconnects, or is no longer in level, abort task.
    if (player.m_9232_() || player.m_284548_() != level) {
      searching.remove(id);
      return;
    }

    // If no more tries, exit task.
    if (attempt >= MAX_TRIES) {
      searching.remove(id);
      ChatOutputHandler.chatError(player, "Could not find a safe location to teleport to. Please try again.");
      return;
    }

    int x = spawn.m_123341_() + level.f_46441_.m_188503_(RADIUS * 2 + 1) - RADIUS;
    int z = spawn.m_123343_() + level.f_46441_.m_188503_(RADIUS * 2 + 1) - RADIUS;
    // Shifting right by 4 is a floor division by 16, so negative coordinates land in the right
    // chunk: x = -1 gives -1 and x = 31 gives 1.
    int cx = x >> 4;
    int cz = z >> 4;
    ChunkPos ticketPos = new ChunkPos(cx, cz);

    MinecraftServer server = level.m_7654_();

    // Add temporary chunk ticket.
    level.m_7726_().m_8387_(RTP_TICKET, ticketPos, 1, ticketPos);
    // Completion may happen off the server thread, so all level access below is deferred through
    // server.execute.
    CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> future =
        level.m_7726_().m_8431_(cx, cz, ChunkStatus.f_62326_, true);

    future.whenComplete(
        (either, err) -> {
          // Callback to server thread, remove chunk ticket
          server.execute(
              () -> {
                // Released first so the ticket is freed on every outcome, aborts and retries
                // included.
                level.m_7726_().m_8438_(RTP_TICKET, ticketPos, 1, ticketPos);

                // Rechecked because the player may have left or changed level while the chunk was
                // loading.
                if (player.m_9232_() || player.m_284548_() != level) {
                  searching.remove(id);
                  return;
                }

                // A failed load or an absent chunk uses up an attempt and moves on to a new random
                // column.
                LevelChunk chunk = (err == null && either != null) ? level.m_7726_().m_7131_(cx, cz) : null;
                if (chunk == null) {
                  // Each retry starts from inside this server-thread task, so attempts run one
                  // after another, and attempt grows by one until MAX_TRIES ends the search.
                  tryNext(player, level, spawn, nether, attempt + 1, onSuccess);
                  return;
                }

                Integer y = nether ? findNetherAirPocket(level, x, z) : findSurface(level, chunk, x, z);
                if (y == null) {
                  tryNext(player, level, spawn, nether, attempt + 1, onSuccess);
                  return;
                }

                // Cleared before teleporting so the player may start a new search once this one is
                // done.
                searching.remove(id);
                // Adding 0.5 centres the player on the chosen block column.
                player.m_8999_(level, x + 0.5, y, z + 0.5, player.m_146908_(), player.m_146909_());
                ChatOutputHandler.chatConfirmation(player, "Teleported to %s, %s.", x, z);
                if (onSuccess != null) onSuccess.run();
              });
        });
  }

  private Integer findSurface(ServerLevel level, LevelChunk chunk, int x, int z) {
    // x & 15 is the column inside the chunk, also correct for negatives: x = -1 gives 15 and x =
    // 33 gives 1; one is added so the feet sit above the height read from the chunk.
    int surface =
        chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
    // Only this single level is tested; a failure makes tryNext pick a fresh column.
    return isSafeStanding(level, x, surface, z) ? surface : null;
  }

  private Integer findNetherAirPocket(ServerLevel level, int x, int z) {
    // Scans downward so the highest passing level from 122 to 5 wins; 118 levels are checked per
    // column before null is returned.
    for (int y = 122; y >= 5; y--) {
      if (isSafeStanding(level, x, y, z)) return y;
    }
    return null;
  }

  private boolean isSafeStanding(ServerLevel level, int x, int y, int z) {
    BlockPos feet = new BlockPos(x, y, z);
    BlockPos head = feet.m_7494_();
    BlockPos ground = feet.m_7495_();
    BlockState groundState = level.m_8055_(ground);
    FluidState groundFluid = groundState.m_60819_();

    // Checks on the block below the feet run first and return as soon as one fails; feet and head
    // are then tested by isClearSpace.
    if (groundState.m_60795_()) return false;
    if (!groundFluid.m_76178_()) return false;
    // These two ground blocks are refused even if they pass the other tests.
    if (groundState.m_60713_(Blocks.f_50083_) || groundState.m_60713_(Blocks.f_50450_))
      return false;
    if (!groundState.m_60783_(level, ground, Direction.UP)) return false;

    return isClearSpace(level, feet) && isClearSpace(level, head);
  }

  private boolean isClearSpace(ServerLevel level, BlockPos pos) {
    BlockState state = level.m_8055_(pos);
    if (!state.m_60819_().m_76178_()) return false;
    // The block excluded from the ground is also refused at feet and head level.
    if (state.m_60713_(Blocks.f_50083_)) return false;
    // For any other block without fluid, this shape test decides the result.
    return state.m_60812_(level, pos).m_83281_();
  }
}
