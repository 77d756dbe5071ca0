package net.bravotec.shuruisutilities.commands.util;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A named set of items a player can claim with /kit: the items (id, count and tag), the seconds
 * between two claims, whether it can be claimed only once ever, and the permission groups
 * allowed to claim it (empty: everyone). Stored as JSON in the typed store's {@code Kit} folder.
 */
public class Kit {

    /** One stack of a kit; its tag (runes, names, enchantments) in text form, null when it has none. */
    public static class Entry {
        public String item;
        public int count;
        public String tag;
    }

    private String name;
    private final List<Entry> items = new ArrayList<>();
    private long cooldownSeconds;
    private boolean oneTime;
    private List<String> allowedGroups = new ArrayList<>();

    public Kit(String name, List<ItemStack> stacks, long cooldownSeconds) {
        this.name = name;
        this.cooldownSeconds = cooldownSeconds;
        for (ItemStack s : stacks) {
            Entry e = new Entry();
            e.item = ForgeRegistries.ITEMS.getKey(s.m_41720_()).toString();
            e.count = s.m_41613_();
            if (s.m_41782_()) e.tag = s.m_41783_().toString();
            items.add(e);
        }
    }

    public String getName() {
        return name;
    }

    /** Fresh stacks of the kit's items; an item no longer registered is left out. */
    public List<ItemStack> stacks() {
        List<ItemStack> out = new ArrayList<>();
        for (Entry e : items) {
            ResourceLocation id = ResourceLocation.m_135820_(e.item);
            if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) continue;
            Item item = ForgeRegistries.ITEMS.getValue(id);
            if (item == null) continue;
            ItemStack stack = new ItemStack(item, e.count);
            try {
                if (e.tag != null) stack.m_41751_(TagParser.m_129359_(e.tag));
            } catch (CommandSyntaxException ex) {
                // A tag broken by hand gives the plain item rather than none.
            }
            out.add(stack);
        }
        return out;
    }

    public long getCooldownSeconds() {
        return cooldownSeconds;
    }

    public boolean isOneTime() {
        return oneTime;
    }

    public void setOneTime(boolean oneTime) {
        this.oneTime = oneTime;
    }

    public List<String> getAllowedGroups() {
        return allowedGroups;
    }

    public void setAllowedGroups(List<String> groups) {
        this.allowedGroups = new ArrayList<>(groups);
    }
}
