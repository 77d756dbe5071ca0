/*
 * Opens a numbered chest menu that is backed by the player's persisted tag. processCommandPlayer
 * picks the vault (1 when none is given) and fixes the row count. It then opens a ChestMenu over a
 * VaultContainer. That container reads its slots from the tag when it is built and rewrites that
 * vault's whole entry in m_6596_.
 */
package net.bravotec.shuruisutilities.commands.item;

import java.util.List;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.bravotec.shuruisutilities.api.permissions.DefaultPermissionLevel;
import net.bravotec.shuruisutilities.core.commands.ShuruisUtilitiesCommandBuilder;
import net.bravotec.shuruisutilities.util.PlayerUtil;

import org.jetbrains.annotations.NotNull;

/**
 * {@code /pv [vault]}: opens one of the player's virtual chests. Vault n is entry n-1 of the list
 * {@code VirtualChestItems} in the player's persisted tag (each entry a list of item compounds),
 * written back whenever the chest's contents change, so it travels with the player's data.
 */
public class CommandVirtualchest extends ShuruisUtilitiesCommandBuilder {

    /** Rows of every virtual chest. */
    public static int rowCount = 6;
    /** The chest menu of each height, index rows-1. */
    public static final List<MenuType<?>> chestTypes = List.of(MenuType.f_39957_, MenuType.f_39958_, MenuType.f_39959_,
            MenuType.f_39960_, MenuType.f_39961_, MenuType.f_39962_);
    /** What the chest is called in titles. */
    public static String name = "Vault";

    /**
     * Key of the list of vault lists in the persisted tag.
     */
    private static final String KEY = "VirtualChestItems";

    public CommandVirtualchest(boolean enabled) {
        super(enabled);
    }

    @Override
    @NotNull
    public String getPrimaryAlias() {
        return "pv";
    }

    @Override
    public String @NotNull [] getDefaultSecondaryAliases() {
        return new String[] {"virtualchest", "vchest"};
    }

    @Override
    public boolean canConsoleUseCommand() {
        return false;
    }

    @Override
    public DefaultPermissionLevel getPermissionLevel() {
        return DefaultPermissionLevel.ALL;
    }

    @Override
    public LiteralArgumentBuilder<CommandSourceStack> setExecution() {
        // The vault argument is limited to 1 through 9, and a bare /pv runs as "first".
        return baseBuilder.then(Commands.m_82129_("vault", IntegerArgumentType.integer(1, 9))
                        .executes(ctx -> execute(ctx, "vault")))
                .executes(ctx -> execute(ctx, "first"));
    }

    @Override
    public int processCommandPlayer(CommandContext<CommandSourceStack> ctx, String params) {
        ServerPlayer player = getServerPlayer(ctx.getSource());
        int vault = params.equals("vault") ? IntegerArgumentType.getInteger(ctx, "vault") : 1;
        // rowCount is read once, so the container size and the menu type below agree. rowCount
        // must be 1 to 6, or chestTypes.get fails.
        int rows = rowCount;
        // Nine slots per row; for example, 6 rows give 54 slots.
        SimpleContainer chest = new VaultContainer(player, vault, rows * 9);
        player.m_5893_(new SimpleMenuProvider((id, inv, p) -> new ChestMenu(chestTypes.get(rows - 1), id, inv, chest, rows),
                Component.m_237113_(name + " #" + vault)));
        return 1;
    }

    /** A vault's items, loaded from the player's tag and saved back on every change. */
    private static final class VaultContainer extends SimpleContainer {
        private final ServerPlayer owner;
        private final int vault;

        VaultContainer(ServerPlayer owner, int vault, int size) {
            super(size);
            this.owner = owner;
            this.vault = vault;
            // Nothing is created here; a player with no stored vault gets an empty chest.
            ListTag vaults = PlayerUtil.getPersistedTag(owner, false).m_128437_(KEY, 9);
            if (vault - 1 < vaults.size()) {
                ListTag stored = vaults.m_128744_(vault - 1);
                // Slots load by index, and any entries stored beyond size are not read.
                for (int i = 0; i < stored.size() && i < size; i++) items.set(i, ItemStack.m_41712_(stored.m_128728_(i)));
            }
        }

        @Override
        public void m_6596_() {
            super.m_6596_();
            CompoundTag tag = PlayerUtil.getPersistedTag(owner, true);
            ListTag vaults = tag.m_128437_(KEY, 9);
            while (vaults.size() < vault) vaults.add(new ListTag());
            ListTag stored = new ListTag();
            // Every slot is written in order, including those the emptiness test would reject, so
            // index i loads back into slot i.
            for (ItemStack s : items) stored.add(s.m_41739_(new CompoundTag()));
            vaults.set(vault - 1, stored);
            // The list is put back under KEY so a newly made list becomes part of the tag.
            tag.m_128365_(KEY, vaults);
        }
    }
}
