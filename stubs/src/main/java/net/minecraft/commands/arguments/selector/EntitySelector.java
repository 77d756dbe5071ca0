// Stand-in for the host's entity selector: a player name, or @a/@p/@r/@s/@e with [option=value,...].
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Predicate;

public class EntitySelector {
    static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));
    static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION = new DynamicCommandExceptionType(o -> new LiteralMessage("Unknown option '" + o + "'"));
    static final DynamicCommandExceptionType ERROR_BAD_VALUE = new DynamicCommandExceptionType(o -> new LiteralMessage("Invalid value '" + o + "'"));
    static final SimpleCommandExceptionType ERROR_EXPECTED_END = new SimpleCommandExceptionType(new LiteralMessage("Expected end of options"));

    @Nullable
    private final String playerName;
    private final char kind;
    private final List<Predicate<Entity>> filters = new ArrayList<>();
    private int limit = Integer.MAX_VALUE;
    private String sort = "arbitrary";
    @Nullable
    private Double minDistance;
    @Nullable
    private Double maxDistance;
    @Nullable
    private Double x;
    @Nullable
    private Double y;
    @Nullable
    private Double z;
    private boolean typeIsPlayer;

    private EntitySelector(@Nullable String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    /** Reads a selector or a name at the reader's cursor. */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != '@') {
            int start = reader.getCursor();
            // Names only: Minecraft also takes an entity UUID here and finds any entity by it.
            String name = reader.readUnquotedString();
            if (name.isEmpty()) {
                reader.setCursor(start);
                throw new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID")).createWithContext(reader);
            }
            EntitySelector s = new EntitySelector(name, 'n');
            s.limit = 1;
            s.typeIsPlayer = true;
            return s;
        }
        reader.skip();
        if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
        char kind = reader.read();
        EntitySelector s = new EntitySelector(null, kind);
        switch (kind) {
            case 'p', 'r' -> {
                s.limit = 1;
                s.typeIsPlayer = true;
                s.sort = kind == 'p' ? "nearest" : "random";
            }
            case 'a' -> s.typeIsPlayer = true;
            case 's' -> s.limit = 1;
            case 'e' -> {
            }
            default -> {
                reader.setCursor(reader.getCursor() - 1);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            }
        }
        if (reader.canRead() && reader.peek() == '[') s.readOptions(reader);
        return s;
    }

    private void readOptions(StringReader reader) throws CommandSyntaxException {
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            skipSpaces(reader);
            String key = reader.readUnquotedString();
            skipSpaces(reader);
            if (!reader.canRead() || reader.read() != '=') throw ERROR_EXPECTED_END.createWithContext(reader);
            skipSpaces(reader);
            boolean negate = reader.canRead() && reader.peek() == '!';
            if (negate) reader.skip();
            String value = reader.canRead() && reader.peek() == '"' ? reader.readQuotedString() : readValue(reader);
            apply(key, value, negate, reader);
            skipSpaces(reader);
            if (reader.canRead() && reader.peek() == ',') reader.skip();
            else if (!reader.canRead() || reader.peek() != ']') throw ERROR_EXPECTED_END.createWithContext(reader);
        }
        if (!reader.canRead()) throw ERROR_EXPECTED_END.createWithContext(reader);
        reader.skip();
    }

    private static void skipSpaces(StringReader reader) {
        while (reader.canRead() && reader.peek() == ' ') reader.skip();
    }

    private static String readValue(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private void apply(String key, String value, boolean negate, StringReader reader) throws CommandSyntaxException {
        try {
            switch (key) {
                // Minecraft rejects a limit below 1; this stub takes any int.
                case "limit" -> limit = Integer.parseInt(value);
                // Minecraft allows only nearest, furthest, random and arbitrary and throws on any
                // other; here another word keeps the order as found.
                case "sort" -> sort = value;
                case "x" -> x = Double.parseDouble(value);
                case "y" -> y = Double.parseDouble(value);
                case "z" -> z = Double.parseDouble(value);
                case "distance" -> {
                    int dots = value.indexOf("..");
                    if (dots < 0) {
                        // Minecraft rejects negative distances; they are accepted here.
                        minDistance = maxDistance = Double.parseDouble(value);
                    } else {
                        if (dots > 0) minDistance = Double.parseDouble(value.substring(0, dots));
                        if (dots + 2 < value.length()) maxDistance = Double.parseDouble(value.substring(dots + 2));
                    }
                }
                case "name" -> filters.add(e -> e.m_7755_().getString().equals(value) != negate);
                case "tag" -> filters.add(e -> (value.isEmpty() ? e.m_19880_().isEmpty() : e.m_19880_().contains(value)) != negate);
                case "type" -> {
                    EntityType<?> type = EntityType.m_20632_(value).orElseThrow(() -> ERROR_BAD_VALUE.createWithContext(reader, value));
                    if (type == EntityType.f_20532_ && !negate) typeIsPlayer = true;
                    filters.add(e -> (e.m_6095_() == type) != negate);
                }
                case "gamemode" -> {
                    GameType mode = GameType.m_46402_(value, null);
                    if (mode == null) throw ERROR_BAD_VALUE.createWithContext(reader, value);
                    filters.add(e -> e instanceof ServerPlayer p && (p.f_8941_.m_9290_() == mode) != negate);
                }
                // Options Minecraft also has, such as dx, dy, dz, team, scores, level, nbt and
                // advancements, throw as unknown here.
                default -> throw ERROR_UNKNOWN_OPTION.createWithContext(reader, key);
            }
        } catch (NumberFormatException e) {
            throw ERROR_BAD_VALUE.createWithContext(reader, value);
        }
    }

    /** Whether only players can match. */
    public boolean includesPlayersOnly() {
        return typeIsPlayer;
    }

    /** Whether this is @s, which is checked when the command runs. */
    public boolean isSelf() {
        return kind == 's';
    }

    /** The most entities this selector can match. */
    public int maxResults() {
        return limit;
    }

    /** The entities matched, seen from the source. */
    public List<Entity> findEntities(CommandSourceStack source) {
        // Minecraft refuses @ selectors to sources without permission to use them (by default
        // below level 2) when finding entities; this stub never checks.
        if (playerName != null) {
            ServerPlayer p = source.m_81377_().m_6846_().m_11255_(playerName);
            return p == null ? List.of() : List.of(p);
        }
        if (kind == 's') {
            Entity self = source.m_81373_();
            return self != null && matches(self, source.m_81371_()) ? List.of(self) : List.of();
        }
        Vec3 origin = new Vec3(x != null ? x : source.m_81371_().f_82479_, y != null ? y : source.m_81371_().f_82480_,
                z != null ? z : source.m_81371_().f_82481_);
        List<Entity> out = new ArrayList<>();
        if (typeIsPlayer) {
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) if (matches(p, origin)) out.add(p);
        } else {
            for (ServerLevel level : source.m_81377_().m_129785_()) {
                for (Entity e : level.m_8583_()) if (matches(e, origin)) out.add(e);
            }
        }
        switch (sort) {
            case "nearest" -> out.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(origin)));
            case "furthest" -> out.sort(Comparator.comparingDouble(e -> -e.m_20182_().m_82557_(origin)));
            case "random" -> Collections.shuffle(out, new Random());
            default -> {
            }
        }
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    private boolean matches(Entity e, Vec3 origin) {
        if (!e.m_6084_() && !(e instanceof ServerPlayer)) return false;
        if (minDistance != null || maxDistance != null) {
            double d = Math.sqrt(e.m_20182_().m_82557_(origin));
            if (minDistance != null && d < minDistance) return false;
            if (maxDistance != null && d > maxDistance) return false;
        }
        for (Predicate<Entity> f : filters) if (!f.test(e)) return false;
        return true;
    }

    /** The players matched; other entities are skipped. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    @Override
    public String toString() {
        return playerName != null ? playerName : "@" + kind + " sort=" + sort.toLowerCase(Locale.ROOT);
    }
}
