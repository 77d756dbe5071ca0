/*
 * Keeps named crates and their bindings to block positions in memory and persists both in one JSON
 * file; every create, delete, bind and unbind saves at once. A right-click on a bound block with a
 * matching key consumes one key. openCrate then rolls the reward up front, spawns a stationary
 * display item and queues a Reveal. onServerTick moves each Reveal through a lid delay, a run of
 * random items at slowing intervals, the real reward's reveal and payout, and a linger before
 * cleanup. finish pays any unpaid reward at most once per Reveal. It runs on logout, server stop,
 * a vanished display, or the end of the linger.
 */
package net.bravotec.shuruisutilities.crate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.crate.block.SuCrateBlockEntity;
import net.bravotec.shuruisutilities.data.v2.DataManager;
import net.bravotec.shuruisutilities.hub.EditorServer;
import net.bravotec.shuruisutilities.util.events.ServerEventHandler;
import net.bravotec.shuruisutilities.util.output.ChatOutputHandler;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

public class CrateManager extends ServerEventHandler {

    /**
     * Serialization shape only; load copies its maps into the live fields.
     */
    public static class CrateData {
        public Map<String, Crate> crates = new HashMap<>();
        public Map<String, String> bindings = new HashMap<>();
    }

    private final Map<String, Crate> crates = new HashMap<>();
    private final Map<String, String> bindings = new HashMap<>();
    /**
     * Openings still animating. They are touched only from the tick, logout and stopping handlers.
     */
    private final List<Reveal> activeReveals = new ArrayList<>();

    public static final String KEY_TAG = "SUCrateKey";

    /**
     * Age in ticks at which the first item swap happens.
     */
    private static final int LID_TICKS = 17;
    /**
     * Number of random swaps shown before the rolled reward appears.
     */
    private static final int MAX_CHANGES = 18;
    /**
     * Ticks the real reward stays displayed after payout before the display is removed.
     */
    private static final int LINGER_TICKS = 30;

    public static final String REVEAL_TAG = "SUCrateReveal";

    private static File saveFile() {
        return new File(ShuruisUtilities.getSUDirectory(), "crates.json");
    }

    public void load() {
        // Clearing first means a missing or unreadable file, or null maps, leaves the manager
        // empty rather than keeping stale entries.
        crates.clear();
        bindings.clear();
        CrateData data = DataManager.load(CrateData.class, saveFile());
        if (data != null) {
            if (data.crates != null) crates.putAll(data.crates);
            if (data.bindings != null) bindings.putAll(data.bindings);
        }
        LoggingHandler.sulog.info("[Crate] Loaded {} crate(s), {} bound block(s)", crates.size(), bindings.size());
    }

    public void save() {
        // The whole file is rewritten from copies of the live maps on each save.
        CrateData data = new CrateData();
        data.crates.putAll(crates);
        data.bindings.putAll(bindings);
        DataManager.save(data, saveFile());
    }

    public Crate getCrate(String name) { return crates.get(name); }
    /**
     * Returns the live key set, which reflects later creates and deletes.
     */
    public Set<String> getCrateNames() { return crates.keySet(); }

    public boolean createCrate(String name) {
        // A duplicate name is rejected without saving.
        if (crates.containsKey(name)) return false;
        crates.put(name, new Crate(name));
        save();
        return true;
    }

    public boolean deleteCrate(String name) {
        if (crates.remove(name) == null) return false;
        // Every block bound to the deleted crate is unbound too, so no position keeps pointing at
        // a missing crate.
        bindings.values().removeIf(v -> v.equals(name));
        save();
        return true;
    }

    public static String posKey(Level level, BlockPos pos) {
        // The key joins the level identifier and the x, y and z coordinates with semicolons, so
        // the same coordinates in different levels never collide.
        return level.m_46472_().m_135782_() + ";" + pos.m_123341_() + ";" + pos.m_123342_() + ";" + pos.m_123343_();
    }

    public String getBoundCrateName(Level level, BlockPos pos) {
        return bindings.get(posKey(level, pos));
    }

    public boolean bind(Level level, BlockPos pos, String crateName) {
        // Binding to an unknown crate fails; binding an already bound position replaces the old
        // crate.
        if (!crates.containsKey(crateName)) return false;
        bindings.put(posKey(level, pos), crateName);
        save();
        return true;
    }

    public boolean unbind(Level level, BlockPos pos) {
        if (bindings.remove(posKey(level, pos)) == null) return false;
        save();
        return true;
    }

    public static ItemStack makeKey(Crate crate, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(crate.keyItem));
        // An unregistered keyItem, or one resolving to the first listed item, falls back to the
        // second listed item.
        if (item == null || item == Items.f_41852_) item = Items.f_42109_;
        ItemStack key = new ItemStack(item, count);
        // Only this tag identifies the key; the custom name and lore below are display only.
        key.m_41784_().m_128359_(KEY_TAG, crate.name);
        key.m_41714_(Component.m_237113_(ChatOutputHandler.formatColors(keyLabel(crate)))
                .m_130938_(s -> s.m_131140_(ChatFormatting.GOLD).m_131155_(false)));
        CompoundTag display = key.m_41698_("display");
        ListTag lore = new ListTag();
        // Lore entries are stored as serialized component JSON strings under the display tag.
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_("Crate key: " + crate.name)
                        .m_130938_(s -> s.m_131140_(ChatFormatting.GRAY).m_131155_(false)))));
        display.m_128365_("Lore", lore);
        return key;
    }

    public static String keyLabel(Crate crate) {
        // With no display name, a crate named "vote" gives the label "vote Key".
        String label = (crate.displayName != null && !crate.displayName.isEmpty()) ? crate.displayName : crate.name;
        return label + " Key";
    }

    private static boolean matchesKey(ItemStack held, Crate crate) {
        if (held == null || held.m_41619_() || !held.m_41782_()) return false;
        CompoundTag tag = held.m_41783_();
        // The stored name must equal the crate name exactly, case included.
        return tag != null && tag.m_128441_(KEY_TAG) && crate.name.equals(tag.m_128461_(KEY_TAG));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        String crateName = getBoundCrateName(event.getLevel(), event.getPos());
        if (crateName == null) return;

        // Cancelled before any other check, so a bound block never gets its normal use, even when
        // the crate lookup fails or the player has no key.
        event.setCanceled(true);

        Crate crate = crates.get(crateName);
        if (crate == null) return;

        // A sneaking main-hand click opens the editor for holders of su.crate.admin instead of
        // opening the crate, so no key is needed to edit.
        if (player.m_6144_() && event.getHand() == InteractionHand.MAIN_HAND) {
            if (APIRegistry.perms.checkPermission(player, "su.crate.admin")) {
                EditorServer.sendCrate(player, crateName);
            } else {
                ChatOutputHandler.chatWarning(player.m_20203_(), "You do not have permission to edit crates.");
            }
            return;
        }

        // The event fires once per hand, so ignoring the off-hand event keeps one click from
        // opening twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        // The main hand is preferred; the off hand is checked only if the main hand lacks a
        // matching key.
        if (!matchesKey(held, crate)) held = player.m_21120_(InteractionHand.OFF_HAND);
        if (!matchesKey(held, crate)) {
            ChatOutputHandler.chatWarning(player.m_20203_(), "You need a " + ChatOutputHandler.stripFormatting(ChatOutputHandler.formatColors(keyLabel(crate))) + " to open this crate.");
            return;
        }

        // Checked before the key is taken, so an empty crate never costs a key.
        if (crate.rewards.isEmpty()) {
            ChatOutputHandler.chatError(player.m_20203_(), "This crate has no rewards configured.");
            return;
        }

        // One key is removed from whichever hand matched.
        held.m_41774_(1);
        openCrate(player, crate, event.getLevel(), event.getPos());
    }

    public void openCrate(ServerPlayer player, Crate crate, Level level, BlockPos pos) {
        // The prize is fixed here, before any animation; the spinning items are only for show. A
        // null roll ends the opening with no reveal and no reward.
        CrateReward reward = crate.roll();
        if (reward == null) return;

        if (level.m_7702_(pos) instanceof SuCrateBlockEntity be) {
            be.triggerOpen();
        }

        CrateTheme theme = CrateTheme.of(level, pos);
        if (level instanceof ServerLevel serverLevel) {
            theme.playOpen(serverLevel, pos);
        }
        announceOpening(player, crate, theme);

        ItemEntity display = null;
        if (level instanceof ServerLevel serverLevel) {
            // The display item is centred over the block, 1.25 blocks above its base.
            display = new ItemEntity(serverLevel,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 1.25, pos.m_123343_() + 0.5,
                    displayStack(reward));
            label(display);
            // These calls hold the item still in place, and REVEAL_TAG lets it be recognised as a
            // reveal display.
            display.m_20242_(true);
            display.m_20256_(Vec3.f_82478_);
            display.m_32062_();
            display.m_20331_(true);
            display.m_20225_(true);
            display.m_20049_(REVEAL_TAG);
            serverLevel.m_7967_(display);
        }

        // display stays null when the level is not a ServerLevel; the tick handler allows for
        // that.
        activeReveals.add(new Reveal(player, crate, reward, display, level, pos, theme));
    }

    private static void grantReward(ServerPlayer player, CrateReward reward) {
        if (reward.stack != null && !reward.stack.m_41619_()) {
            // The template stack is copied so payouts never use up the crate's own reward.
            // Whatever the inventory cannot take is dropped at the player.
            ItemStack give = reward.stack.m_41777_();
            player.m_150109_().m_36054_(give);
            if (!give.m_41619_()) {
                player.m_36176_(give, false);
            }
        }

        if (reward.command != null && !reward.command.trim().isEmpty()) {
            MinecraftServer server = player.m_20194_();
            if (server != null) {
                // "%player" is replaced by the profile name, so "give %player stone" becomes "give
                // <name> stone".
                String parsed = reward.command.replace("%player", player.m_36316_().getName());
                try {
                    // The command runs with the server's own command source. A failure is logged,
                    // and the message below is still sent.
                    server.m_129892_().m_230957_(server.m_129893_(), parsed);
                } catch (Exception e) {
                    LoggingHandler.sulog.error("[Crate] reward command failed: " + parsed, e);
                }
            }
        }

        if (reward.message != null && !reward.message.isEmpty()) {
            ChatOutputHandler.chatConfirmation(player.m_20203_(), ChatOutputHandler.formatColors(reward.message));
        }
    }

    private static ItemStack displayStack(CrateReward reward) {
        if (reward.stack != null && !reward.stack.m_41619_()) {
            return reward.stack.m_41777_();
        }
        // A reward without an item is shown as the fallback item, named after its message if there
        // is one.
        ItemStack fallback = new ItemStack(Items.f_42686_);
        if (reward.message != null && !reward.message.isEmpty()) {
            fallback.m_41714_(Component.m_237113_(ChatOutputHandler.formatColors(reward.message)));
        }
        return fallback;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase, and does nothing when no reveal is active.
        if (event.phase != TickEvent.Phase.END || activeReveals.isEmpty()) return;

        Random rng = new Random();
        Iterator<Reveal> it = activeReveals.iterator();
        while (it.hasNext()) {
            Reveal reveal = it.next();
            // Age rises before any check, so the first swap happens on the tick where age reaches
            // LID_TICKS (17).
            reveal.age++;

            // When this player check holds, the reveal is cut short and finish still pays the
            // reward.
            if (reveal.player.m_9232_()) {
                finish(reveal);
                it.remove();
                continue;
            }

            // A display that is no longer alive ends the reveal early, with payout.
            if (reveal.display != null && !reveal.display.m_6084_()) {
                finish(reveal);
                it.remove();
                continue;
            }

            if (reveal.age < reveal.nextChange) continue;

            // Reached a second time LINGER_TICKS after the grant, when finish only removes the
            // display.
            if (reveal.granted) {
                finish(reveal);
                it.remove();
            } else if (reveal.changes >= MAX_CHANGES) {
                if (reveal.display != null) {
                    reveal.display.m_32045_(displayStack(reveal.reward));
                    label(reveal.display);
                }
                if (reveal.level instanceof ServerLevel serverLevel) {
                    reveal.theme.playReveal(serverLevel, reveal.pos);
                }
                announceReward(reveal.player, reveal.reward, reveal.theme);
                grantReward(reveal.player, reveal.reward);
                reveal.granted = true;
                reveal.nextChange = reveal.age + LINGER_TICKS;
            } else {
                // Chosen uniformly from all rewards, so the item shown may differ from the rolled
                // prize.
                CrateReward shown = reveal.crate.rewards.get(rng.nextInt(reveal.crate.rewards.size()));
                if (reveal.display != null) {
                    reveal.display.m_32045_(displayStack(shown));
                    label(reveal.display);
                }
                if (reveal.level instanceof ServerLevel serverLevel) {
                    reveal.theme.playSpinTick(serverLevel, reveal.pos);
                }
                reveal.changes++;
                // the spin slows down as more items have been shown
                reveal.nextChange = reveal.age + 2 + reveal.changes / 3;
            }
        }
    }

    private static void label(ItemEntity display) {
        ItemStack stack = display.m_32055_();
        Component name = stack.m_41786_();
        // A stack of 3 gets its name followed by " x3".
        if (stack.m_41613_() > 1) {
            name = Component.m_237119_().m_7220_(name).m_7220_(Component.m_237113_(" x" + stack.m_41613_()));
        }
        display.m_6593_(name);
        // Makes the name render above the item.
        display.m_20340_(true);
    }

    private static void announceOpening(ServerPlayer player, Crate crate, CrateTheme theme) {
        String title = (crate.displayName != null && !crate.displayName.isEmpty()) ? crate.displayName : crate.name;
        player.m_213846_(
                Component.m_237119_()
                        .m_7220_(Component.m_237113_("\u2726 ").m_130940_(theme.color()))
                        .m_7220_(Component.m_237113_("Opening ").m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(ChatOutputHandler.stripFormatting(ChatOutputHandler.formatColors(title)))
                                .m_130944_(theme.color(), ChatFormatting.BOLD))
                        .m_7220_(Component.m_237113_("...").m_130940_(ChatFormatting.GRAY)));
    }

    private static void announceReward(ServerPlayer player, CrateReward reward, CrateTheme theme) {
        ItemStack stack = reward.stack;
        // Rewards without an item get no banner; their message comes from grantReward instead.
        if (stack == null || stack.m_41619_()) return;

        Component named = Component.m_237119_()
                .m_7220_(stack.m_41611_())
                .m_130938_(s -> s.m_131144_(new HoverEvent(HoverEvent.Action.f_130832_, new HoverEvent.ItemStackInfo(stack))));
        Component prize = stack.m_41613_() > 1
                ? Component.m_237119_().m_7220_(named).m_7220_(Component.m_237113_(" x" + stack.m_41613_()).m_130940_(theme.color()))
                : named;

        // The same 18-character struck-through rule frames the prize line above and below.
        Component rule = Component.m_237113_("\u25ac".repeat(18))
                .m_130944_(theme.color(), ChatFormatting.STRIKETHROUGH);
        player.m_213846_(rule);
        player.m_213846_(
                Component.m_237119_()
                        .m_7220_(Component.m_237113_("  \u2605 ").m_130940_(theme.color()))
                        .m_7220_(Component.m_237113_("You won ").m_130940_(ChatFormatting.WHITE))
                        .m_7220_(prize));
        player.m_213846_(rule);
    }

    private static void finish(Reveal reveal) {
        // The granted flag keeps a reward from being paid twice when finish follows an earlier
        // payout.
        if (!reveal.granted) {
            grantReward(reveal.player, reveal.reward);
            reveal.granted = true;
        }
        // The display is discarded only if it is still alive.
        if (reveal.display != null && reveal.display.m_6084_()) {
            reveal.display.m_146870_();
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Pays out the leaving player's reveals before their data is saved.
        Iterator<Reveal> it = activeReveals.iterator();
        while (it.hasNext()) {
            Reveal reveal = it.next();
            // Matches by object identity with the leaving player's entity.
            if (reveal.player == event.getEntity()) {
                finish(reveal);
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Every pending reward is paid before shutdown, then the list is emptied.
        for (Reveal reveal : activeReveals) {
            finish(reveal);
        }
        activeReveals.clear();
    }

    /**
     * State for one opening. The references are fixed at creation, and only the tick handler and
     * finish change the counters and flag.
     */
    private static class Reveal {
        final ServerPlayer player;
        final Crate crate;
        final CrateReward reward;
        final ItemEntity display;
        final Level level;
        final BlockPos pos;
        final CrateTheme theme;
        int age = 0;
        int changes = 0;
        /**
         * The first swap waits LID_TICKS after the opening.
         */
        int nextChange = LID_TICKS;
        boolean granted = false;

        Reveal(ServerPlayer player, Crate crate, CrateReward reward, ItemEntity display, Level level, BlockPos pos, CrateTheme theme) {
            this.player = player;
            this.crate = crate;
            this.reward = reward;
            this.display = display;
            this.level = level;
            this.pos = pos;
            this.theme = theme;
        }
    }
}
