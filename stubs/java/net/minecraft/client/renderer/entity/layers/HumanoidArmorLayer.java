/** Stand-in for Minecraft's HumanoidArmorLayer: worn armour drawn as the inflated biped model with its texture. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(M parent, A innerModel, A outerModel) {
        super(parent);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(poseStack, buffer, entity, EquipmentSlot.CHEST, light, outerModel);
        renderArmorPiece(poseStack, buffer, entity, EquipmentSlot.LEGS, light, innerModel);
        renderArmorPiece(poseStack, buffer, entity, EquipmentSlot.FEET, light, outerModel);
        renderArmorPiece(poseStack, buffer, entity, EquipmentSlot.HEAD, light, outerModel);
    }

    private void renderArmorPiece(PoseStack poseStack, MultiBufferSource buffer, T entity, EquipmentSlot slot,
                                  int light, A model) {
        ItemStack stack = entity.m_6844_(slot);
        if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) return;
        m_117386_().m_102872_(model);
        model.m_8009_(false);
        switch (slot) {
            // Only the head box shows; Minecraft also shows the hat part.
            case HEAD -> model.f_102808_.f_104207_ = true;
            case CHEST -> model.f_102810_.f_104207_ = model.f_102811_.f_104207_ = model.f_102812_.f_104207_ = true;
            case LEGS -> model.f_102810_.f_104207_ = model.f_102813_.f_104207_ = model.f_102814_.f_104207_ = true;
            default -> model.f_102813_.f_104207_ = model.f_102814_.f_104207_ = true;
        }
        // One untinted pass with no dye colour, trim or enchantment glint, unlike Minecraft; the
        // texture comes from WearableItemLayer.getArmorResource instead of the layer's own lookup.
        model.m_7695_(poseStack, buffer.m_6299_(RenderType.m_110431_(
                WearableItemLayer.getArmorResource(entity, stack, slot, null))), light, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
    }
}
