/*
 * Runs the auction house's server-side lifecycle. The Forge config spec is defined in load, and
 * bakeConfig copies its values into static fields that other auction code reads through static
 * accessors. Hooks register /auction behind KeyGate, publish the su.auction permission and
 * optionally wire the CustomNPCs auctioneer at server start, and sweep expired listings on a
 * periodic tick. When ShardAuction is active, they also settle pending payouts at server start and
 * for each player at login. Shard work is handed to ShardExecutor, and chat feedback is posted
 * back to the server thread.
 */
package net.bravotec.shuruisutilities.auction;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.bravotec.shuruisutilities.KeyGate;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.auction.commands.CommandAuction;
import net.bravotec.shuruisutilities.compat.customnpcs.AuctionNpcHandler;
import net.bravotec.shuruisutilities.core.ShuruisUtilities;
import net.bravotec.shuruisutilities.core.commands.registration.SUCommandManager;
import net.bravotec.shuruisutilities.core.config.ConfigData;
import net.bravotec.shuruisutilities.core.config.ConfigLoaderBase;
import net.bravotec.shuruisutilities.core.moduleLauncher.SUModule;
import net.bravotec.shuruisutilities.economy.EconomyManager;
import net.bravotec.shuruisutilities.shard.ShardAuction;
import net.bravotec.shuruisutilities.shard.ShardExecutor;
import net.bravotec.shuruisutilities.util.events.SUModuleEvent;
import net.bravotec.shuruisutilities.util.output.logger.LoggingHandler;

/**
 * The auction house module. Registers the /auction command and permission, and owns the server
 * tick that closes expired listings and the login hook that settles pending payouts.
 */
@SUModule(
        name = "Auction",
        parentMod = ShuruisUtilities.class,
        canDisable = true,
        defaultModule = true,
        version = 1
)
public class AuctionModule extends ConfigLoaderBase {

    public static final String PERM = "su.auction";

    private static ForgeConfigSpec AUCTION_CONFIG;
    private static final ConfigData data = new ConfigData(
            "Auction", AUCTION_CONFIG, new ForgeConfigSpec.Builder());

    /**
     * These defaults hold until bakeConfig first runs, and they match the defaults passed to
     * define and defineInRange in load.
     */
    private static boolean enabled = true;
    private static int listingDurationHours = 48;
    private static long listingFee = 100L;
    private static double saleTaxPercent = 5.0;
    private static int maxActiveListings = 5;
    private static long minBidIncrement = 10L;
    private static boolean npcAuctioneer = true;
    private static String npcAuctioneerTag = "su_auctioneer";

    /**
     * Handles returned by the builder in load. They are null until load runs, so bakeConfig must
     * come after it.
     */
    private static ForgeConfigSpec.BooleanValue cfgEnabled;
    private static ForgeConfigSpec.IntValue cfgDurationHours;
    private static ForgeConfigSpec.LongValue cfgListingFee;
    private static ForgeConfigSpec.DoubleValue cfgSaleTaxPercent;
    private static ForgeConfigSpec.IntValue cfgMaxListings;
    private static ForgeConfigSpec.LongValue cfgMinIncrement;
    private static ForgeConfigSpec.BooleanValue cfgNpcAuctioneer;
    private static ForgeConfigSpec.ConfigValue<String> cfgNpcAuctioneerTag;

    /** Sweep the expiry store every 600 ticks (≈30s); prune old payouts every ~10min. */
    private static final int SWEEP_INTERVAL = 600;
    /**
     * Prune timing uses wall-clock milliseconds from System.currentTimeMillis, while the sweep is
     * paced by the server's tick value.
     */
    private static final long PRUNE_EVERY_MILLIS = 600_000L;
    private static final long PAYOUT_RETAIN_MILLIS = 604_800_000L; // 7 days

    // ── baked config accessors ────────────────────────────────────────────────────
    public static boolean enabled() { return enabled; }
    /**
     * Multiplying by long literals keeps the product in long. The default of 48 hours gives 48 ×
     * 3,600,000 = 172,800,000 ms, and the 720-hour cap gives 2,592,000,000 ms, which would
     * overflow an int.
     */
    public static long listingDurationMillis() { return listingDurationHours * 60L * 60L * 1000L; }
    public static long listingFee() { return listingFee; }
    public static double saleTaxPercent() { return saleTaxPercent; }
    public static int maxActiveListings() { return maxActiveListings; }
    public static long minBidIncrement() { return minBidIncrement; }

    /** Register /auction whenever auction features are unlocked. */
    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        // Registration depends only on KeyGate.unlocked(); the enabled flag is not consulted here.
        if (!KeyGate.unlocked()) return;
        SUCommandManager.registerCommand(
                new CommandAuction(true),
                event.getDispatcher());
    }

    /** Publish the auction permissions and hook up the CustomNPCs auctioneer when available. */
    @SubscribeEvent
    public void serverStarting(SUModuleEvent.SUModuleServerStartingEvent event) {
        // Permission registration is skipped when no permission API is present, but the auctioneer
        // hookup below still runs.
        if (APIRegistry.perms != null) {
            APIRegistry.perms.registerPermissionDescription(
                    PERM, "Auction house");
            APIRegistry.perms.registerPermission(PERM,
                    DefaultPermissionLevel.ALL,
                    "Open the auction house");
        }
        // The auctioneer is wired only when the config allows it, the customnpcs mod is loaded,
        // and its API classes resolve. Any Throwable from init is logged, so server start
        // continues.
        if (npcAuctioneer && ModList.get().isLoaded("customnpcs")
                && cnpcApiPresent()) {
            try {
                AuctionNpcHandler.init(npcAuctioneerTag);
            } catch (Throwable t) {
                LoggingHandler.sulog.warn(
                        "[Auction] CustomNPCs auctioneer integration failed to load: {}", t.toString());
            }
        }
    }

    /** Checks that the CustomNPCs API classes actually resolve at runtime. */
    private static boolean cnpcApiPresent() {
        // Loading both classes by name avoids a hard link to CustomNPCs. Catching Throwable turns
        // a missing class or a linkage error into false, and both classes must resolve for true.
        try {
            Class.forName("noppes.npcs.api.wrapper.WrapperNpcAPI");
            Class.forName("noppes.npcs.api.event.NpcEvent$InteractEvent");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Starts at 0, so the first shard-mode sweep also prunes, since now minus 0 far exceeds
     * PRUNE_EVERY_MILLIS.
     */
    private static long lastPrune = 0L;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !enabled) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Only the END phase goes on, and only when the server's value is a multiple of
        // SWEEP_INTERVAL: 600 and 1,200 pass but 601 does not. Nothing runs while the auction is
        // disabled or no server exists.
        if (server == null || (server.m_129921_() % SWEEP_INTERVAL) != 0) return;
        // In shard mode the sweep runs off the main thread; otherwise the local store is swept.
        if (ShardAuction.active()) {
            // The time and tax rate are captured before submitting, so the off-thread task uses
            // this tick's values even if bakeConfig changes saleTaxPercent in the meantime.
            final long now = System.currentTimeMillis();
            final double tax = saleTaxPercent;
            ShardExecutor.submit(
                    () -> ShardAuction.sweepExpired(now, tax));
            // Checked only on sweep ticks, so pruning happens at most once per sweep and at least
            // PRUNE_EVERY_MILLIS apart.
            if (now - lastPrune >= PRUNE_EVERY_MILLIS) {
                lastPrune = now;
                ShardExecutor.submit(
                        () -> ShardAuction.prunePayouts(PAYOUT_RETAIN_MILLIS));
            }
        } else {
            // Without shards, the sweep runs synchronously on the tick thread against the
            // per-server AuctionStore.
            AuctionStore.get(server).sweepExpired(System.currentTimeMillis(), saleTaxPercent);
        }
    }

    /** In shard mode, settle all pending payouts once the server has started. */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        if (!ShardAuction.active()) return;
        // The starting balance is read here and passed into the executor task, which settles every
        // pending payout in one call.
        long start = EconomyManager.startingBalance();
        ShardExecutor.submit(
                () -> ShardAuction.settleAllPending(start));
    }

    /** Login hook: in shard mode, pay out any pending balance and tell the player if anything was settled. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!ShardAuction.active()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The UUID and server are captured rather than the player object, because settlement
        // finishes later on another thread.
        UUID id = player.m_20148_();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        long start = EconomyManager.startingBalance();
        ShardExecutor.submit(() -> {
            long settled = ShardAuction.settlePendingFor(id, start);
            // The message goes back through server.execute onto the server thread. The player is
            // looked up again by UUID and skipped if no longer online, and nothing is sent when
            // settled is 0 or less.
            if (settled > 0 && server != null) server.execute(() -> {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null) p.m_5661_(Component
                        .m_237110_("message.dmz_ragnarok.core.auction.owed_paid",
                                EconomyManager.format(settled))
                        .m_130940_(ChatFormatting.GREEN), false);
            });
        });
    }

    @Override
    public void load(ForgeConfigSpec.Builder BUILDER, boolean isReload) {
        // All options sit under the Auction section. The ranges bound the baked values; for
        // example, listingDurationHours is limited to 1..720 and saleTaxPercent to 0..100.
        BUILDER.push("Auction");
        cfgEnabled = BUILDER.comment("Master switch for the auction house. When false, the command and hub button do nothing and no listings expire.")
                .define("enabled", true);
        cfgDurationHours = BUILDER.comment("How long, in real hours, a new listing stays open before it expires. On expiry a bid winner gets the item and the seller gets the proceeds; an unsold listing returns to the seller's claim queue. Default 48.")
                .defineInRange("listingDurationHours", 48, 1, 720);
        cfgListingFee = BUILDER.comment("Flat Zeni fee charged (and removed from the economy as a sink) when a listing is created. 0 disables the fee. Default 100.")
                .defineInRange("listingFee", 100L, 0L, Long.MAX_VALUE);
        cfgSaleTaxPercent = BUILDER.comment("Percentage of the sale price taken as tax (a Zeni sink) before the seller is paid, on both buy-now and a won auction. 0 disables the tax. Default 5.0.")
                .defineInRange("saleTaxPercent", 5.0, 0.0, 100.0);
        cfgMaxListings = BUILDER.comment("Maximum number of active listings one player may have at once. Default 5.")
                .defineInRange("maxActiveListings", 5, 1, 1000);
        cfgMinIncrement = BUILDER.comment("Minimum amount, in Zeni, a new bid must exceed the current top bid by. The first bid need only meet the starting bid. Default 10.")
                .defineInRange("minBidIncrement", 10L, 1L, Long.MAX_VALUE);
        cfgNpcAuctioneer = BUILDER.comment("When true and CustomNPCs is installed, right-clicking a CustomNPCs NPC that carries the auctioneer tag (see npcAuctioneerTag) opens the auction house, same as the command or the auction block. Does nothing when CustomNPCs is absent. Default true.")
                .define("npcAuctioneerEnabled", true);
        cfgNpcAuctioneerTag = BUILDER.comment("The CustomNPCs/scoreboard tag that marks an NPC as an auctioneer. Add it to an NPC with '/tag @e[type=customnpcs:customnpc,limit=1,sort=nearest] add su_auctioneer' while looking at it, or via the NPC's tag list. Any NPC with this tag opens the auction house on right-click; NPCs without it are untouched. Default su_auctioneer.")
                .define("npcAuctioneerTag", "su_auctioneer");
        BUILDER.pop();
    }

    @Override
    public void bakeConfig(boolean reload) {
        // Copies each spec value into a plain static field so readers use fields instead of the
        // spec. It must follow load, since the cfg handles are null before then.
        enabled = cfgEnabled.get();
        listingDurationHours = cfgDurationHours.get();
        listingFee = cfgListingFee.get();
        saleTaxPercent = cfgSaleTaxPercent.get();
        maxActiveListings = cfgMaxListings.get();
        minBidIncrement = cfgMinIncrement.get();
        npcAuctioneer = cfgNpcAuctioneer.get();
        npcAuctioneerTag = cfgNpcAuctioneerTag.get();
    }

    @Override
    public ConfigData returnData() {
        return data;
    }
}
