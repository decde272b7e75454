/*
 * Injects at the end of Armature.setPose, after the method body has run. On each call it passes
 * the armature to FirstPersonMeshRenderer.afterSetPose.
 */
package com.belromex.efn_fp_mesh.mixin;

import com.belromex.efn_fp_mesh.FirstPersonMeshRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;

/** Notifies the first-person mesh renderer after each armature pose update. */
@Mixin(value = Armature.class, remap = false)
public class MixinArmature {

    @Inject(method = "setPose", at = @At("TAIL"))
    private void efn_fp_mesh$afterSetPose(Pose pose, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as an
        // Armature.
        FirstPersonMeshRenderer.afterSetPose((Armature) (Object) this);
    }
}
