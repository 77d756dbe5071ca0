/*
 * Provides an operator-only, player-only command for NPC display entities: list the model count,
 * spawn one model on the caller, lay out every available model in a review grid, and remove that
 * grid again. setExecution maps each branch to a params tag, and execute dispatches on that tag.
 * "list" is answered first, the grid tags go to spawnReviewGrid or clearReviewGrid, and only the
 * spawn tags fall through to id, gating and texture checks. Grid NPCs carry a review marker, and
 * clearReviewGrid later finds them by that marker in every level of the server.
 */
package net.bravotec.shuruisutilities.ragnarok;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * /rgentity (alias /suentity) commands for the NPC display entities
 * (model options in {@link RgNpcModels}).
 *
 *   /suentity list
 *   /suentity spawn <id>            spawn on you (tab to browse ids)
 *   /suentity spawn <id> <texture>  spawn with a custom texture id
 *   /suentity gridall               spawn one review NPC per available model
 *   /suentity gridall <spacing>     same, with a custom block gap
 *   /suentity gridclear             remove every review NPC spawned by gridall
 */
public class CommandSuEntity extends ShuruisUtilitiesCommandBuilder {

    /** Tab-suggest the RGNPC model ids (gated ids only when KeyGate is present). */
    private static final SuggestionProvider<CommandSourceStack> ID_SUGGESTIONS = (ctx, b) ->
            SharedSuggestionProvider.m_82970_(RgNpcModels.availableIds(KeyGate.present()), b);
    /**
     * Block gap used by plain "gridall" when no spacing argument is given.
     */
    private static final int DEFAULT_GRID_SPACING = 3;
    /**
     * The integer argument in setExecution enforces this range of 1 to 16, so execute never
     * rechecks "gridall <spacing>".
     */
    private static final int MIN_GRID_SPACING = 1;
    private static final int MAX_GRID_SPACING = 16;

    /** Review grid NPCs all face the same direction. */
    private static final float REVIEW_YAW = 180.0F;
    /**
     * Added to a floored coordinate to place the grid anchor on a block centre, for example 12.7
     * becomes 12.5 and -3.2 becomes -3.5.
     */
    private static final double BLOCK_CENTRE_OFFSET = 0.5;

    public CommandSuEntity(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "rgentity";
    }

    @Override
    protected String[] getDefaultSecondaryAliases() {
        return new String[] { "suentity" };
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    @SuppressWarnings("unchecked")
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // Each executes lambda passes a fixed tag to execute. "spawn" and "spawn_tex" share the
        // "id" argument, and "spawn_tex" also has "texture".
        return baseBuilder
            .then(Commands.m_82127_("list")
                .executes(ctx -> execute(ctx, "list")))
            .then(Commands.m_82127_("spawn")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                    .suggests(ID_SUGGESTIONS)
                    .executes(ctx -> execute(ctx, "spawn"))
                    .then(Commands.m_82129_("texture", StringArgumentType.word())
                        .executes(ctx -> execute(ctx, "spawn_tex")))))
            .then(Commands.m_82127_("gridall")
                .executes(ctx -> execute(ctx, "gridall"))
                .then(Commands.m_82129_("spacing", IntegerArgumentType.integer(MIN_GRID_SPACING, MAX_GRID_SPACING))
                    .executes(ctx -> execute(ctx, "gridall_spacing"))))
            .then(Commands.m_82127_("gridclear")
                .executes(ctx -> execute(ctx, "gridclear")));
    }

    /**
     * Every path returns 1, including error paths, so failures are reported only through chat
     * messages.
     */
    @Override
    public int execute(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        // "list" needs no player or arguments, so it is answered before the player lookup.
        if ("list".equals(params)) {
            ChatOutputHandler.chatNotification(ctx.getSource(),
                "%s display entries. Use /suentity spawn <id> and tab-complete to browse them.",
                RgNpcModels.ids().size());
            return 1;
        }

        ServerPlayer player = getServerPlayer(ctx.getSource());
        if ("gridall".equals(params)) {
            return spawnReviewGrid(ctx, player, DEFAULT_GRID_SPACING);
        }
        if ("gridall_spacing".equals(params)) {
            return spawnReviewGrid(ctx, player, IntegerArgumentType.getInteger(ctx, "spacing"));
        }
        if ("gridclear".equals(params)) {
            return clearReviewGrid(ctx, player);
        }

        // Only the "spawn" and "spawn_tex" tags reach this point, and both define the "id"
        // argument.
        String id = StringArgumentType.getString(ctx, "id");
        // Unknown ids are rejected before the gating check, so a gated id is known to be valid by
        // the next step.
        if (!RgNpcModels.isValidId(id)) {
            ChatOutputHandler.chatError(ctx.getSource(),
                "Unknown model id \"%s\". Use /suentity list or tab-complete /suentity spawn.", id);
            return 1;
        }
        // Gated ids are refused unless KeyGate is present, which matches ID_SUGGESTIONS offering
        // them only in that case.
        if (RgNpcModels.isGated(id) && !KeyGate.present()) {
            ChatOutputHandler.chatError(ctx.getSource(),
                "Model \"%s\" is not available on this server.", id);
            return 1;
        }

        String texture;
        if ("spawn_tex".equals(params)) {
            String raw = StringArgumentType.getString(ctx, "texture");
            // An empty result from sanitize means nothing usable remained. The raw input, not the
            // sanitized one, is echoed back in the error.
            texture = RgNpcModels.sanitize(raw);
            if (texture.isEmpty()) {
                ChatOutputHandler.chatError(ctx.getSource(),
                    "Invalid texture \"%s\". Use letters, digits, and . _ - only.", raw);
                return 1;
            }
        } else {
            // Without a texture argument, the model's default texture is used, as the grid does.
            texture = RgNpcModels.defaultTexture(id);
        }

        ServerLevel level = player.m_284548_();
        RgNpcEntity entity = RgNpcEntities.RGNPC.get().m_20615_(level);
        // A null result from entity creation is reported, and nothing is added to the level.
        if (entity == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "Failed to create the display entity.");
            return 1;
        }
        Vec3 pos = player.m_20182_();
        // The NPC is placed at the caller's exact coordinates with a rotation read from the
        // player, unlike the grid's fixed REVIEW_YAW.
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, player.m_146908_(), 0.0F);
        entity.applyModelChoice(id);
        entity.setTextureId(texture);
        entity.setScaleValue(1.0F);
        level.m_7967_(entity);

        ChatOutputHandler.chatConfirmation(ctx.getSource(),
            "Spawned \"%s\" (texture \"%s\").", id, texture);
        return 1;
    }

    /**
     * Spawn every available model in {@link RgNpcModels} (gated ids only when
     * KeyGate is present) in a ceil-sqrt grid anchored at the caller's block.
     * Each spawn is independent: one failing id never prevents the next.
     */
    private int spawnReviewGrid(CommandContext<CommandSourceStack> ctx, ServerPlayer player, int spacing) {
        ServerLevel level = player.m_284548_();
        // The ids are copied into an ArrayList so they can be read by index in the layout loop.
        List<String> ids = new ArrayList<>(RgNpcModels.availableIds(KeyGate.present()));
        int total  = ids.size();
        // Columns are the ceiling of the square root of the id count, with a floor of 1. For 10
        // ids, sqrt is about 3.16, giving 4 columns and ceil(10/4) = 3 rows. For 0 ids, cols is 1,
        // rows is 0, the loop is skipped and "0 of 0" is reported.
        int cols   = Math.max(1, (int) Math.ceil(Math.sqrt(total)));
        int rows   = (int) Math.ceil((double) total / cols);

        Vec3 pos     = player.m_20182_();
        // Math.floor rather than a cast is used so that negative coordinates also land on the
        // block centre.
        double anchorX = Math.floor(pos.f_82479_) + BLOCK_CENTRE_OFFSET;
        double anchorZ = Math.floor(pos.f_82481_) + BLOCK_CENTRE_OFFSET;
        double y     = pos.f_82480_;

        int spawned = 0;
        int failed  = 0;
        for (int i = 0; i < total; i++) {
            String id  = ids.get(i);
            // Ids fill the grid row by row along +X, then step along +Z. With 4 columns, i = 5
            // gives col 1 and row 1, which is one spacing away on each axis from the anchor.
            int col = i % cols;
            int row = i / cols;
            double x = anchorX + col * (double) spacing;
            double z = anchorZ + row * (double) spacing;

            try {
                RgNpcEntity npc = RgNpcEntities.RGNPC.get().m_20615_(level);
                if (npc == null) {
                    failed++;
                    continue;
                }
                npc.m_7678_(x, y, z, REVIEW_YAW, 0.0F);
                npc.applyModelChoice(id);
                npc.setTextureId(RgNpcModels.defaultTexture(id));
                npc.setScaleValue(1.0F);
                // This marker is the only thing clearReviewGrid checks. An NPC spawned without it
                // is never removed by gridclear.
                npc.setGridReviewMarker(true);
                // An NPC counts as spawned only when adding it to the level returns true.
                // Otherwise it is counted as failed, so spawned + failed always equals total.
                if (level.m_7967_(npc)) {
                    spawned++;
                } else {
                    failed++;
                }
            } catch (Exception ex) {
                // A failing id is counted and skipped instead of aborting
                // the remaining models.
                failed++;
            }
        }

        ChatOutputHandler.chatConfirmation(ctx.getSource(),
            "Spawned %s of %s review NPCs in a %s by %s grid spaced %s blocks apart. Remove them with /suentity gridclear.",
            spawned, total, cols, rows, spacing);
        // The warning is sent only when at least one id was skipped.
        if (failed > 0) {
            ChatOutputHandler.chatWarning(ctx.getSource(),
                "%s model(s) could not be spawned and were skipped.", failed);
        }
        return 1;
    }

    private int clearReviewGrid(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // Without a server there are no levels to scan, so the command reports an error and stops.
        if (server == null) {
            ChatOutputHandler.chatError(ctx.getSource(), "No server context; cannot clear the review grid.");
            return 1;
        }

        int removed = 0;
        // Every level is scanned, so grid NPCs are found even if the caller has since moved to
        // another level.
        for (ServerLevel level : server.m_129785_()) {
            // Matches are collected first and removed afterwards, so the level's entity collection
            // is not changed while it is being iterated.
            List<RgNpcEntity> toRemove = new ArrayList<>();
            for (Entity e : level.m_8583_()) {
                if (e instanceof RgNpcEntity npc && npc.isGridReviewMarker()) {
                    toRemove.add(npc);
                }
            }
            for (RgNpcEntity npc : toRemove) {
                npc.m_146870_();
                removed++;
            }
        }

        // The removed count chooses between a confirmation and a plain notice that nothing was
        // found.
        if (removed > 0) {
            ChatOutputHandler.chatConfirmation(ctx.getSource(),
                "Removed %s review NPCs spawned by /suentity gridall.", removed);
        } else {
            ChatOutputHandler.chatNotification(ctx.getSource(),
                "No review NPCs from /suentity gridall were found to remove.");
        }
        return 1;
    }
}
