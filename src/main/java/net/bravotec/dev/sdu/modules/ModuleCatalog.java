/*
 * Builds, once at class load, a fixed catalogue of suite modules: each entry has a dotted key, a
 * group label, a description and a default on/off state. The add, su and feature helpers each
 * append one entry to an ordered list and index it by its lower-cased key. su also maps an SU
 * module name to the key, and feature maps an SU feature name to it. Every lookup lower-cases its
 * argument with Locale.ROOT, so keys and names match regardless of case. Readers get read-only
 * views of the entry list, in declaration order, and of the SU module map.
 */
package net.bravotec.dev.sdu.modules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// The one list of suite modules: each key, its group, its description and its default.
public final class ModuleCatalog {

    /**
     * Group labels are stored verbatim in each Entry's group field, so all entries of one group
     * share the same string constant and are told apart by it.
     */
    private static final String SDU = "SDU: races, forms, sagas, wishes and the NPC editors";
    private static final String DUN = "Dungeons: instanced dungeons and the spawner";
    private static final String RAID = "Raid bosses";
    private static final String TOUR = "Tournaments";
    private static final String SPACE = "Space";
    private static final String ADMIN = "Administration";
    private static final String SHARD = "Shard network: behaviour that spans the servers of one logical network";
    private static final String ECON = "Economy and rewards";
    private static final String SOCIAL = "Players and social";
    private static final String CONTENT = "Added content";
    private static final String TWEAKS = "DMZ tweaks: adjustments to DragonMineZ's own behaviour";
    private static final String DIAG = "Diagnostics: instruments for chasing a live problem, off unless one is being chased";

    /**
     * key keeps the case it was declared with, and def is the state a module has before any
     * configuration changes it.
     */
    public record Entry(String key, String group, String description, boolean def) {}

    /**
     * ENTRIES keeps declaration order and may hold duplicates. BY_KEY keeps one entry per
     * lower-cased key, so a second add of the same key lists it twice but only the later entry
     * answers lookups.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static final Map<String, Entry> BY_KEY = new HashMap<>();
    // SU module name (lower case) -> our key.
    private static final Map<String, String> SU_MODULE_KEYS = new LinkedHashMap<>();
    // SU feature name (lower case) -> our key.
    private static final Map<String, String> SU_FEATURE_KEYS = new LinkedHashMap<>();

    static {
        // Keys form a dotted hierarchy. Because ClientModules.on checks every dotted prefix, a
        // disabled "sdu" also reports "Sdu.Races", "Sdu.Forms" and every other "Sdu." key as off
        // on the client.
        add(
                "Sdu",
                SDU,
                "The whole SDU half of the suite. Off means no editors, no custom races or forms, no sagas.",
                true);
        // Every child default here is true, so a child follows its parent unless it is switched
        // off on its own.
        add(
                "Sdu.Races",
                SDU,
                "Custom races and their racial abilities, plus the race editor.",
                true);
        add(
                "Sdu.Forms",
                SDU,
                "Custom forms, form groups and transformation chains, plus the form editors.",
                true);
        add("Sdu.Sagas", SDU, "Sagas, quests, objectives and the quest tracker.", true);
        add("Sdu.Wishes", SDU, "Shenron wish sets, the shrine wishes and the wish editors.", true);
        add(
                "Sdu.Npcs",
                SDU,
                "The custom GeckoLib NPCs and their editor, including the ragnarok cast.",
                true);
        add(
                "Sdu.Transformations",
                SDU,
                "The transformation engine that drives custom form changes.",
                true);
        add(
                "Sdu.Waypoints",
                SDU,
                "Waypoints, the compass strip and the on-screen markers.",
                true);
        add(
                "Sdu.Combat",
                SDU,
                "SDU's own combat handling: NPC defence and form combat modifiers.",
                true);
        add("Sdu.Hakai", SDU, "The hakai (erase) ability.", true);
        add("Sdu.Dummies", SDU, "Training dummies and their spawn limits.", true);
        add(
                "Sdu.Blocks",
                SDU,
                "SDU's blocks: the level barrier and the gravity chamber.",
                true);
        add("Sdu.Buffs", SDU, "Token buffs and the buff items.", true);
        add(
                "Sdu.DragonBalls",
                SDU,
                "SDU's dragon ball handling: rescatter and the custom sets.",
                true);
        add(
                "Sdu.Cnpc",
                SDU,
                "CustomNPCs integration: the DMZ sub-GUI and the model bridge.",
                true);

        // Dungeon children are declared with add, not su, so suModuleKey resolves none of them.
        add(
                "Dungeons",
                DUN,
                "The whole dungeon addon. Off means no dungeon dimension, commands, items or spawners.",
                true);
        add(
                "Dungeons.Instanced",
                DUN,
                "Instanced dungeon runs: floors, parties, progression and the dungeon dimension.",
                true);
        add(
                "Dungeons.AdvancedSpawner",
                DUN,
                "The advanced spawner block, its disguises and its rewards.",
                true);
        add(
                "Dungeons.Crates",
                DUN,
                "Dungeon crates and the crate conversion pass over generated floors.",
                true);
        add(
                "Dungeons.Tickets",
                DUN,
                "Dungeon tickets and the ticket command.",
                true);
        add(
                "Dungeons.Rules",
                DUN,
                "In-dungeon rules: mining, spawning and building restrictions inside a run.",
                true);
        add(
                "Dungeons.WorldEdit",
                DUN,
                "Room and arena capture through WorldEdit selections.",
                true);

        // Raid and tournament keys are plain add entries as well, with no SU module mapping.
        add(
                "Raids",
                RAID,
                "The whole raid addon. Off means no raid commands, bosses, rifts or raid items.",
                true);
        add("Raids.Bosses", RAID, "Raid boss encounters themselves: spawning, phases and the fight.", true);
        add("Raids.Rifts", RAID, "Rift arenas and the dimensional tear entry points.", true);
        add("Raids.Rewards", RAID, "Raid reward payout at the end of a fight.", true);
        add("Raids.Regions", RAID, "Raid arena regions and their bounds.", true);

        add(
                "Tournaments",
                TOUR,
                "The whole tournament addon. Off means no tournament commands, NPCs or brackets.",
                true);
        add("Tournaments.Signup", TOUR, "Sign-ups, the sign-up NPC and the waiting list.", true);
        add(
                "Tournaments.Characters",
                TOUR,
                "Tournament characters: the separate build a fighter competes with.",
                true);
        add("Tournaments.Rewards", TOUR, "Prize payout to the winner and the placings.", true);
        add(
                "Tournaments.Regions",
                TOUR,
                "Arena regions, the slots inside them and the fight bounds.",
                true);

        // The "Space" parent uses plain add and is not mapped from any SU module; only its
        // children are.
        add(
                "Space",
                SPACE,
                "The whole space system. Off means no space dimension, no planets, no travel to them.",
                true);
        // su also records SU module "spacetravel" (lower-cased) -> "Space.Travel", so
        // suModuleKey("SpaceTravel") returns "Space.Travel".
        su(
                "Space.Travel",
                "SpaceTravel",
                SPACE,
                "Launching, the space dimension, the autopilot, landing and the return trip.",
                true);
        su("Space.Hazards", "SpaceHazards", SPACE, "What space costs you: vacuum, black holes, asteroids and the hazard damage.", true);
        su("Space.Planets", "SpacePlanets", SPACE, "Generated planets, moons and their surfaces.", true);
        su(
                "Space.LayoutSync",
                "SpaceLayoutSync",
                SPACE,
                "Sending the map of where the bodies are to each client. Off means an empty sky.",
                true);
        su("Space.PlanetClaims", "SpacePlanetClaims", SPACE, "Owning a planet, and the /spaceplanet admin tools.", true);
        // The SU module name need not echo the key: "PlanetBuster" maps to "Space.PlanetBuster"
        // and "ApophisSummon" maps to "Space.Apophis".
        su("Space.PlanetBuster", "PlanetBuster", SPACE, "Destroying a planet, and restoring one.", true);
        su("Space.Apophis", "ApophisSummon", SPACE, "The Apophis planet event.", true);

        add(
                "Admin",
                ADMIN,
                "Every administration module at once: permissions, protection, regions and the admin commands.",
                true);
        // The SU name "Permissions" maps to "Admin.Permissions". The entry defaults on like every
        // other Admin child.
        su("Admin.Permissions", "Permissions", ADMIN,
                "The permission system itself. Turning this off leaves every other permission check unanswered.", true);
        su("Admin.Protection", "Protection", ADMIN, "Zone protection: block, interaction, damage and spawn permissions.", true);
        su("Admin.Regions", "Regions", ADMIN, "Named regions and their flags.", true);
        su("Admin.Commands", "Commands", ADMIN, "The general admin command set.", true);
        su("Admin.Jail", "Jail", ADMIN, "Jails and jailing.", true);
        su("Admin.BanItem", "BanItem", ADMIN, "Banned items and inventory sweeps.", true);
        su("Admin.Staff", "Staff", ADMIN, "Staff shifts, the clock and the task board.", true);
        // The SU module name is stored lower-cased, so "Perftools" and "PerfTools" resolve to the
        // same key.
        su("Admin.PerfTools", "Perftools", ADMIN, "Performance tooling and profiling helpers.", true);
        su("Admin.WorldBorder", "WorldBorder", ADMIN, "Per-world borders.", true);
        // Only the exact name "MultiworldV2" (any case) maps here; a bare "Multiworld" returns
        // null from suModuleKey.
        su("Admin.Multiworld", "MultiworldV2", ADMIN, "Multiworld management.", true);
        su("Admin.UpdateBlocks", "UpdateBlocks", ADMIN, "The /updateblocks sweep.", true);
        su("Admin.WorldEdit", "WEIntegrationTools", ADMIN,
                "WorldEdit selection tools. Arena and dungeon room bounds are picked with these.", true);

        // No "Shard" entry is declared, so isDeclared("Shard") is false and defaultFor("Shard")
        // falls back to true. This key is the only one in its group.
        add(
                "Shard.CommandForwarding",
                SHARD,
                "Forwards a player-targeting command aimed at somebody on another shard to the shard they "
                        + "are actually on, runs it there under the sender's own re-checked permissions, and "
                        + "returns the result. Off, such a command simply fails locally and staff must "
                        + "connect to the target's shard first. Also gated by shard.json's forwardPlayerCommands, which ships off.",
                true);

        // Unlike the other parents, "Economy" is declared through su, so it is both the parent of
        // the Economy.* keys and the target of SU module "economy".
        su("Economy", "Economy", ECON, "Zeni: balances, payment and the economy commands. Off takes Trade, Auction, Bounty, Crates and Airdrops with it.", true);
        su("Economy.Trade", "Trade", ECON, "Player to player trading.", true);
        su("Economy.Auction", "Auction", ECON, "The auction house.", true);
        su("Economy.Bounty", "Bounty", ECON, "Bounties on players.", true);
        // The singular SU names "Crate" and "Airdrop" map to the plural keys "Economy.Crates" and
        // "Economy.Airdrops".
        su("Economy.Crates", "Crate", ECON, "Reward crates and their keys.", true);
        su("Economy.Airdrops", "Airdrop", ECON, "Airdrops.", true);

        // "Social" itself is a plain add entry, while each child below is mapped from an SU
        // module.
        add(
                "Social",
                SOCIAL,
                "Everything player-facing and social: chat, tab list, ranks, guilds, teleports, tasks.",
                true);
        su("Social.Chat", "Chat", SOCIAL, "Chat formatting, channels and mail.", true);
        su("Social.TabList", "TabList", SOCIAL, "The tab list header, footer and player formatting.", true);
        su("Social.Ranks", "Ranks", SOCIAL, "Ranks and the rank badges streamed to clients.", true);
        su("Social.Guilds", "Guilds", SOCIAL, "Guilds, claims, guild permissions and guild raids.", true);
        su("Social.Teleport", "Teleport", SOCIAL, "Homes, warps, tpa and the teleport commands.", true);
        su("Social.Tasks", "Tasks", SOCIAL, "The task board and its rewards.", true);
        su("Social.Patreon", "Patreon", SOCIAL, "Patreon supporter perks and crowns.", true);
        su("Social.Holograms", "Hologram", SOCIAL, "Holograms and the gif billboards.", true);

        // The "Content" parent has no SU mapping. Its children mix su, add and feature entries.
        add("Content", CONTENT, "All of the suite's own added content at once.", true);
        su("Content.Senzu", "Senzu", CONTENT, "Senzu beans, the senzu bag and the crop.", true);
        su("Content.SaibamanPets", "SaibamanPets", CONTENT, "Saibaman pets, their seeds and their tiers.", true);
        su("Content.Shrine", "Shrine", CONTENT, "The wish shrine block.", true);
        // The space pod and nimbus are switches of their own, not tied to an SU module.
        su("Content.Hoverbikes", "Hoverbikes", CONTENT,
                "The ridable hoverbikes and their curios chips. The nimbus and space pod are separate "
                        + "switches below.", true);
        // Declared with add, so neither suModuleKey nor suFeatureKey leads to this key or to
        // Content.Nimbus.
        add("Content.SpacePod", CONTENT,
                "The space pod chip: the curios chip that summons DMZ's own space pod.", true);
        add("Content.Nimbus", CONTENT,
                "The flying nimbus chip: the curios chip that summons DMZ's flying nimbus (the black "
                        + "nimbus for an evil alignment).", true);
        // The FormCosmetics, NpcRegions, Sparring and TpBoost entries follow the usual su pattern:
        // the SU module name is lower-cased and maps to the Content.* key.
        su("Content.FormCosmetics", "FormCosmetics", CONTENT, "Cosmetic form overrides and aura cosmetics.", true);
        su("Content.NpcRegions", "NpcRegions", CONTENT, "NPC regions and their populations.", true);
        su("Content.Sparring", "Sparring", CONTENT, "Sparring and the gravity chamber spars.", true);
        su("Content.TpBoost", "TpBoost", CONTENT, "Training point boosts.", true);
        // SU features rather than SU modules.
        feature("Content.MiniClone", "MiniClone", CONTENT,
                "The mini clone technique: a quest-earned move that summons miniature clones of the caster.",
                true);
        // feature entries land in SU_FEATURE_KEYS, not SU_MODULE_KEYS. suFeatureKey("prestige")
        // returns "Content.Prestige", while suModuleKey("prestige") returns null.
        feature("Content.Prestige", "Prestige", CONTENT,
                "Prestige: the reset ladder, its floor and its kits.", true);
        feature("Content.CharacterSlots", "CharacterSlots", CONTENT,
                "Multiple characters per player.", true);
        // The feature name "CustomNpcsEconomy" maps to the shorter key "Content.CnpcEconomy".
        feature("Content.CnpcEconomy", "CustomNpcsEconomy", CONTENT,
                "Paying CustomNPCs shops out of the Zeni economy.", true);

        // MutantNerf defaults off, leaving DMZ's mutant as it ships.
        add(
                "MutantNerf",
                TWEAKS,
                "Strips the mutant trait's payoff, so a mutant's numbers are a non-mutant's: no faster "
                        + "training points, no legendary form shortcut, no mastery bonus, no form power "
                        + "modifier. The trait itself stays (the lottery still runs, the effect icon still "
                        + "shows). Off, the default, leaves DragonMineZ's mutant untouched.",
                false);
        // The child defaults on while its parent defaults off. If "mutantnerf" is in the set
        // ClientModules holds, the prefix check there reports "MutantNerf.Joke" off despite this
        // true default.
        add(
                "MutantNerf.Joke",
                TWEAKS,
                "The joke line a new mutant sees (\"you are a mutant, do you feel special?\") in place of "
                        + "DMZ's congratulations. Off restores DMZ's own message. Only ever seen when "
                        + "MutantNerf is on.",
                true);

        // Instruments for chasing a live problem; all of them default off.
        add(
                "HitDiagnostics",
                DIAG,
                "Diagnoses \"cannot damage NPC\" reports: logs the exact gate (protection perm, guild "
                        + "claim, region flag, jail, freeze, spar, dungeon, raid, tournament or DMZ stun) "
                        + "that refused a player's hit on an entity, and enables the /rg hitcheck probe. "
                        + "Read-only, changes no gate's outcome. Off, the default: a normal server has no "
                        + "reason to carry the extra logging.",
                false);
        // No "Diagnostics" parent entry exists, so this key and TickSampler can only be switched
        // one by one. HitDiagnostics is a top-level key with no dotted prefix.
        add(
                "Diagnostics.EntityChurnWatch",
                DIAG,
                "Counts server-side entity construction and, by sampling, the call sites that drive it, "
                        + "to find what is burning entity objects on a laggy shard. Logs one report a "
                        + "minute (total, per-second rate, top classes, top call sites) to the server log. "
                        + "Read-only; hot path is one boolean when off.",
                false);
        // The last entry declared, so it comes last in entries().
        add(
                "Diagnostics.TickSampler",
                DIAG,
                "Samples the server thread's stack whenever a tick overruns 60ms and logs the worst "
                        + "offenders once a minute, a lightweight spark-free stand-in for finding what is "
                        + "stalling ticks. Read-only.",
                false);

        Collections.unmodifiableList(ENTRIES);
    }

    /**
     * The Entry keeps the key as written, and only the index key is lower-cased. Locale.ROOT keeps
     * the lower-casing independent of the server's default locale, for example a Turkish locale's
     * dotless i.
     */
    private static void add(String key, String group, String description, boolean def) {
        Entry entry = new Entry(key, group, description, def);
        ENTRIES.add(entry);
        BY_KEY.put(key.toLowerCase(Locale.ROOT), entry);
    }

    /**
     * The map keeps the key's original case as its value. A second su call with the same SU module
     * name replaces the earlier target, and LinkedHashMap keeps first-insertion order for
     * suModuleKeys().
     */
    private static void su(
            String key, String suModule, String group, String description, boolean def) {
        add(key, group, description, def);
        SU_MODULE_KEYS.put(suModule.toLowerCase(Locale.ROOT), key);
    }

    /**
     * The same pattern as su, but into the feature map, which no public method exposes as a whole.
     */
    private static void feature(
            String key, String suFeature, String group, String description, boolean def) {
        add(key, group, description, def);
        SU_FEATURE_KEYS.put(suFeature.toLowerCase(Locale.ROOT), key);
    }

    /**
     * A read-only view over the live list, in declaration order; callers cannot add or remove
     * entries through it.
     */
    public static List<Entry> entries() {
        return Collections.unmodifiableList(ENTRIES);
    }

    // Whether the catalogue declares the key, ignoring case.
    public static boolean isDeclared(String key) {
        // A null key gives false rather than throwing.
        return key != null && BY_KEY.containsKey(key.toLowerCase(Locale.ROOT));
    }

    /**
     * An undeclared or null key counts as on. For example, defaultFor("MUTANTNERF") finds the
     * entry and returns false, while defaultFor("Nope") finds nothing and returns true.
     */
    public static boolean defaultFor(String key) {
        Entry entry = key == null ? null : BY_KEY.get(key.toLowerCase(Locale.ROOT));
        return entry == null || entry.def();
    }

    // Our key for an SU module, or null when the catalogue does not manage it.
    public static String suModuleKey(String suModuleName) {
        // For example, suModuleKey("TABLIST") returns "Social.TabList", while a name recorded only
        // by feature, such as "prestige", returns null.
        return suModuleName == null ? null : SU_MODULE_KEYS.get(suModuleName.toLowerCase(Locale.ROOT));
    }

    /**
     * A read-only view keyed by lower-cased SU module name, in the order the su calls ran.
     */
    public static Map<String, String> suModuleKeys() {
        return Collections.unmodifiableMap(SU_MODULE_KEYS);
    }

    /**
     * A null name or one not registered through feature returns null. For example,
     * "characterslots" returns "Content.CharacterSlots".
     */
    public static String suFeatureKey(String suFeatureName) {
        return suFeatureName == null ? null : SU_FEATURE_KEYS.get(suFeatureName.toLowerCase(Locale.ROOT));
    }
}
