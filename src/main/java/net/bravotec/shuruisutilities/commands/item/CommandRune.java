/*
 * Registers and runs an operator-only /rune command that edits the item in the player's main hand.
 * setExecution builds a Brigadier tree by looping over the RuneTier, RuneStat and RuneGrade
 * constants, and each leaf calls execute with a dotted key that records the path taken, such as
 * "armor.socket.<stat>.<tier>". execute splits that key and sends it to armor or item by its first
 * part. Those methods parse enum names back out of the key and read numeric arguments from the
 * context by name. Armor edits change the stack's stored rune state through ArmorRunes, while item
 * stat and grade edits put a new registry stack into the main hand.
 */
package net.bravotec.shuruisutilities.commands.item;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.runes.ArmorRunes;
import net.bravotec.shuruisutilities.runes.RuneGrade;
import net.bravotec.shuruisutilities.runes.RuneItem;
import net.bravotec.shuruisutilities.runes.RuneItems;
import net.bravotec.shuruisutilities.runes.RuneStat;
import net.bravotec.shuruisutilities.runes.RuneTier;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /rune ...} — the operator command for the rune system.
 *
 * <p>Every subcommand acts on the <b>held item</b>; there are no coordinates and no entity
 * arguments. The command splits into two branches:
 * <ul>
 *   <li>{@code armor} — only a <i>held armour piece</i>; edits its stored state in place.</li>
 *   <li>{@code item}  — only a <i>held rune or rune base</i>; {@code stat} and {@code grade}
 *       replace the held stack with the matching registry item, preserving the count and tag.</li>
 * </ul>
 */
public class CommandRune extends ShuruisUtilitiesCommandBuilder {

    /**
     * One generator shared by every invocation, passed to each rolling call (ensureRolled, socket,
     * rollTier).
     */
    private static final Random RNG = new Random();

    public CommandRune(boolean enabled) {
        super(enabled);
    }

    @Override
    public @NotNull String getPrimaryAlias() {
        return "rune";
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false; // acts on the player's held item
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.OP;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        LiteralArgumentBuilder<CommandSourceStack> armor = Commands.m_82127_("armor");

        LiteralArgumentBuilder<CommandSourceStack> armorTier = Commands.m_82127_("tier");
        for (RuneTier t : RuneTier.values()) {
            // Each literal is the constant's exact name, so the key's third part can be turned
            // back into the constant with RuneTier.valueOf in armor. For a constant named X the
            // key is "armor.tier.X".
            armorTier.then(Commands.m_82127_(t.name()).executes(c -> execute(c, "armor.tier." + t.name())));
        }
        armor.then(armorTier);

        LiteralArgumentBuilder<CommandSourceStack> armorStat = Commands.m_82127_("stat");
        for (RuneStat s : RuneStat.values()) {
            // Brigadier rejects arrow counts outside -5..5 before execute runs, and armor reads
            // the value back under the same "arrows" name, so the two strings must match.
            armorStat.then(Commands.m_82127_(s.name())
                    .then(Commands.m_82129_("arrows", IntegerArgumentType.integer(-5, 5)).executes(c -> execute(c, "armor.stat." + s.name()))));
        }
        armor.then(armorStat);

        LiteralArgumentBuilder<CommandSourceStack> armorSocket = Commands.m_82127_("socket");
        for (RuneStat s : RuneStat.values()) {
            LiteralArgumentBuilder<CommandSourceStack> byStat = Commands.m_82127_(s.name());
            for (RuneTier t : RuneTier.values()) {
                // Socket keys have four parts: the stat name is parts[2] and the tier name is
                // parts[3].
                byStat.then(Commands.m_82127_(t.name()).executes(c -> execute(c, "armor.socket." + s.name() + "." + t.name())));
            }
            armorSocket.then(byStat);
        }
        armor.then(armorSocket);

        // The parser only accepts slot 0 or 1. An empty slot is reported by unsocket returning
        // null, not by the parser.
        armor.then(Commands.m_82127_("unsocket")
                .then(Commands.m_82129_("slot", IntegerArgumentType.integer(0, 1)).executes(c -> execute(c, "armor.unsocket"))));

        armor.then(Commands.m_82127_("reroll").executes(c -> execute(c, "armor.reroll")));
        armor.then(Commands.m_82127_("info").executes(c -> execute(c, "armor.info")));

        LiteralArgumentBuilder<CommandSourceStack> item = Commands.m_82127_("item");

        LiteralArgumentBuilder<CommandSourceStack> itemStat = Commands.m_82127_("stat");
        for (RuneStat s : RuneStat.values()) {
            itemStat.then(Commands.m_82127_(s.name()).executes(c -> execute(c, "item.stat." + s.name())));
        }
        item.then(itemStat);

        LiteralArgumentBuilder<CommandSourceStack> itemGrade = Commands.m_82127_("grade");
        for (RuneGrade g : RuneGrade.values()) {
            itemGrade.then(Commands.m_82127_(g.name()).executes(c -> execute(c, "item.grade." + g.name())));
        }
        item.then(itemGrade);

        LiteralArgumentBuilder<CommandSourceStack> itemTier = Commands.m_82127_("tier");
        for (RuneTier t : RuneTier.values()) {
            itemTier.then(Commands.m_82127_(t.name()).executes(c -> execute(c, "item.tier." + t.name())));
        }
        item.then(itemTier);

        item.then(Commands.m_82127_("reroll").executes(c -> execute(c, "item.reroll")));
        item.then(Commands.m_82127_("info").executes(c -> execute(c, "item.info")));

        // Both branches hang off baseBuilder, the root node that the superclass provides.
        return baseBuilder.then(armor).then(item);
    }

    @Override
    public int execute(CommandContext<CommandSourceStack> ctx, String params) throws CommandSyntaxException {
        // The console is refused by canConsoleUseCommand, so the source here is expected to be a
        // player.
        ServerPlayer player = getServerPlayer(ctx.getSource());
        ItemStack stack = player.m_21205_();
        // The dot is escaped because split takes a regex and a bare "." matches any character.
        // Enum names contain no dots, so the parts line up: "item.grade.G" gives ["item", "grade",
        // "G"]. Any key whose first part is not "armor" goes to item.
        String[] parts = params.split("\\.");
        return parts[0].equals("armor") ? armor(ctx, player, stack, parts) : item(ctx, player, stack, parts);
    }

    // --- armor: edit the held armour piece -------------------------------------------------

    private int armor(CommandContext<CommandSourceStack> ctx, ServerPlayer player, ItemStack stack, String[] parts) {
        // An empty stack or a non-armour item stops here with an error. The method still returns
        // 1, as every path in this command does.
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof ArmorItem)) {
            ChatOutputHandler.chatError(ctx.getSource(), "You are not holding an armour piece.");
            return 1;
        }
        switch (parts[1]) {
            case "tier" -> {
                RuneTier tier = RuneTier.valueOf(parts[2]);
                // The rest of the state is filled in before the tier is overwritten, so a piece
                // that was never rolled ends up with a complete set.
                ArmorRunes.ensureRolled(stack, RNG); // roll the piece first if it has no state yet
                ArmorRunes.setTier(stack, tier);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set tier. " + describeArmor(stack));
            }
            case "stat" -> {
                RuneStat stat = RuneStat.valueOf(parts[2]);
                int arrows = IntegerArgumentType.getInteger(ctx, "arrows");
                ArmorRunes.ensureRolled(stack, RNG);
                ArmorRunes.setArrows(stack, stat, arrows);
                // The message reads the value back from the stack instead of echoing the argument,
                // so it shows what setArrows actually stored.
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set " + stat.label() + " to " + signed(ArmorRunes.arrows(stack, stat)) + ". " + describeArmor(stack));
            }
            case "socket" -> {
                RuneStat stat = RuneStat.valueOf(parts[2]);
                RuneTier tier = RuneTier.valueOf(parts[3]);
                // socket returns false when the piece has no free slot. The stack is only reported
                // as changed on a true result.
                if (!ArmorRunes.socket(stack, stat, tier, RNG)) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Could not socket: the piece has no free slot.");
                } else {
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "Socketed a " + tier.label() + " " + stat.label() + " rune. " + describeArmor(stack));
                }
            }
            case "unsocket" -> {
                int slot = IntegerArgumentType.getInteger(ctx, "slot");
                ArmorRunes.Socket removed = ArmorRunes.unsocket(stack, slot);
                if (removed == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "Slot " + slot + " has no rune in it.");
                } else {
                    ChatOutputHandler.chatConfirmation(ctx.getSource(), "Removed the " + removed.tier().label() + " " + removed.stat().label() + " rune. " + describeArmor(stack));
                }
            }
            case "reroll" -> {
                // Clear the stored rune state first so ensureRolled rolls the piece afresh.
                if (stack.m_41782_() && stack.m_41783_().m_128441_("SUArmorRunes")) {
                    stack.m_41783_().m_128473_("SUArmorRunes");
                }
                ArmorRunes.ensureRolled(stack, RNG);
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Re-rolled the piece. " + describeArmor(stack));
            }
            case "info" -> ChatOutputHandler.chatConfirmation(ctx.getSource(), describeArmor(stack));
            default -> { /* unreachable */ }
        }
        return 1;
    }

    // --- item: edit the held rune / rune base ----------------------------------------------

    private int item(CommandContext<CommandSourceStack> ctx, ServerPlayer player, ItemStack stack, String[] parts) {
        // The pattern binds the held item as rune. The stat, grade and tier checks below all read
        // from it.
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof RuneItem rune)) {
            ChatOutputHandler.chatError(ctx.getSource(), "You are not holding a rune.");
            return 1;
        }
        switch (parts[1]) {
            case "stat" -> {
                RuneStat stat = RuneStat.valueOf(parts[2]);
                // A rune that is not dormant keeps its grade, so only the stat changes. A dormant
                // base given stat S becomes the Normal-grade S rune.
                RuneGrade grade = rune.isDormant() ? RuneGrade.NORMAL : rune.grade(); // a dormant base becomes a Normal
                // The count is kept. The old tag is carried onto the replacement, so a tier stored
                // on the stack survives the swap.
                ItemStack repl = new ItemStack(RuneItems.of(stat, grade).get(), stack.m_41613_());
                if (stack.m_41782_()) {
                    repl.m_41751_(stack.m_41783_().m_6426_());
                }
                // The main hand is overwritten, so the old stack is dropped from the player's
                // hand. The describe call uses the new registry item, because rune still refers to
                // the old one.
                player.m_21008_(InteractionHand.MAIN_HAND, repl);
                RuneItem newRune = (RuneItem) repl.m_41720_();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set stat. " + describeRune(newRune, repl));
            }
            case "grade" -> {
                // A non-dormant rune can have a null stat (describeRune shows it as "all stats").
                // RuneItems.of needs a stat, so the grade change is refused.
                if (rune.stat() == null) {
                    ChatOutputHandler.chatError(ctx.getSource(), "This rune has no stat, so it has no grade to change. Set a stat first.");
                    return 1;
                }
                RuneGrade grade = RuneGrade.valueOf(parts[2]);
                ItemStack repl = new ItemStack(RuneItems.of(rune.stat(), grade).get(), stack.m_41613_());
                if (stack.m_41782_()) {
                    repl.m_41751_(stack.m_41783_().m_6426_());
                }
                // This runs after the tag copy, so the fresh roll replaces any tier carried over
                // from the old stack.
                RuneItem.setTier(repl, grade.rollTier(RNG)); // roll a fresh tier for the new grade
                player.m_21008_(InteractionHand.MAIN_HAND, repl);
                RuneItem newRune = (RuneItem) repl.m_41720_();
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set grade. " + describeRune(newRune, repl));
            }
            case "tier" -> {
                if (rune.isDormant()) {
                    ChatOutputHandler.chatError(ctx.getSource(), "A dormant rune has no tier to set.");
                    return 1;
                }
                // Tier lives on the stack, so no replacement is needed and rune stays valid for
                // the message.
                RuneItem.setTier(stack, RuneTier.valueOf(parts[2])); // in place; same item
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Set tier. " + describeRune(rune, stack));
            }
            case "reroll" -> {
                if (rune.isDormant()) {
                    ChatOutputHandler.chatError(ctx.getSource(), "A dormant rune has no tier to roll.");
                    return 1;
                }
                // The roll uses the rune's current grade, so the new tier comes from that grade's
                // own roll.
                RuneItem.setTier(stack, rune.grade().rollTier(RNG));
                ChatOutputHandler.chatConfirmation(ctx.getSource(), "Re-rolled the rune. " + describeRune(rune, stack));
            }
            case "info" -> ChatOutputHandler.chatConfirmation(ctx.getSource(), describeRune(rune, stack));
            default -> { /* unreachable */ }
        }
        return 1;
    }

    // --- formatting -----------------------------------------------------------------------

    private static String describeArmor(ItemStack stack) {
        // The output looks like "Tier T | A +2, B 0, C -1 | sockets: [0] T A (1 free)", with one
        // stat entry for every RuneStat constant in declaration order.
        StringBuilder sb = new StringBuilder();
        sb.append("Tier ").append(ArmorRunes.tier(stack).label()).append(" | ");
        // The flag puts a separator before every stat entry except the first.
        boolean first = true;
        for (RuneStat s : RuneStat.values()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(s.label()).append(' ').append(signed(ArmorRunes.arrows(stack, s)));
        }
        sb.append(" | sockets: ");
        List<ArmorRunes.Socket> sockets = ArmorRunes.sockets(stack);
        if (sockets.isEmpty()) {
            sb.append("none");
        } else {
            // Each socket index is shown in brackets. That is the number the player passes to
            // "armor unsocket <slot>".
            for (int i = 0; i < sockets.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                ArmorRunes.Socket so = sockets.get(i);
                sb.append('[').append(i).append("] ").append(so.tier().label()).append(' ').append(so.stat().label());
            }
        }
        // The free count comes from ArmorRunes.freeSockets, not from the size of the list.
        sb.append(" (").append(ArmorRunes.freeSockets(stack)).append(" free)");
        return sb.toString();
    }

    private static String describeRune(RuneItem rune, ItemStack stack) {
        // Dormant runes return early because they have no grade or tier to read.
        if (rune.isDormant()) {
            return "Dormant rune (no stat, grade or tier).";
        }
        // A null stat on a rune that is not dormant is shown as "all stats" instead of failing on
        // label().
        String stat = rune.stat() == null ? "all stats" : rune.stat().label();
        return "Rune: " + stat + ", " + rune.grade().label() + " grade, " + RuneItem.tier(stack).label() + " tier.";
    }

    private static String signed(int v) {
        // Only positive values get a sign: 3 gives "+3", 0 gives "0", and -2 keeps its own minus
        // as "-2".
        return v > 0 ? "+" + v : Integer.toString(v);
    }
}
