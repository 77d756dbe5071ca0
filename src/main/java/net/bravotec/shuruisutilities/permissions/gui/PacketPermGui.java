/*
 * Carries one editor screen from server to client: encode writes the mode as a varint, then the
 * seven string fields, then the group and category lists and the node rows, each list as a varint
 * count and its strings. Decode reads the same sequence into a new PermGuiData, so the two methods
 * must change together.
 */
package net.bravotec.shuruisutilities.permissions.gui;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Server to client: one screen of the permissions editor.
 */
public class PacketPermGui {

    public final PermGuiData data;

    public PacketPermGui(PermGuiData data) {
        this.data = data;
    }

    public static void encode(PacketPermGui msg, FriendlyByteBuf buf) {
        PermGuiData d = msg.data;
        buf.writeVarInt(d.mode);
        // This order must match the reads in decode, which assign by position.
        for (String s : new String[] { d.group, d.context, d.prefix, d.suffix, d.priority, d.parents, d.rank }) {
            buf.writeUtf(s);
        }
        writeList(buf, d.groups);
        writeList(buf, d.categories);
        buf.writeVarInt(d.perms.size());
        for (String[] row : d.perms) {
            // Each row is its own counted list, so a row of {node, value, description} goes out as
            // 3 followed by three strings.
            writeList(buf, List.of(row));
        }
    }

    public static PacketPermGui decode(FriendlyByteBuf buf) {
        PermGuiData d = new PermGuiData();
        d.mode = buf.readVarInt();
        d.group = buf.readUtf();
        d.context = buf.readUtf();
        d.prefix = buf.readUtf();
        d.suffix = buf.readUtf();
        d.priority = buf.readUtf();
        d.parents = buf.readUtf();
        d.rank = buf.readUtf();
        readList(buf, d.groups);
        readList(buf, d.categories);
        for (int i = buf.readVarInt(); i > 0; i--) {
            List<String> row = new java.util.ArrayList<>();
            readList(buf, row);
            d.perms.add(row.toArray(new String[0]));
        }
        return new PacketPermGui(d);
    }

    private static void writeList(FriendlyByteBuf buf, List<String> list) {
        buf.writeVarInt(list.size());
        for (String s : list) {
            buf.writeUtf(s);
        }
    }

    private static void readList(FriendlyByteBuf buf, List<String> into) {
        // Appends to the given list, so a count of zero leaves it as it was.
        for (int i = buf.readVarInt(); i > 0; i--) {
            into.add(buf.readUtf());
        }
    }
}
