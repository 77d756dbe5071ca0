package net.bravotec.shuruisutilities.permissions.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.bravotec.shuruisutilities.api.APIRegistry;
import net.bravotec.shuruisutilities.api.permissions.Zone;

/**
 * The permissions editor as a six-row chest menu, opened by {@link PermGuiManager#open}: a page of
 * the group list, or one group's prefix, suffix, priority and parents. Each entry is an item named
 * after what it shows; the items cannot be taken out.
 */
public class PermGuiMenu extends AbstractContainerMenu {

    /** Which screen of the editor the menu shows. */
    public enum Screen {
        GROUP_LIST,
        GROUP_EDIT
    }

    private static final int ROWS = 6;
    /** Groups on one page; the bottom row stays free. */
    private static final int PAGE_SIZE = 45;

    private final SimpleContainer view = new SimpleContainer(ROWS * 9);

    public PermGuiMenu(int id, Inventory inventory, Screen screen, String group, int page) {
        super(MenuType.f_39962_, id);
        if (screen == Screen.GROUP_LIST) {
            List<String> groups = new ArrayList<>();
            for (String g : APIRegistry.perms.getServerZone().getGroups()) {
                if (!Zone.isHiddenGroup(g)) {
                    groups.add(g);
                }
            }
            groups.sort(String::compareToIgnoreCase);
            for (int i = 0; i < PAGE_SIZE && page * PAGE_SIZE + i < groups.size(); i++) {
                entry(i, groups.get(page * PAGE_SIZE + i));
            }
        } else {
            entry(4, group);
            entry(19, "Prefix: " + property(group, "su.internal.prefix"));
            entry(21, "Suffix: " + property(group, "su.internal.suffix"));
            entry(23, "Priority: " + property(group, "su.internal.group.priority"));
            entry(25, "Parents: " + property(group, "su.internal.group.parents"));
        }
        for (int i = 0; i < ROWS * 9; i++) {
            m_38897_(new Slot(view, i, 8 + i % 9 * 18, 18 + i / 9 * 18) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean m_8010_(Player player) {
                    return false;
                }
            });
        }
    }

    private void entry(int slot, String name) {
        view.m_6836_(slot, new ItemStack(Items.f_42686_).m_41714_(Component.m_237113_(name)));
    }

    private static String property(String group, String node) {
        String value = APIRegistry.perms.getGroupPermissionProperty(group, node);
        return value == null || value.isEmpty() ? "(none)" : value;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Shift-click moves nothing out of the editor.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
