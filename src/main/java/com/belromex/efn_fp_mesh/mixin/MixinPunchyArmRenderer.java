/*
 * Redirects two offhand-item reads in the arm renderer to
 * FirstPersonMeshRenderer.dualOffhandStack. When that returns null, the player's own call is made
 * instead.
 */
package com.belromex.efn_fp_mesh.mixin;

import com.belromex.efn_fp_mesh.FirstPersonMeshRenderer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the offhand item read in PunchyLib's arm renderer with the dual-wield offhand stack
 * from {@link FirstPersonMeshRenderer#dualOffhandStack}, when there is one.
 */
@Mixin(targets = "punchy.client.render.PunchyArmRenderer", remap = false)
public class MixinPunchyArmRenderer {

    /**
     * The same method is described twice because each redirect has to name the owner type used in
     * its target method's bytecode: LocalPlayer in one, AbstractClientPlayer in the other.
     */
    private static final String LOCAL_OFF = "Lnet/minecraft/client/player/LocalPlayer;m_21206_()Lnet/minecraft/world/item/ItemStack;";
    private static final String ABSTRACT_OFF = "Lnet/minecraft/client/player/AbstractClientPlayer;m_21206_()Lnet/minecraft/world/item/ItemStack;";

    @Redirect(method = "renderFirstPersonInternal", at = @At(
            value = "INVOKE",
            target = LOCAL_OFF))
    private static ItemStack efn_fp_mesh$internalOff(LocalPlayer player) {
        // dualOffhandStack is checked first, and m_21206_ is called only when it returns null.
        ItemStack dual = FirstPersonMeshRenderer.dualOffhandStack(player);
        return dual != null ? dual : player.m_21206_();
    }

    @Redirect(method = "getStackForArm", at = @At(
            value = "INVOKE",
            target = ABSTRACT_OFF))
    private static ItemStack efn_fp_mesh$armOff(AbstractClientPlayer player) {
        // getStackForArm receives any client player, so only a LocalPlayer is checked for a dual
        // stack and other players keep their usual offhand item.
        if (player instanceof LocalPlayer local) {
            ItemStack dual = FirstPersonMeshRenderer.dualOffhandStack(local);
            if (dual != null) {
                return dual;
            }
        }
        return player.m_21206_();
    }
}
