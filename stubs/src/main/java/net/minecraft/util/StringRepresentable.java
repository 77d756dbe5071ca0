// Stand-in for the host's "has a saved name" interface (enum values of block properties).
package net.minecraft.util;

public interface StringRepresentable {
    /** m_7912_: getSerializedName. */
    String m_7912_();
}
