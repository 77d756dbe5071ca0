/*
 * Runs an admin command that picks the living entity a player is looking at, or the nearest one
 * around them, and checks a fixed series of gates to explain whether that player's hit on it would
 * be refused. run resolves the target and passes each gate's Finding through report. report prints
 * the line and threads a single firstDeny string along, so the earliest refusal becomes the
 * verdict. A gate that throws is turned into a NOTE finding, so a gate that cannot be read never
 * decides the verdict. The command is registered only when the HitDiagnostics suite module is on
 * at registration time.
 */
package net.bravotec.shuruisutilities.diagnostics;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.dev.sdu.modules.SuiteModules;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.UserIdent;
import net.bravotec.shuruisutilities.commands.player.FreezeManager;
import net.bravotec.shuruisutilities.commons.selections.WorldPoint;
import net.bravotec.shuruisutilities.dragons.DragonMoveEffects;
import net.bravotec.shuruisutilities.guilds.GuildManager;
import net.bravotec.shuruisutilities.guilds.GuildProtectionHandler;
import net.bravotec.shuruisutilities.guilds.model.Guild;
import net.bravotec.shuruisutilities.guilds.model.GuildPermission;
import net.bravotec.shuruisutilities.jail.JailData;
import net.bravotec.shuruisutilities.jail.JailModule;
import net.bravotec.shuruisutilities.protection.MobType;
import net.bravotec.shuruisutilities.protection.ProtectionEventHandler;
import net.bravotec.shuruisutilities.regions.RegionEventHandler;

/**
 * {@code /rg hitcheck} — admin diagnostic for "my character cannot hit this NPC".
 *
 * <p>Every gate the probe can decide is evaluated here, in this order, and the first one that
 * refuses is reported as the verdict:
 * <ol>
 *   <li>the attack reach and damage attributes</li>
 *   <li>the DragonMineZ stun status</li>
 *   <li>staff freeze</li>
 *   <li>jail, and whether {@code jail.blockInteractions} is on</li>
 *   <li>{@code su.protection.damageto.<entity>} and the mob-type node</li>
 *   <li>guild claim protection (damaging a protected NPC)</li>
 *   <li>the region {@code damage-animals} flag for animal targets</li>
 *   <li>raid ally targeting protection</li>
 * </ol>
 * The shadow-dragon target immunity is NOT reported as a refusal: it voids specific ki techniques
 * while ordinary attacks still land, so such targets are shown as informational only.
 *
 * <p>The transform dodge rolls per hit and so is only confirmable in the {@code [hitdiag]} log
 * while a swing is being thrown; it is reported as a note.
 */
@Mod.EventBusSubscriber
public final class HitCheckCommand {

    /** Search radius, in blocks, for the target the player is looking at or standing near. */
    private static final double REACH = 5.0;

    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private HitCheckCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The module toggle is read once, when commands are registered, so turning the module on
        // later does not add the command until commands are registered again.
        if (!SuiteModules.on("HitDiagnostics")) {
            return;
        }
        // Builds the literal chain rg then hitcheck, so the command is typed as /rg hitcheck, and
        // attaches the source requirement and the run handler to the hitcheck node.
        event.getDispatcher().register(
                Commands.m_82127_("rg").then(
                        Commands.m_82127_("hitcheck")
                                .requires(s -> s.m_6761_(2))
                                .executes(HitCheckCommand::run)));
    }

    private static int run(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // A console or command-block source has no eye position or look vector to resolve a target
        // from, so it gets an error and a zero result.
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_(
                    "Run this as a player, looking at the NPC you cannot hit."));
            return 0;
        }
        // A null target means neither the crosshair cast nor the nearby search found a living
        // entity other than the player, and the command stops with zero before any gate is probed.
        LivingEntity target = resolveTarget(player);
        if (target == null) {
            src.m_81352_(Component.m_237113_(
                    "No living entity in your crosshair or within " + (int) REACH + " blocks. "
                            + "Look at the NPC and try again."));
            return 0;
        }

        // The header line names the attacker and gives the target's registry id and block position
        // from describe, so each report in chat says which pair it covers.
        src.m_288197_(() -> Component.m_237113_("hitcheck: " + player.m_36316_().getName()
                + " -> " + describe(target)).m_130940_(ChatFormatting.GOLD), false);

        // firstDeny stays null until some gate refuses, and report hands it back unchanged from
        // then on. If freeze and region both refuse, staff-freeze is the verdict while the region
        // line is still printed in red.
        String firstDeny = null;
        // The order of these calls is the order named in the verdict, so reordering them changes
        // which refusal is reported first.
        firstDeny = report(src, firstDeny, reachAndStats(player));
        firstDeny = report(src, firstDeny, dmzStun(player));
        firstDeny = report(src, firstDeny, freeze(player, target));
        firstDeny = report(src, firstDeny, jail(player, target));
        firstDeny = report(src, firstDeny, protection(player, target));
        firstDeny = report(src, firstDeny, guild(player, target));
        firstDeny = report(src, firstDeny, region(player, target));
        firstDeny = report(src, firstDeny, raidAlly(target));
        // shadowDragon only ever returns a note or an allow, so this assignment can print a line
        // but never sets the verdict.
        firstDeny = report(src, firstDeny, shadowDragon(target));
        // Informational, after the verdict bookkeeping: cannot refuse anything.
        report(src, firstDeny, dodgeNote(target));

        // The copy is needed because firstDeny is reassigned above and a lambda may only capture
        // an effectively final local.
        String verdict = firstDeny;
        if (verdict == null) {
            src.m_288197_(() -> Component.m_237113_("Verdict: every gate the probe can decide would "
                    + "ALLOW this hit. If it still fails, it is a stochastic gate (a dodge roll) or a "
                    + "path not instrumented; watch the [hitdiag] log while swinging.")
                    .m_130940_(ChatFormatting.GREEN), false);
        } else {
            src.m_288197_(() -> Component.m_237113_("Verdict: the first gate to refuse is " + verdict)
                    .m_130940_(ChatFormatting.RED), false);
        }
        // The command returns 1 whether the verdict is allow or deny; only a non-player source or
        // a missing target returns zero.
        return 1;
    }

    /**
     * deny marks a refusal, label is the short gate name used in the verdict, line is the full
     * text printed to chat, and colour tints that text.
     */
    private record Finding(boolean deny, String label, String line, ChatFormatting colour) {}

    /**
     * Prints one gate's finding and tracks the first refusal. The verdict is the FIRST refusing
     * gate in evaluation order.
     */
    private static String report(CommandSourceStack src, String firstDeny, Finding f) {
        // A null finding prints nothing and leaves the running verdict as it was.
        if (f == null) {
            return firstDeny;
        }
        src.m_288197_(() -> Component.m_237113_("  " + f.line()).m_130940_(f.colour()), false);
        // Only the first refusing finding sets the verdict; later denials are printed but not
        // recorded.
        return firstDeny == null && f.deny() ? f.label() : firstDeny;
    }

    private static Finding allow(String label, String detail) {
        // ALLOW, DENY and NOTE are padded to the same seven characters before the label, so the
        // gate names line up in chat. A NOTE is never a refusal, whatever its text says.
        return new Finding(false, label, "ALLOW  " + label + " :: " + detail, ChatFormatting.GREEN);
    }

    private static Finding deny(String label, String detail) {
        return new Finding(true, label, "DENY   " + label + " :: " + detail, ChatFormatting.RED);
    }

    private static Finding note(String label, String detail) {
        return new Finding(false, label, "NOTE   " + label + " :: " + detail, ChatFormatting.YELLOW);
    }

    /**
     * Reports the reach and attack damage attributes and the Strength stat. A missing, NaN or
     * non-positive entity reach, or a missing or NaN attack damage, counts as a refusal.
     */
    private static Finding reachAndStats(ServerPlayer player) {
        try {
            StringBuilder sb = new StringBuilder();
            boolean broken = false;
            // Each lookup appends its label and value to sb, so the detail string is built in call
            // order. An example is "entity_reach=3.0(eff 4.5) block_reach=4.5 attack_damage=1.0
            // str=10".
            double entityReach = attr(player, ForgeMod.ENTITY_REACH.get(), sb, "entity_reach");
            // Block reach is shown for context only; its value is never tested.
            attr(player, ForgeMod.BLOCK_REACH.get(), sb, "block_reach");
            double dmg = attr(player, Attributes.f_22281_, sb, "attack_damage");
            // Only the base value returned by attr is tested. An entity_reach of 0 or an absent
            // attribute (NaN) marks the swing as broken, while a positive base with a lowered
            // effective value still passes.
            if (Double.isNaN(entityReach) || entityReach <= 0D) {
                broken = true;
            }
            // Attack damage breaks only when the attribute is absent; a base of zero or less is
            // still reported as an allow.
            if (Double.isNaN(dmg)) {
                broken = true;
            }
            // The inner catch keeps a failing stats lookup from reaching the outer handler, which
            // would replace the whole reach finding with a note.
            try {
                StatsData data = player.getCapability(StatsCapability.INSTANCE).resolve().orElse(null);
                if (data != null) {
                    sb.append(" str=").append(data.getStats().getStrength());
                }
            } catch (Throwable ignored) {
                // Stats are extra detail, never fatal.
            }
            if (broken) {
                return deny("reach", "attack reach is unusable, so no swing can ever land ("
                        + sb.toString().trim() + "). Nothing below refuses the hit; there is no hit. "
                        + "A relog rebuilds these from saved data, which is why relogging clears it");
            }
            return allow("reach", sb.toString().trim());
        } catch (Throwable t) {
            return note("reach", "unavailable: " + t.getClass().getSimpleName());
        }
    }

    private static double attr(ServerPlayer player, Attribute attribute, StringBuilder sb, String label) {
        AttributeInstance inst = player.m_21051_(attribute);
        // An absent attribute is shown as ABSENT and returned as NaN, which the NaN checks in
        // reachAndStats treat as unusable.
        if (inst == null) {
            sb.append(' ').append(label).append("=ABSENT");
            return Double.NaN;
        }
        double base = inst.m_22115_();
        sb.append(' ').append(label).append('=').append(base);
        // The effective value is shown only where it differs from the base.
        double value = inst.m_22135_();
        if (value != base) {
            sb.append("(eff ").append(value).append(')');
        }
        // The base, not the effective value, is returned; the effective one only appears in the
        // text.
        return base;
    }

    /**
     * Reads the attacker's DragonMineZ stun status; while stunned, the melee is refused.
     */
    private static Finding dmzStun(ServerPlayer player) {
        try {
            StatsData data = player.getCapability(StatsCapability.INSTANCE).resolve().orElse(null);
            // A player without the stats capability cannot have the stun gate decided, so the
            // result is a note rather than an allow or a deny.
            if (data == null) {
                return note("dmz-stun", "no DMZ stats capability on this player; cannot read the stun gate");
            }
            Status status = data.getStatus();
            // The three flags are printed as detail in both branches, but only isStunned decides
            // between deny and allow.
            String flags = "stunEffect=" + status.isStunEffect()
                    + " knockedDown=" + status.isKnockedDown()
                    + " strikeLocked=" + status.isStrikeLocked();
            if (status.isStunned()) {
                return deny("dmz-stun", "DragonMineZ refuses the melee server-side (" + flags
                        + "); no suite gate below even runs while this is set");
            }
            return allow("dmz-stun", flags);
        } catch (Throwable t) {
            return note("dmz-stun", "unavailable: " + t.getClass().getSimpleName());
        }
    }

    private static Finding freeze(ServerPlayer player, LivingEntity target) {
        return FreezeManager.isFrozen(player)
                ? deny("staff-freeze", "attacker is frozen (/freeze)")
                : allow("staff-freeze", "attacker is not frozen");
    }

    private static Finding jail(ServerPlayer player, LivingEntity target) {
        if (!JailData.isJailed(player)) {
            return allow("jail", "attacker is not jailed");
        }
        // Being jailed refuses the hit only while the module's interaction blocking is on;
        // otherwise the line is a yellow note and the verdict moves on.
        boolean gagged = JailModule.blocksInteractions();
        return gagged
                ? deny("jail", "attacker is jailed and jail.blockInteractions is on")
                : note("jail", "attacker is jailed but jail.blockInteractions is off, so the hit is allowed");
    }

    private static Finding protection(ServerPlayer player, LivingEntity target) {
        try {
            UserIdent ident = UserIdent.get(player);
            WorldPoint point = new WorldPoint(target);
            // The permission node is the prefix plus the protection handler's name for this
            // entity, checked at the target's position rather than the attacker's.
            String node = "su.protection.damageto." + ProtectionEventHandler.getEntityName(target);
            boolean entityNode = APIRegistry.perms.checkUserPermission(ident, point, node);
            // The entity node is checked first, and when it fails the mob-type node is never
            // evaluated, so only one failing node is reported.
            if (!entityNode) {
                return deny("protection-perm", "node=" + node + " resolved=false");
            }
            MobType type = MobType.getMobType(target);
            // A target whose mob type is UNKNOWN has no type node, so passing the entity node is
            // enough to allow.
            if (type != MobType.UNKNOWN) {
                String typeNode = type.getDamageToPermission();
                boolean typeOk = APIRegistry.perms.checkUserPermission(ident, point, typeNode);
                if (!typeOk) {
                    return deny("protection-perm", "node=" + typeNode + " resolved=false (mob-type " + type + ")");
                }
                return allow("protection-perm", node + " and " + typeNode + " both resolved true");
            }
            return allow("protection-perm", node + " resolved true (mob type unknown, no type node)");
        } catch (Throwable t) {
            return note("protection-perm", "unavailable: " + t.getClass().getSimpleName());
        }
    }

    private static Finding guild(ServerPlayer player, LivingEntity target) {
        try {
            // With claim protection off, the result is a note rather than an allow, and none of
            // the later claim checks run.
            if (!GuildProtectionHandler.protecting()) {
                return note("guild-claim", "guild claim protection is off, so it refuses nothing");
            }
            if (!GuildProtectionHandler.isProtectedNpc(target)) {
                return allow("guild-claim", "target is not a guild-protected NPC (hostile, a player, or not an NPC)");
            }
            // The claim owner is looked up at the target's position, so an NPC standing on
            // unclaimed land is allowed even if it belongs to a guild elsewhere.
            Guild owner = GuildManager.claimOwner(target.m_9236_(), target.m_20183_());
            if (owner == null) {
                return allow("guild-claim", "target is on unclaimed land, so it is fair game");
            }
            if (GuildProtectionHandler.canAffect(player, owner, GuildPermission.DAMAGE_NPC)) {
                Guild attackerGuild = GuildManager.guildOf(player.m_20148_());
                // Guild ids are compared, not names. A permitted attacker who is not in the owning
                // guild is labelled bypass, and a member gets their rank shown.
                boolean member = attackerGuild != null && attackerGuild.id.equals(owner.id);
                return allow("guild-claim", "claim=" + owner.name + " attacker may damage its NPCs"
                        + (member ? " (member rank=" + owner.roleOf(player.m_20148_()) + ")" : " (bypass)"));
            }
            Guild attackerGuild = GuildManager.guildOf(player.m_20148_());
            // A refusal is split into two cases: an attacker with no guild or a different guild is
            // an outsider, and a member of the owning guild lacks DAMAGE_NPC for their rank.
            if (attackerGuild == null || !attackerGuild.id.equals(owner.id)) {
                return deny("guild-claim", "claim=" + owner.name + " attacker is an outsider (guild="
                        + (attackerGuild == null ? "none" : attackerGuild.name) + "), refused outright");
            }
            return deny("guild-claim", "claim=" + owner.name + " attacker is a member (rank="
                    + owner.roleOf(player.m_20148_()) + ") without DAMAGE_NPC for that rank");
        } catch (Throwable t) {
            return note("guild-claim", "unavailable: " + t.getClass().getSimpleName());
        }
    }

    private static Finding region(ServerPlayer player, LivingEntity target) {
        try {
            // The region flag is consulted only for Animal targets; every other living entity
            // passes this gate without any region lookup.
            if (!(target instanceof Animal)) {
                return allow("region-flag", "target is not an animal, so no animal-damage region flag applies");
            }
            String dim = RegionEventHandler.dimOf(target);
            // The region check runs for the attacker at the target's dimension and coordinates
            // against the damage-animals flag, so the target's location decides the result, not
            // the attacker's.
            boolean ok = RegionEventHandler.canBuild(player, dim,
                    target.m_20185_(), target.m_20186_(), target.m_20189_(), "damage-animals");
            return ok
                    ? allow("region-flag", "damage-animals allows this at the target")
                    : deny("region-flag", "damage-animals forbids damaging animals here");
        } catch (Throwable t) {
            return note("region-flag", "unavailable: " + t.getClass().getSimpleName());
        }
    }

    private static Finding raidAlly(LivingEntity target) {
        // Raid allies are recognised only by the srb_raid_ally boolean in the target's persistent
        // data; no other state is consulted.
        return target.getPersistentData().m_128471_("srb_raid_ally")
                ? deny("raid-ally", "target is a raid ally NPC (tag srb_raid_ally), so friendly fire is off")
                : allow("raid-ally", "target is not a raid ally");
    }

    private static Finding shadowDragon(LivingEntity target) {
        try {
            // Immunity is reported as a note because it voids only certain ki techniques, so it
            // cannot become the verdict.
            return DragonMoveEffects.isImmuneShadowDragon(target)
                    ? note("shadow-dragon-immune", "target is immune to shadow dragon techniques; "
                    + "those specific ki moves are voided on it, ordinary attacks are not")
                    : allow("shadow-dragon-immune", "target is not shadow-dragon immune");
        } catch (Throwable t) {
            return note("shadow-dragon-immune", "unavailable: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Informational only. Form and transform dodges roll per hit, so this can never produce a
     * DENY; it only says whether the target has an active transform.
     */
    private static Finding dodgeNote(LivingEntity target) {
        // The presence check on sdu_tf_active only chooses between two note texts; both branches
        // return a note, so this gate never refuses.
        boolean transformActive = target.getPersistentData().m_128441_("sdu_tf_active");
        return note("dodge (stochastic)", transformActive
                ? "target has an active transform, which rolls a per-hit dodge; a missed hit here MAY be a "
                + "dodge. Only the [hitdiag] log, at the roll that succeeded, can confirm it"
                : "form and transform dodges roll per hit and cannot be predicted; if hits miss "
                + "intermittently, watch the [hitdiag] log for a transform-dodge line");
    }

    /**
     * Casts along the look vector and takes the living entity hit; falls back to the nearest
     * living entity in the reach box.
     */
    private static LivingEntity resolveTarget(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        // end is REACH blocks along the look vector from the eye. Looking straight along +x from
        // an eye at (0, 64, 0) gives an end of (5, 64, 0).
        Vec3 end = eye.m_82520_(look.f_82479_ * REACH, look.f_82480_ * REACH, look.f_82481_ * REACH);
        // The search box is the player's box stretched by the look vector times REACH and grown by
        // 1 on every side, so entities whose hitbox only touches the ray are still candidates.
        AABB box = player.m_20191_().m_82369_(look.m_82490_(REACH)).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil
                .m_37287_(player, eye, end, box,
                        e -> e instanceof LivingEntity && e != player, REACH * REACH);
        if (hit != null && hit.m_82443_() instanceof LivingEntity looked) {
            return looked;
        }
        // The fallback starts from REACH squared (25) and keeps a candidate only when its value
        // from m_20280_ is strictly lower. Among the entities found in the box, the one with the
        // lowest value wins, and one that reaches 25 is never chosen.
        LivingEntity nearest = null;
        double best = REACH * REACH;
        for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(REACH), e -> e != player)) {
            double d = e.m_20280_(player);
            if (d < best) {
                best = d;
                nearest = e;
            }
        }
        return nearest;
    }

    private static String describe(LivingEntity target) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        // The registry key is preferred, and when the type has no key the type's own name is used
        // so the header still identifies the target.
        return (id != null ? id.toString() : target.m_6095_().m_20675_())
                + " at " + target.m_20183_().m_123344_();
    }
}
