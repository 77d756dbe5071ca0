package net.bravotec.shuruisutilities.hub;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;

/**
 * Server to client: the contents of one editor panel, named by its screen id: a list of meta
 * strings and rows of strings. The screen's buttons answer with {@link PacketEditorAction}.
 */
public record PacketEditorData(String editor, List<String> meta, List<List<String>> rows) {

    /** Puts the message on the suite's channel; NetworkUtils.init calls it at the start. */
    public static void register() {
        NetworkUtils.toClient(PacketEditorData.class, PacketEditorData::encode, PacketEditorData::decode);
    }

    public static void encode(PacketEditorData msg, FriendlyByteBuf buf) {
        buf.writeUtf(msg.editor);
        writeList(buf, msg.meta);
        buf.writeVarInt(msg.rows.size());
        for (List<String> row : msg.rows) writeList(buf, row);
    }

    public static PacketEditorData decode(FriendlyByteBuf buf) {
        String editor = buf.readUtf();
        List<String> meta = readList(buf);
        List<List<String>> rows = new ArrayList<>();
        for (int i = buf.readVarInt(); i > 0; i--) rows.add(readList(buf));
        return new PacketEditorData(editor, meta, rows);
    }

    private static void writeList(FriendlyByteBuf buf, List<String> list) {
        buf.writeVarInt(list.size());
        for (String s : list) buf.writeUtf(s == null ? "" : s);
    }

    private static List<String> readList(FriendlyByteBuf buf) {
        List<String> out = new ArrayList<>();
        for (int i = buf.readVarInt(); i > 0; i--) out.add(buf.readUtf());
        return out;
    }
}
