package com.belromex.efn_fp_mesh.mixin;

import com.belromex.efn_fp_mesh.FirstPersonMeshRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns the dual-wield offhand stack for the local player's offhand arm from PunchyLib's
 * render stack resolution. See {@link FirstPersonMeshRenderer#dualOffhandStack}.
 */
@Mixin(targets = "punchy.client.animation.PunchyAnimationManager", remap = false)
public class MixinPunchyResolveStack {

    @Inject(method = "resolveRenderStack", at = @At("RETURN"), cancellable = true)
    private static void efn_fp_mesh$resolve(Player player, HumanoidArm arm, ItemStack stack,
                                            CallbackInfoReturnable<ItemStack> cir) {
        // Only the local player is handled.
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // A null or different player keeps PunchyLib's resolved stack.
        if (player != null && player == local) {
            // The offhand arm is the one opposite the main arm.
            HumanoidArm offArm = local.m_5737_() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            // The main arm keeps its resolved stack.
            if (arm != offArm) {
                return;
            }
            ItemStack dual = FirstPersonMeshRenderer.dualOffhandStack(local);
            // Without a dual-wield stack, the original result stands.
            if (dual != null) {
                cir.setReturnValue(dual);
            }
        }
    }
}
