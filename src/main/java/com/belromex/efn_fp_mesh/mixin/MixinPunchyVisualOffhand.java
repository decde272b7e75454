/*
 * Injected at the return of getVisualOffhandStack: a non-null dual-wield stack replaces the
 * result, and a null one leaves the method's own result in place.
 */
package com.belromex.efn_fp_mesh.mixin;

import com.belromex.efn_fp_mesh.FirstPersonMeshRenderer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@code HandEquipStateMachine.getVisualOffhandStack} return the dual-wield offhand stack
 * from {@link FirstPersonMeshRenderer#dualOffhandStack} when there is one.
 */
@Mixin(targets = "punchy.client.state.HandEquipStateMachine", remap = false)
public class MixinPunchyVisualOffhand {

    @Inject(method = "getVisualOffhandStack", at = @At("RETURN"), cancellable = true)
    private static void efn_fp_mesh$dualLeft(LocalPlayer player,
                                             CallbackInfoReturnable<ItemStack> cir) {
        // The method's player argument is passed straight through, with no check here that it is
        // the client's own player.
        ItemStack dual = FirstPersonMeshRenderer.dualOffhandStack(player);
        if (dual != null) {
            cir.setReturnValue(dual);
        }
    }
}
