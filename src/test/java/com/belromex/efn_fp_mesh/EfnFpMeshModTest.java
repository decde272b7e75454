package com.belromex.efn_fp_mesh;

import static com.belromex.efn_fp_mesh.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.bettercombat.logic.PlayerAttackHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EfnFpMeshModTest {

    @AfterEach
    void defaults() throws Exception {
        Host.reset();
    }

    @Test
    void itemInfoFollowsTheConfigLists() {
        EfnFpMeshMod.ItemInfo dual = EfnFpMeshMod.info(item("efn:nf_dual_sword"));
        assertTrue(dual.dual() && dual.bodyFrame());
        assertFalse(EfnFpMeshMod.info(item("efn:hf_blade")).dual());
        // A sheathed variant takes its base item's ignoreSheath setting.
        EfnFpMeshMod.ItemInfo sheathed = EfnFpMeshMod.info(item("efn:hf_blade_in_sheath"));
        assertTrue(sheathed.inSheath() && sheathed.ignoreSheath());
        assertEquals("efn:hf_blade", sheathed.baseId());
        // An item without a registry key is never dual, whatever the list says.
        assertFalse(EfnFpMeshMod.info(new Item()).dual());
    }

    @Test
    void pairCacheResolvesTheSecondItemAndFollowsListChanges() {
        EfnFpMeshMod.PairCache pairs = new EfnFpMeshMod.PairCache(EfnFpMeshMod.EXTRA_PIECES);
        assertSame(item("wom:moonless_handle"), pairs.get(item("wom:moonless")).m_41720_());
        assertNull(pairs.get(item("efn:hf_blade")));
        // An unknown second id resolves to nothing; an entry whose '=' comes first never matches, not even an
        // item without an id.
        EfnFpMeshMod.EXTRA_PIECES.set(List.of("wom:moonless=wom:no_such_item", "=wom:moonless_handle"));
        assertNull(pairs.get(item("wom:moonless")));
        assertNull(pairs.get(new Item()));
    }

    /** Better Combat sees a main-hand dual weapon in both hands. */
    @Test
    void betterCombatDualWieldsAMainHandDualWeapon() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("efn:nf_dual_sword"));
        assertTrue(PlayerAttackHelper.isDualWielding(PLAYER));
        assertEquals(new PlayerAttackHelper.AttackHand(InteractionHand.OFF_HAND, PLAYER.m_21205_()),
                PlayerAttackHelper.getCurrentAttack(PLAYER, 1));
        EfnFpMeshMod.BC_DUAL_WIELD.set(false);
        assertFalse(PlayerAttackHelper.isDualWielding(PLAYER));
        assertEquals(InteractionHand.MAIN_HAND, PlayerAttackHelper.getCurrentAttack(PLAYER, 1).hand());
        EfnFpMeshMod.BC_DUAL_WIELD.set(true);
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("efn:hf_blade"));
        assertFalse(PlayerAttackHelper.isDualWielding(PLAYER));
        assertTrue(EfnFpMeshMod.dualAwareOffhand(PLAYER).m_41619_());
    }
}
