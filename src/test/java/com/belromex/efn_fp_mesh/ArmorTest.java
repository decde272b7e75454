/*
 * Runs whole frames with armour worn and reads back the draw batches by render type and texture.
 * The texture tells the Epic Fight mesh draw apart from the vanilla layer draw. The tests check
 * three things. A chestplate's mesh replaces the vanilla draw and follows the posed model parts.
 * Vanilla armour stays when no mesh exists or battle mode is on. A mesh added to the resources is
 * picked up only after a reload.
 */
package com.belromex.efn_fp_mesh;

import static com.belromex.efn_fp_mesh.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.world.entity.EquipmentSlot;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Mesh armour. */
class ArmorTest {
    /**
     * The two names differ only by the epicfight directory in the texture path, and that is what
     * separates the mesh draw from the vanilla one.
     */
    static final String MESH = "armor_cutout_no_cull[efn:textures/models/armor/epicfight/duskfire_layer_1.png]";
    static final String VANILLA = "armor_cutout_no_cull[efn:textures/models/armor/duskfire_layer_1.png]";

    @AfterEach
    void reset() throws Exception {
        Host.reset();
    }

    @Test
    void wornChestplateIsDrawnAsItsMeshPosedByTheModelParts() {
        PLAYER.m_8061_(EquipmentSlot.CHEST, stack("efn:duskfire_chestplate"));
        List<List<float[]>> mesh = drawn(frame(CameraType.THIRD_PERSON_BACK), MESH);
        assertEquals(1, mesh.size());
        assertTrue(drawn(frame(CameraType.THIRD_PERSON_BACK), VANILLA).isEmpty());
        // A swing raises the right arm part: only the right-arm box (the mesh's second box) moves.
        MC.setWeaponSwingInProgress(true);
        List<float[]> raised = drawn(frame(CameraType.THIRD_PERSON_BACK), MESH).get(0);
        // Vertices are compared by index in groups of 48, one group per box, so only indices 48 to
        // 95 may change height.
        for (int i = 0; i < raised.size(); i++) {
            boolean moved = Math.abs(raised.get(i)[1] - mesh.get(0).get(i)[1]) > 1e-4F;
            assertEquals(i / 48 == 1, moved, "vertex " + i);
        }
    }

    @Test
    void vanillaArmourIsDrawnWithoutAMeshAndInBattleMode() {
        PLAYER.m_8061_(EquipmentSlot.HEAD, stack("efn:duskfire_helmet"));
        assertEquals(1, drawn(frame(CameraType.THIRD_PERSON_BACK), VANILLA).size());
        PLAYER.m_8061_(EquipmentSlot.HEAD, stack(null));
        PLAYER.m_8061_(EquipmentSlot.CHEST, stack("efn:duskfire_chestplate"));
        // With battle mode on, the chestplate falls back to the single vanilla draw and no mesh is
        // drawn.
        PATCH.setBattleMode(true);
        assertEquals(1, drawn(frame(CameraType.THIRD_PERSON_BACK), VANILLA).size());
        assertTrue(drawn(frame(CameraType.THIRD_PERSON_BACK), MESH).isEmpty());
    }

    /** A helmet mesh that appears in the resources is used only after a resource reload drops the caches. */
    @Test
    void resourceReloadLoadsMeshesAgain() throws Exception {
        PLAYER.m_8061_(EquipmentSlot.HEAD, stack("efn:duskfire_helmet"));
        assertTrue(drawn(frame(CameraType.THIRD_PERSON_BACK), MESH).isEmpty());
        Path pack = Files.createTempDirectory("pack");
        Path helmet = Files.createDirectories(pack.resolve("assets/efn/animmodels/armor")).resolve("duskfire_helmet.json");
        try (var in = ArmorTest.class.getResourceAsStream("/assets/efn/animmodels/armor/duskfire_chestplate.json")) {
            Files.copy(in, helmet);
        }
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // The pack directory goes on a child of the current context class loader, so the copied
        // helmet json shows up in this thread's resources.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { pack.toUri().toURL() }, before));
        try {
            assertTrue(drawn(frame(CameraType.THIRD_PERSON_BACK), MESH).isEmpty(), "the missing mesh is remembered");
            MC.reloadResources();
            assertEquals(1, drawn(frame(CameraType.THIRD_PERSON_BACK), MESH).size());
        } finally {
            // The loader is restored and resources are reloaded again so that the cached helmet
            // mesh does not carry over into later tests.
            Thread.currentThread().setContextClassLoader(before);
            MC.reloadResources();
        }
    }
}
