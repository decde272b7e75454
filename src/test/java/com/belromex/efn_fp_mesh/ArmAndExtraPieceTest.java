package com.belromex.efn_fp_mesh;

import static com.belromex.efn_fp_mesh.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Extra pieces on the hand joint, arm-mount items on the arm. */
class ArmAndExtraPieceTest {
    @BeforeEach
    void holdMoonless() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("wom:moonless"));
    }

    @AfterEach
    void reset() throws Exception {
        Host.reset();
    }

    static List<List<float[]>> blade(BufferSource buffer) {
        return drawn(buffer, "item_entity_translucent_cull[wom:textures/item/moonless.png]");
    }

    static List<List<float[]>> handle(BufferSource buffer) {
        return drawn(buffer, "item_entity_translucent_cull[wom:textures/item/moonless_handle.png]");
    }

    @Test
    void armMountDrawsBladeAndHandleInArmSpace() {
        EfnFpMeshMod.EXTRA_PIECES.set(List.of());
        BufferSource mounted = frame(CameraType.THIRD_PERSON_BACK);
        assertEquals(1, blade(mounted).size());
        assertEquals(1, handle(mounted).size());
        // armMountBladeAlong slides the blade along the hanging arm, i.e. down.
        EfnFpMeshMod.ARM_MOUNT_BLADE_ALONG.set(0.5);
        float slid = centre(blade(frame(CameraType.THIRD_PERSON_BACK)).get(0)).y;
        assertEquals(centre(blade(mounted).get(0)).y - 0.5F, slid, 1e-4F);
        // Without a resolvable second item the normal held-item render draws the blade, as for an unlisted item.
        EfnFpMeshMod.ARM_MOUNT_ITEMS.set(List.of("wom:moonless=wom:no_such_item"));
        BufferSource unknown = frame(CameraType.THIRD_PERSON_BACK);
        EfnFpMeshMod.ARM_MOUNT_ITEMS.set(List.of());
        BufferSource plain = frame(CameraType.THIRD_PERSON_BACK);
        assertTrue(handle(unknown).isEmpty());
        assertArrayEquals(bounds(blade(plain).get(0)), bounds(blade(unknown).get(0)), 1e-6F);
        // So does a second id that is no valid resource id.
        EfnFpMeshMod.ARM_MOUNT_ITEMS.set(List.of("wom:moonless=Wom:Moonless Handle"));
        assertArrayEquals(bounds(blade(plain).get(0)), bounds(blade(frame(CameraType.THIRD_PERSON_BACK)).get(0)), 1e-6F);
    }

    @Test
    void bladeGlidesToTheArmsOuterSideDuringASwing() throws InterruptedException {
        MC.setWeaponSwingInProgress(true);
        EfnFpMeshMod.ARM_MOUNT_SWING_SIDE.set(false);
        float behind = pivotX(blade(frames()).get(0));
        EfnFpMeshMod.ARM_MOUNT_SWING_SIDE.set(true);
        // The blade's pivot goes from 0.075 to 0.35 outwards of the arm; the right arm's outer side is +x in the
        // entity's render space.
        assertEquals(behind + 0.275F, pivotX(blade(frames()).get(0)), 1e-3F);
    }

    /** x of the blade's pivot, item-space (-0.5, 0.128, -0.2905): the drawn quad gives the item's axes (0.8 long). */
    static float pivotX(List<float[]> quad) {
        Vector3f o = new Vector3f(quad.get(0)), x = new Vector3f(quad.get(1)).sub(o), y = new Vector3f(quad.get(3)).sub(o);
        Vector3f z = new Vector3f(x).cross(y).div(0.8F);
        return new Vector3f(quad.get(2)).add(o).mul(0.5F).add(x.mul(-0.5F)).add(y.mul(0.128F)).add(z.mul(-0.2905F)).x;
    }

    /** Third-person frames over a quarter second, long enough for the blend to finish, then one more. */
    static BufferSource frames() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            frame(CameraType.THIRD_PERSON_BACK);
            Thread.sleep(30);
        }
        return frame(CameraType.THIRD_PERSON_BACK);
    }

    @Test
    void extraPieceIsDrawnAtTheHandJointInThirdPersonOnly() {
        EfnFpMeshMod.ARM_MOUNT_ITEMS.set(List.of());
        BufferSource third = frame(CameraType.THIRD_PERSON_BACK);
        assertEquals(1, blade(third).size());
        assertEquals(1, handle(third).size());
        for (int axis = 0; axis < 3; axis++)
            assertEquals(centre(blade(third).get(0)).get(axis), centre(handle(third).get(0)).get(axis), 0.2F);
        BufferSource first = frame(CameraType.FIRST_PERSON);
        assertEquals(1, blade(first).size());
        assertTrue(handle(first).isEmpty());
    }
}
