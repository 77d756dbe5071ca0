// Stand-in for the host's hunger: food level and saturation.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    /** m_38702_: getFoodLevel. */
    public int m_38702_() {
        return foodLevel;
    }

    /** m_38705_: setFoodLevel. */
    public void m_38705_(int v) {
        foodLevel = v;
    }

    /** m_38717_: setSaturation. */
    public void m_38717_(float v) {
        saturationLevel = v;
    }

    /** m_38715_: readAdditionalSaveData. */
    public void m_38715_(CompoundTag tag) {
        if (tag.m_128425_("foodLevel", 99)) {
            foodLevel = tag.m_128451_("foodLevel");
            saturationLevel = tag.m_128457_("foodSaturationLevel");
        }
    }

    /** m_38719_: addAdditionalSaveData. */
    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
    }
}
