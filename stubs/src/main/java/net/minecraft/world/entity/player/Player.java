// Stand-in for the host's player: a living entity with a game profile, inventory, ender chest, food and menus.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

import java.util.OptionalInt;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final SimpleContainer enderChest = new SimpleContainer(27);
    private final FoodData foodData = new FoodData();
    /** f_36095_: inventoryMenu. */
    public final InventoryMenu f_36095_;
    /** f_36096_: containerMenu, the menu open now. */
    public AbstractContainerMenu f_36096_;
    private Component displayname;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory, this);
        this.f_36096_ = f_36095_;
    }

    /** m_36316_: getGameProfile. */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    /** m_150109_: getInventory. */
    public Inventory m_150109_() {
        return inventory;
    }

    /** m_36327_: getEnderChestInventory. */
    public SimpleContainer m_36327_() {
        return enderChest;
    }

    /** m_36324_: getFoodData. */
    public FoodData m_36324_() {
        return foodData;
    }

    @Override
    public ItemStack m_21205_() {
        return inventory.m_36056_();
    }

    @Override
    protected void setMainHand(ItemStack stack) {
        inventory.f_35974_.set(inventory.f_35977_, stack);
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    /** m_5446_: getDisplayName, the name the NameFormat listeners last gave, in the team's colour. */
    @Override
    public Component m_5446_() {
        if (displayname == null) refreshDisplayName();
        return PlayerTeam.m_83348_(m_5647_(), displayname);
    }

    /** Asks the NameFormat listeners for the display name again. */
    public void refreshDisplayName() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        displayname = event.getDisplayname();
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }

    /** m_5647_: getTeam on the server's scoreboard. */
    @Nullable
    public PlayerTeam m_5647_() {
        return m_20194_() == null ? null : m_20194_().m_129896_().m_83500_(m_6302_());
    }

    /** m_7500_: isCreative. */
    public abstract boolean m_7500_();

    /** m_5661_: displayClientMessage, in chat or above the hotbar. */
    public abstract void m_5661_(Component message, boolean actionBar);

    /** m_36176_: drop a stack in front of the player; ItemTossEvent comes first, and cancelling it keeps the item out of the world. */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_() || m_9236_() == null) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) return null;
        m_9236_().m_7967_(item);
        return item;
    }

    /** m_5893_: openMenu; the id of the opened menu, empty when none was made. */
    public abstract OptionalInt m_5893_(@Nullable MenuProvider provider);

    /** m_6915_: closeContainer, back to the inventory menu. */
    public void m_6915_() {
        f_36096_ = f_36095_;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128365_("EnderItems", enderChest.m_7927_());
        foodData.m_38719_(tag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        enderChest.m_7797_(tag.m_128437_("EnderItems", 10));
        foodData.m_38715_(tag);
    }

    /** What keeps a player from sleeping in a bed. */
    public enum BedSleepingProblem {
        OTHER_PROBLEM
    }
}
