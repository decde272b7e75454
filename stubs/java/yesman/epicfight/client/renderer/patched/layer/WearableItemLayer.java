/** Stand-in for Epic Fight's WearableItemLayer: where a worn armour item's texture lives. */
package yesman.epicfight.client.renderer.patched.layer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Ignores entity and any texture the item supplies itself, unlike the Forge armour texture hook
 * Epic Fight uses.
 */
public class WearableItemLayer {
    /** "<namespace>:textures/models/armor/<material>_layer_<1, or 2 for legs>[_<type>].png" */
    public static ResourceLocation getArmorResource(LivingEntity entity, ItemStack stack, EquipmentSlot slot, String type) {
        ArmorItem armor = (ArmorItem) stack.m_41720_();
        return new ResourceLocation(ForgeRegistries.ITEMS.getKey(armor).m_135827_(), "textures/models/armor/"
                + armor.material() + "_layer_" + (slot == EquipmentSlot.LEGS ? 2 : 1) + (type == null ? "" : "_" + type) + ".png");
    }
}
