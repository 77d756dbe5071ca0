/*
 * Records every command typed by a real player into a shared database table and reads those
 * records back a page at a time. onCommand runs after all other listeners and does nothing while
 * the shard network is inactive or when the source is not a non-fake player. It takes everything
 * it needs on the calling thread, classifies the outcome, and hands the insert to the table's
 * background submit. lookup runs a paged query, newest first, and maps each row into an Entry,
 * which it hands to the row or error callback.
 */
package net.bravotec.shuruisutilities.shard;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.tree.CommandNode;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every command a player types on any server of the network, with its outcome and where they stood,
 * in one shared table that /commandlookup reads.
 */
@Mod.EventBusSubscriber(modid = "dmz_ragnarok")
public final class ShardCommandLog {

    /**
     * The two indexes serve lookup's match on uuid or name. Dimension and coordinates may be NULL,
     * which is why Entry holds them as Integer.
     */
    private static final ShardTable TABLE = new ShardTable("command_log", ""
            + "  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
            + "  created_at DATETIME(3) NOT NULL,"
            + "  player_uuid CHAR(36) NOT NULL,"
            + "  player_name VARCHAR(32) NOT NULL,"
            + "  shard VARCHAR(64) NOT NULL,"
            + "  outcome VARCHAR(24) NOT NULL,"
            + "  command TEXT NOT NULL,"
            + "  dimension VARCHAR(96) NULL,"
            + "  x INT NULL, y INT NULL, z INT NULL,"
            + "  INDEX idx_player (player_uuid), INDEX idx_name (player_name)");

    private ShardCommandLog() {}

    /** One logged command, as /commandlookup prints it. */
    public static final class Entry {
        public Timestamp createdAt;
        public String shard;
        public String outcome;
        public String command;
        public String dimension;
        /**
         * Integer rather than int, so a NULL column read through getObject stays null instead of
         * becoming 0.
         */
        public Integer x;
        public Integer y;
        public Integer z;
    }

    public static boolean available() {
        return ShardSync.active();
    }

    /** Last of all listeners: a command another listener cancelled (forwarded, refused) never ran here. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCommand(CommandEvent event) {
        if (!ShardSync.active()) return;
        ParseResults<CommandSourceStack> parse = event.getParseResults();
        CommandSourceStack src = parse.getContext().getSource();
        if (!(src.m_81373_() instanceof ServerPlayer player) || player instanceof FakePlayer) return;
        // Trimming and then dropping one leading slash turns " /tp a b" into "tp a b", the form
        // that outcome's first-word lookup expects.
        String command = parse.getReader().getString().trim();
        if (command.startsWith("/")) command = command.substring(1);
        String outcome = outcome(parse, command);
        UUID id = player.m_20148_();
        String name = player.m_36316_().getName();
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        // Math.floor sends negative positions to the block that contains them: x = -0.5 floors to
        // -1, where a plain int cast would give 0.
        int x = (int) Math.floor(player.m_20185_()), y = (int) Math.floor(player.m_20186_()),
                z = (int) Math.floor(player.m_20189_());
        String shard = ShardConfig.get().serverId;
        // The time is taken here, so created_at is the moment the command was typed, not when the
        // queued insert ran.
        long now = System.currentTimeMillis();
        // The lambda needs an effectively final copy because command is reassigned above. The task
        // uses only these locals and never reads live player state.
        String line = command;
        TABLE.submit("log a command of " + name, c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + TABLE.name()
                    + " (created_at, player_uuid, player_name, shard, outcome, command, dimension, x, y, z)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setTimestamp(1, new Timestamp(now));
                ps.setString(2, id.toString());
                ps.setString(3, name);
                ps.setString(4, shard);
                ps.setString(5, outcome);
                ps.setString(6, line);
                ps.setString(7, dimension);
                ps.setInt(8, x);
                ps.setInt(9, y);
                ps.setInt(10, z);
                ps.executeUpdate();
            }
        });
    }

    /**
     * OK when the line parsed to a command; NO_PERMISSION when its first word is a command this player
     * may not use; UNKNOWN_COMMAND when it is no command; SYNTAX_ERROR for the rest.
     */
    private static String outcome(ParseResults<CommandSourceStack> parse, String command) {
        // The whole input was consumed and an executable command was bound, so the parse
        // succeeded.
        if (!parse.getReader().canRead() && parse.getContext().getCommand() != null) return "OK";
        // The split limit of 2 keeps only the first word: "give @s stone" yields "give".
        String root = command.split(" ", 2)[0];
        CommandNode<CommandSourceStack> node = parse.getContext().getSource().m_81377_().m_129892_()
                .m_82094_().getRoot().getChild(root);
        if (node == null) return "UNKNOWN_COMMAND";
        // The root command exists, so a usable node means the arguments were wrong, and an
        // unusable one means the player lacks permission.
        return node.canUse(parse.getContext().getSource()) ? "SYNTAX_ERROR" : "NO_PERMISSION";
    }

    /** Newest first, by id or (case-insensitively) by name; the answer comes on a background thread. */
    public static void lookup(UUID id, String name, int limit, int offset, Consumer<List<Entry>> rows,
                              Consumer<Throwable> error) {
        // The OR also returns rows logged under another name for the same UUID, or under another
        // UUID for the same name. id DESC orders rows that share a created_at millisecond, so
        // pages given by offset stay stable.
        TABLE.lookup("SELECT created_at, shard, outcome, command, dimension, x, y, z FROM " + TABLE.name()
                + " WHERE player_uuid = ? OR LOWER(player_name) = LOWER(?)"
                + " ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?", id, name, limit, offset, rs -> {
            Entry e = new Entry();
            e.createdAt = rs.getTimestamp(1);
            e.shard = rs.getString(2);
            e.outcome = rs.getString(3);
            e.command = rs.getString(4);
            e.dimension = rs.getString(5);
            e.x = (Integer) rs.getObject(6);
            e.y = (Integer) rs.getObject(7);
            e.z = (Integer) rs.getObject(8);
            return e;
        }, rows, error);
    }
}
