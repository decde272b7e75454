package com.belromex.efn_fp_mesh.mixin;

import com.belromex.efn_fp_mesh.ArmMountRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the arm-mount renderer draw arm-mount items in the third-person hand instead of the held-item render. */
@Mixin(ItemInHandLayer.class)
public class MixinItemInHandLayer {

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void efn_fp_mesh$armMount(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm,
                                      PoseStack poseStack, MultiBufferSource buffer, int light, CallbackInfo ci) {
        // The held-item render is cancelled only when the blade and its paired item were drawn.
        if (ArmMountRenderer.tryDraw((ItemInHandLayer<?, ?>) (Object) this, entity, stack, ctx, arm, poseStack,
                buffer, light)) {
            ci.cancel();
        }
    }
}
