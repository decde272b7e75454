package com.belromex.efn_fp_mesh.mixin;

import com.belromex.efn_fp_mesh.EfnFpMeshMod;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Better Combat reads the off-hand stack through {@link EfnFpMeshMod#dualAwareOffhand}, so a main-hand dual-hand
 * weapon counts as held in both hands (dual wielding, alternating main/off hand attacks).
 */
@Mixin(targets = "net.bettercombat.logic.PlayerAttackHelper", remap = false)
public class MixinBetterCombatDualWield {

    @Redirect(method = { "isDualWielding", "getCurrentAttack" }, at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;m_21206_()Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack efn_fp_mesh$dualOffhand(Player player) {
        return EfnFpMeshMod.dualAwareOffhand(player);
    }
}
