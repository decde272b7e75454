/** Stand-in for Minecraft's EquipmentSlot. */
package net.minecraft.world.entity;

import java.util.Locale;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

    /** getName: "chest", "legs", ... */
    public String m_20751_() { return name().toLowerCase(Locale.ROOT); }
}
