package com.belromex.efn_fp_mesh.mixin;

import com.belromex.efn_fp_mesh.EfnFpMeshMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Draws the local player's own model see-through at firstPersonArmOpacity while the camera is first person, which is
 * how Better Combat / Player Animator show the arms during a swing.
 */
@Mixin(LivingEntityRenderer.class)
public class MixinLivingEntityRenderer {
    /** Set for the model draw of the current render call. */
    @Unique
    private boolean efn_fp_mesh$seeThrough;

    /** The render type is asked for as translucent. */
    @ModifyArg(method = "render", index = 2, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;m_7225_(Lnet/minecraft/world/entity/LivingEntity;ZZZ)Lnet/minecraft/client/renderer/RenderType;"))
    private boolean efn_fp_mesh$translucent(LivingEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        Minecraft mc = Minecraft.m_91087_();
        // At 1.0 (vanilla), for other entities and in third person the draw is left as it is.
        efn_fp_mesh$seeThrough = EfnFpMeshMod.FP_ARM_OPACITY.get() < 1.0 && entity == mc.f_91074_
                && mc.f_91066_.m_92176_().m_90612_();
        return translucent || efn_fp_mesh$seeThrough;
    }

    /** The model is drawn with alpha = firstPersonArmOpacity. */
    @ModifyArg(method = "render", index = 7, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/EntityModel;m_7695_(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V"))
    private float efn_fp_mesh$alpha(float alpha) {
        return efn_fp_mesh$seeThrough ? EfnFpMeshMod.FP_ARM_OPACITY.get().floatValue() : alpha;
    }
}
