// Stand-in for the host's vanilla attributes that the suite names.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    private Attributes() {
    }

    /** f_22276_: MAX_HEALTH. */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0);
    /** f_22281_: ATTACK_DAMAGE. */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0);
}
