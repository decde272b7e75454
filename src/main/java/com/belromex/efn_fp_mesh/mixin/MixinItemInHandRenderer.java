/*
 * Hooks two methods of the hand item renderer. At the start of renderItem it draws any extra
 * piece, then lets the first-person mesh renderer take over and cancels the normal render when
 * that succeeds. At the start of renderArmWithItem it replaces the item argument with the
 * dual-wield offhand stack when the local player's offhand is drawn.
 */
package com.belromex.efn_fp_mesh.mixin;

import com.belromex.efn_fp_mesh.ExtraPieceRenderer;
import com.belromex.efn_fp_mesh.FirstPersonMeshRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public class MixinItemInHandRenderer {

    @Inject(method = "renderItem", at = @At("HEAD"), cancellable = true)
    private void efn_fp_mesh$renderMesh(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx,
                                        boolean leftHand, PoseStack poseStack,
                                        MultiBufferSource buffer, int light, CallbackInfo ci) {
        // The extra piece is drawn before the cancel check, so it is drawn whether or not the mesh
        // renderer replaces the item; draw itself keeps only third-person hand contexts.
        ExtraPieceRenderer.draw(entity, stack, ctx, poseStack, buffer, light);
        if (FirstPersonMeshRenderer.tryRender(entity, stack, ctx, poseStack, buffer, light)) {
            ci.cancel();
        }
    }

    /** Substitutes the dual-wield offhand stack when rendering the local player's offhand. */
    @ModifyVariable(method = "renderArmWithItem", at = @At("HEAD"), argsOnly = true)
    private ItemStack efn_fp_mesh$dualLeftStack(
            ItemStack value,
            AbstractClientPlayer player, float partialTick, float pitch,
            InteractionHand hand, float swing,
            ItemStack stack, float equipProgress, PoseStack poseStack,
            MultiBufferSource buffer, int light) {
        // Comparing with the client's own player instance limits the swap to that player; other
        // players' offhands keep their own stacks.
        if (hand == InteractionHand.OFF_HAND
                && player == Minecraft.m_91087_().f_91074_) {
            ItemStack dual = FirstPersonMeshRenderer.dualOffhandStack(Minecraft.m_91087_().f_91074_);
            // A null result means there is no dual-wield stack, so the original argument is
            // returned.
            if (dual != null) {
                return dual;
            }
        }
        return value;
    }
}
