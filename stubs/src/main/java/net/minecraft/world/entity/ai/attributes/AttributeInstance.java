// Stand-in for the host's attribute value on one entity (base value; the stand-in applies no modifiers).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.baseValue = attribute.m_22082_();
    }

    /** m_22115_: getBaseValue. */
    public double m_22115_() {
        return baseValue;
    }

    /** m_22100_: setBaseValue. */
    public void m_22100_(double v) {
        baseValue = v;
    }

    /** m_22135_: getValue. */
    public double m_22135_() {
        return baseValue;
    }
}
