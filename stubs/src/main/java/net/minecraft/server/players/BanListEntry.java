// Stand-in for the host's ban entry: when, by whom, until when, why.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import org.jetbrains.annotations.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BanListEntry<T> extends StoredUserEntry<T> {
    /** f_10943_: DATE_FORMAT of the list files. */
    public static final SimpleDateFormat f_10943_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);
    private static final String FOREVER = "forever";

    protected final Date created;
    protected final String source;
    @Nullable
    protected final Date expires;
    protected final String reason;

    public BanListEntry(@Nullable T user, @Nullable Date created, @Nullable String source, @Nullable Date expires, @Nullable String reason) {
        super(user);
        this.created = created == null ? new Date() : created;
        this.source = source == null ? "(Unknown)" : source;
        this.expires = expires;
        this.reason = reason == null ? "Banned by an operator." : reason;
    }

    protected BanListEntry(@Nullable T user, JsonObject json) {
        this(user, date(json, "created"), json.has("source") ? json.get("source").getAsString() : null,
                date(json, "expires"), json.has("reason") ? json.get("reason").getAsString() : null);
    }

    @Nullable
    private static Date date(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).getAsString().equals(FOREVER)) return null;
        try {
            synchronized (f_10943_) {
                return f_10943_.parse(json.get(key).getAsString());
            }
        } catch (ParseException e) {
            return null;
        }
    }

    /** m_10961_: getExpires, null for a ban without end. */
    @Nullable
    public Date m_10961_() {
        return expires;
    }

    /** m_10962_: getReason. */
    public String m_10962_() {
        return reason;
    }

    public String getSource() {
        return source;
    }

    @Override
    boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }

    @Override
    protected void serialize(JsonObject out) {
        synchronized (f_10943_) {
            out.addProperty("created", f_10943_.format(created));
            out.addProperty("expires", expires == null ? FOREVER : f_10943_.format(expires));
        }
        out.addProperty("source", source);
        out.addProperty("reason", reason);
    }
}
