/*
 * Checks that, during a weapon swing, the local player's model is drawn translucent with
 * firstPersonArmOpacity as its alpha, but only in first person. In third person, for other
 * players, and at opacity 1.0 it stays opaque cutout.
 */
package com.belromex.efn_fp_mesh;

import static com.belromex.efn_fp_mesh.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The first-person arms Better Combat shows during a swing, drawn at firstPersonArmOpacity. */
class ArmOpacityTest {
    @AfterEach
    void reset() throws Exception {
        Host.reset();
    }

    /** The player model's draw: its render type name and the alpha of its vertices. */
    static String model(BufferSource buffer) {
        // Only the first batch and the first vertex in it are read. Element 6 of that vertex holds
        // the alpha, cast to an int.
        List<float[]> vertices = buffer.batches.get(0).vertices();
        return buffer.batches.get(0).type().name() + " " + (int) vertices.get(0)[6];
    }

    @Test
    void ownModelIsSeeThroughInFirstPersonOnly() {
        MC.setWeaponSwingInProgress(true);
        EfnFpMeshMod.FP_ARM_OPACITY.set(0.4);
        // An opacity of 0.4 of full alpha 255 gives the expected 102.
        assertEquals("entity_translucent 102", model(frame(CameraType.FIRST_PERSON)));
        assertEquals("entity_cutout 255", model(frame(CameraType.THIRD_PERSON_BACK)));
        BufferSource other = new BufferSource();
        // Another player is never see-through, because the opacity only applies when the rendered
        // entity is the local player.
        MC.playerRenderer.render(new AbstractClientPlayer(MC.f_91073_, "Other"), 0F, 0F, new PoseStack(), other, 0);
        assertEquals("entity_cutout 255", model(other));
        EfnFpMeshMod.FP_ARM_OPACITY.set(1.0);
        assertEquals("entity_cutout 255", model(frame(CameraType.FIRST_PERSON)));
    }
}
