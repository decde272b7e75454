/*
 * Checks that Punchy's hooks give the local player's left (offhand) arm the main-hand dual weapon,
 * that the captured offhand snapshot draws both item and arm, and that Punchy's first-person arm
 * render puts exactly one cutout piece at the left hand. Only the local player's left arm is
 * redirected; the right arm and other players keep their own stacks. With a plain weapon, or with
 * ENABLED off, the real offhand is kept. Each test ends with Host.reset, so slots, config and pose
 * never leak into the next test.
 */
package com.belromex.efn_fp_mesh;

import static com.belromex.efn_fp_mesh.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.OffhandVisualState;

/** Punchy's offhand arm sees the local player's main-hand dual weapon. */
class PunchyTest {
    @AfterEach
    void reset() throws Exception {
        // Reset deletes and reloads the defaults file, which also turns ENABLED back on after the
        // second test switches it off.
        Host.reset();
    }

    @Test
    void punchyHooksHandTheDualWeaponToTheLocalPlayersOffhandArm() {
        ItemStack dual = stack("efn:nf_dual_sword");
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, dual);
        // assertSame checks identity, so the hook must hand back the very stack in the main hand,
        // not a copy.
        assertSame(dual, PunchyArmRenderer.getStackForArm(PLAYER, HumanoidArm.LEFT));
        assertSame(dual, HandEquipStateMachine.getVisualOffhandStack(PLAYER));
        assertSame(dual, PunchyAnimationManager.resolveRenderStack(PLAYER, HumanoidArm.LEFT, ItemStack.f_41583_));
        OffhandVisualState.Snapshot snapshot = OffhandVisualState.capture(PLAYER);
        assertTrue(snapshot.renderItem() && snapshot.renderArm());
        BufferSource buffer = new BufferSource();
        PunchyArmRenderer.renderFirstPersonInternal(PLAYER, new PoseStack(), buffer, 0);
        // Of all draws with this render type, only those with visible vertices are counted;
        // exactly one piece must show.
        assertEquals(1, drawn(buffer, "entity_cutout_no_cull").size());
        // Index 3 of bounds is max x, so every vertex of that piece lies left of -0.3.
        assertTrue(bounds(drawn(buffer, "entity_cutout_no_cull").get(0))[3] < -0.3F, "the left piece, at the left hand");
        // The main arm keeps its own stack, and other players keep their own offhand.
        ItemStack blade = stack("efn:hf_blade");
        assertSame(blade, PunchyAnimationManager.resolveRenderStack(PLAYER, HumanoidArm.RIGHT, blade));
        // A second player in the same level, given the same dual weapon, must not have it mirrored
        // into its offhand arm.
        AbstractClientPlayer other = new AbstractClientPlayer(MC.f_91073_, "Other");
        other.m_8061_(EquipmentSlot.MAINHAND, dual);
        assertTrue(PunchyArmRenderer.getStackForArm(other, HumanoidArm.LEFT).m_41619_());
        assertTrue(PunchyAnimationManager.resolveRenderStack(other, HumanoidArm.LEFT, ItemStack.f_41583_).m_41619_());
    }

    @Test
    void withoutADualWeaponPunchyKeepsTheRealOffhand() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("efn:hf_blade"));
        assertTrue(HandEquipStateMachine.getVisualOffhandStack(PLAYER).m_41619_());
        assertFalse(OffhandVisualState.capture(PLAYER).renderItem());
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("efn:nf_dual_sword"));
        // The dual weapon is equipped first, so the empty left arm that follows comes from the
        // disabled config alone.
        EfnFpMeshMod.ENABLED.set(false);
        assertTrue(PunchyArmRenderer.getStackForArm(PLAYER, HumanoidArm.LEFT).m_41619_());
    }
}
