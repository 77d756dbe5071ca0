package net.bravotec.shuruisutilities.hub;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.bravotec.shuruisutilities.commons.network.NetworkUtils;
import net.bravotec.shuruisutilities.crate.Crate;
import net.bravotec.shuruisutilities.crate.CrateReward;
import net.bravotec.shuruisutilities.crate.ModuleCrate;

/** Server side of the in-game editors: fills an editor screen on the player's client. */
public final class EditorServer {
    private EditorServer() {}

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
        NetworkUtils.sendTo(new PacketEditorData("crate",
                List.of(crate.name, crate.displayName == null ? "" : crate.displayName, crate.keyItem, Integer.toString(crate.totalWeight())), rows), player);
    }
}
