package net.bravotec.dev.sdu.passive;

/**
 * The class passives SDU derives from DragonMineZ's settings. This build holds no passive table
 * (no file in config/dragonminez or config/sdu defines one), so a refresh has nothing to rebuild.
 */
public final class SduClassPassives {

    private SduClassPassives() {}

    public static void refresh() {
        // No passive table exists in this build; see the class comment.
    }
}
