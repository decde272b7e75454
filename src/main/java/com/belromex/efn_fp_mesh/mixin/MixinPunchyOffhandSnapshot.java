/*
 * Injects at the return of the snapshot's renderItem and renderArm. It turns a false answer into
 * true whenever the local player has a dual-wield offhand stack. A true answer is never changed,
 * so these hooks can only switch rendering on.
 */
package com.belromex.efn_fp_mesh.mixin;

import com.belromex.efn_fp_mesh.FirstPersonMeshRenderer;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces the offhand snapshot's item and arm rendering on while the local player has a
 * dual-wield offhand stack.
 */
@Mixin(targets = "punchy.client.state.OffhandVisualState$Snapshot", remap = false)
public class MixinPunchyOffhandSnapshot {

    @Inject(method = "renderItem", at = @At("RETURN"), cancellable = true)
    private void efn_fp_mesh$item(CallbackInfoReturnable<Boolean> cir) {
        // The original value is tested first, so dualOffhandStack is called only when the answer
        // would be false.
        if (!cir.getReturnValueZ() && FirstPersonMeshRenderer.dualOffhandStack(
                Minecraft.m_91087_().f_91074_) != null) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "renderArm", at = @At("RETURN"), cancellable = true)
    private void efn_fp_mesh$arm(CallbackInfoReturnable<Boolean> cir) {
        // Same rule as the item hook, applied to the arm flag.
        if (!cir.getReturnValueZ() && FirstPersonMeshRenderer.dualOffhandStack(
                Minecraft.m_91087_().f_91074_) != null) {
            cir.setReturnValue(true);
        }
    }
}
