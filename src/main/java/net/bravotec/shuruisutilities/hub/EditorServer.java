package net.bravotec.shuruisutilities.hub;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.crate.Crate;
import net.bravotec.shuruisutilities.crate.CrateManager;
import net.bravotec.shuruisutilities.crate.CrateReward;
import net.bravotec.shuruisutilities.crate.ModuleCrate;

/** Server side of the in-game editors: fills an editor screen on the player's client and takes its edits. */
public final class EditorServer {
    private EditorServer() {}

    public static final String CRATE_SCREEN = "crate";

    /**
     * Opens the crate editor: meta is [name, display name, key item, total weight], one row per
     * reward [index, description, weight], in the order /crate removeitem counts them.
     */
    public static void sendCrate(ServerPlayer player, String crateName) {
        Crate crate = ModuleCrate.getManager() == null ? null : ModuleCrate.getManager().getCrate(crateName);
        if (crate == null) return;
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < crate.rewards.size(); i++) {
            CrateReward r = crate.rewards.get(i);
            rows.add(List.of(Integer.toString(i), r.describe(), Integer.toString(r.weight)));
        }
        NetworkUtils.sendTo(new PacketEditorData(CRATE_SCREEN,
                List.of(crate.name, crate.displayName == null ? "" : crate.displayName, crate.keyItem, Integer.toString(crate.totalWeight())), rows), player);
    }

    /**
     * The crate editor's buttons, for holders of su.crate.admin; the first argument names the crate:
     * "display" &lt;text...&gt;, "key" &lt;item id&gt;, "weight" &lt;index&gt; &lt;weight&gt; and "remove"
     * &lt;index&gt; change and save it, then the editor shows it again. Input that does not fit changes nothing.
     */
    public static void crateAction(ServerPlayer player, String action, List<String> args) {
        CrateManager manager = ModuleCrate.getManager();
        if (manager == null || args.isEmpty() || !HubServer.has(player, ModuleCrate.PERM_ADMIN)) return;
        Crate crate = manager.getCrate(args.get(0));
        if (crate == null) return;
        try {
            switch (action) {
                case "display" -> crate.displayName = String.join(" ", args.subList(1, args.size()));
                case "key" -> {
                    ResourceLocation item = ResourceLocation.m_135820_(args.get(1));
                    if (item != null && ForgeRegistries.ITEMS.containsKey(item)) crate.keyItem = item.toString();
                }
                case "weight" -> {
                    // At least 1, as /crate additem and addcommand take it.
                    int weight = Integer.parseInt(args.get(2));
                    if (weight >= 1) crate.rewards.get(Integer.parseInt(args.get(1))).weight = weight;
                }
                case "remove" -> crate.rewards.remove(Integer.parseInt(args.get(1)));
                default -> { }
            }
        } catch (IndexOutOfBoundsException | NumberFormatException badInput) {
            // The editor shows the crate as it still is.
        }
        manager.save();
        sendCrate(player, crate.name);
    }
}
