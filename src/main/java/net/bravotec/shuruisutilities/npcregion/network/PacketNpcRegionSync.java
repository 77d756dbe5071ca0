/*
 * Carries NPC region rows from server to client as one message, registered on the suite's
 * client-bound channel with its encode and decode methods. Encoding writes the manage flag, a row
 * count, then each row's fields in a fixed order, and decoding reads them back in exactly that
 * order; the buffer holds no field names, so the two methods must change together. The vertical
 * bounds and display fields of a row are set after construction, both by senders and by decode.
 */
package net.bravotec.shuruisutilities.npcregion.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/**
 * Server to client: every NPC region box with its region's display info, for the border overlay,
 * the region HUD and the map; {@code canManage} unlocks the client's editing tools.
 */
public class PacketNpcRegionSync {

    /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketNpcRegionSync.class, PacketNpcRegionSync::encode, PacketNpcRegionSync::decode);
    }

    /** One box of a region. */
    public static class Row {
        public final String name, dim;
        public final int minX, minZ, maxX, maxZ;
        public final String entity;
        public final int totalCap, tpMin, tpMax, balMin, balMax;
        /**
         * Not taken by the constructor, so they stay 0 unless set afterwards; decode fills them in
         * after building the row.
         */
        public int minY, maxY;
        /**
         * Start empty, so a row given only its box and rewards still sends empty texts.
         */
        public String title = "", description = "", difficulty = "", color = "";
        public boolean showTitle, showHud;

        public Row(String name, String dim, int minX, int minZ, int maxX, int maxZ, String entity,
                   int totalCap, int tpMin, int tpMax, int balMin, int balMax) {
            this.name = name; this.dim = dim;
            this.minX = minX; this.minZ = minZ; this.maxX = maxX; this.maxZ = maxZ;
            this.entity = entity; this.totalCap = totalCap;
            this.tpMin = tpMin; this.tpMax = tpMax; this.balMin = balMin; this.balMax = balMax;
        }

        @Override
        public String toString() {
            // A row for region camp in the overworld from 0,60,0 to 15,80,15 with zombies capped
            // at 5 reads "camp@minecraft:overworld[0,60,0..15,80,15] minecraft:zombie x5".
            return name + "@" + dim + "[" + minX + "," + minY + "," + minZ + ".." + maxX + "," + maxY + "," + maxZ + "] "
                    + entity + " x" + totalCap;
        }
    }

    public final List<Row> rows;
    public final boolean canManage;

    public PacketNpcRegionSync(List<Row> rows, boolean canManage) {
        this.rows = rows;
        this.canManage = canManage;
    }

    public static void encode(PacketNpcRegionSync msg, FriendlyByteBuf buf) {
        // The flag goes first and the count second, the order decode reads them in.
        buf.writeBoolean(msg.canManage);
        buf.writeVarInt(msg.rows.size());
        for (Row r : msg.rows) {
            buf.writeUtf(r.name); buf.writeUtf(r.dim);
            buf.writeInt(r.minX); buf.writeInt(r.minY); buf.writeInt(r.minZ);
            buf.writeInt(r.maxX); buf.writeInt(r.maxY); buf.writeInt(r.maxZ);
            buf.writeUtf(r.entity);
            buf.writeInt(r.totalCap); buf.writeInt(r.tpMin); buf.writeInt(r.tpMax); buf.writeInt(r.balMin); buf.writeInt(r.balMax);
            buf.writeUtf(r.title); buf.writeUtf(r.description); buf.writeUtf(r.difficulty); buf.writeUtf(r.color);
            buf.writeBoolean(r.showTitle); buf.writeBoolean(r.showHud);
        }
    }

    public static PacketNpcRegionSync decode(FriendlyByteBuf buf) {
        boolean canManage = buf.readBoolean();
        List<Row> rows = new ArrayList<>();
        // Counts down from the sent total, so a count of zero gives an empty list.
        for (int n = buf.readVarInt(); n > 0; n--) {
            String name = buf.readUtf(), dim = buf.readUtf();
            int minX = buf.readInt(), minY = buf.readInt(), minZ = buf.readInt();
            int maxX = buf.readInt(), maxY = buf.readInt(), maxZ = buf.readInt();
            // Java evaluates arguments left to right, so the entity string and the five ints are
            // read in the order encode wrote them: cap, TP range, then currency range.
            Row r = new Row(name, dim, minX, minZ, maxX, maxZ, buf.readUtf(),
                    buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
            // Y bounds were read before the entity but fit no constructor slot, so they are set
            // here.
            r.minY = minY; r.maxY = maxY;
            r.title = buf.readUtf(); r.description = buf.readUtf(); r.difficulty = buf.readUtf(); r.color = buf.readUtf();
            r.showTitle = buf.readBoolean(); r.showHud = buf.readBoolean();
            rows.add(r);
        }
        return new PacketNpcRegionSync(rows, canManage);
    }
}
