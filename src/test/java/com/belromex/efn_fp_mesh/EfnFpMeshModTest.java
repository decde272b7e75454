package com.belromex.efn_fp_mesh;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EfnFpMeshModTest {
    @BeforeAll
    static void boot() {
        Minecraft.m_91087_();
    }

    static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    @AfterEach
    void defaults() {
        EfnFpMeshMod.EXTRA_PIECES.set(List.of("wom:moonless=wom:moonless_handle"));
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
}
