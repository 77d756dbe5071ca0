// Stand-in for the host's menu kinds; the stand-in opens chest-style menus only.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    /** f_39957_: GENERIC_9x1. */
    public static final MenuType<AbstractContainerMenu> f_39957_ = new MenuType<>("minecraft:generic_9x1");
    /** f_39958_: GENERIC_9x2. */
    public static final MenuType<AbstractContainerMenu> f_39958_ = new MenuType<>("minecraft:generic_9x2");
    /** f_39959_: GENERIC_9x3. */
    public static final MenuType<AbstractContainerMenu> f_39959_ = new MenuType<>("minecraft:generic_9x3");
    /** f_39960_: GENERIC_9x4. */
    public static final MenuType<AbstractContainerMenu> f_39960_ = new MenuType<>("minecraft:generic_9x4");
    /** f_39961_: GENERIC_9x5. */
    public static final MenuType<AbstractContainerMenu> f_39961_ = new MenuType<>("minecraft:generic_9x5");
    /** f_39962_: GENERIC_9x6. */
    public static final MenuType<AbstractContainerMenu> f_39962_ = new MenuType<>("minecraft:generic_9x6");

    private final String name;

    private MenuType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
