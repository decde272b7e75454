/** Stand-in for Minecraft's LivingEntity: what it holds and wears. */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * getMainArm always gives RIGHT here; in Minecraft a player's main arm can be left.
 */
public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(Level level, String name) {
        super(level, name);
    }

    /** getItemBySlot. */
    public ItemStack m_6844_(EquipmentSlot slot) { return slots.getOrDefault(slot, ItemStack.f_41583_); }

    /** setItemSlot. */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { slots.put(slot, stack); }

    /** getMainHandItem. */
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    /** getOffhandItem. */
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    /** getMainArm. */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
}
