/** Stand-in for Minecraft's ArmorItem: an item worn in one equipment slot, textured by its material name. */
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final String material;
    private final EquipmentSlot slot;

    public ArmorItem(String material, EquipmentSlot slot) {
        this.material = material;
        this.slot = slot;
    }

    /** getEquipmentSlot. */
    public EquipmentSlot m_40402_() { return slot; }

    public String material() { return material; }
}
