package com.belromex.efn_fp_mesh.mixin;

import com.belromex.efn_fp_mesh.ArmorMeshRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the armour mesh renderer draw worn armour as its Epic Fight mesh instead of the vanilla armour model. */
@Mixin(HumanoidArmorLayer.class)
public class MixinHumanoidArmorLayer {

    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void efn_fp_mesh$meshArmor(PoseStack poseStack, MultiBufferSource buffer, LivingEntity entity,
                                       EquipmentSlot slot, int light, HumanoidModel<?> model, CallbackInfo ci) {
        // The vanilla armour draw is cancelled only when the mesh was drawn.
        if (ArmorMeshRenderer.tryDraw((HumanoidArmorLayer<?, ?, ?>) (Object) this, poseStack, buffer, entity, slot,
                light)) {
            ci.cancel();
        }
    }
}
