package net.bravotec.shuruisutilities.ragnarok;

import net.minecraft.world.entity.Entity;

/**
 * Dresses any entity in an RGNPC model: an RGNPC wears it itself; another entity carries the id in
 * its persistent data ({@value #TAG}) for the client's renderer. A blank or unknown id changes nothing.
 */
public final class RgNpcLook {

    public static final String TAG = "rg_model";

    private RgNpcLook() {
    }

    public static void apply(Entity entity, String modelId) {
        if (entity == null || !RgNpcModels.isValidId(modelId)) return;
        if (entity instanceof RgNpcEntity npc) {
            npc.applyModelChoice(modelId);
            npc.setTextureId(RgNpcModels.defaultTexture(modelId));
        } else {
            entity.getPersistentData().m_128359_(TAG, modelId);
        }
    }
}
