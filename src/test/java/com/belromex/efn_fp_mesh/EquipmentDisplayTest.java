/*
 * Tests how body gear from Enhanced Equipment Display's layer is drawn as the mod's meshes. Single
 * items are sized about their slot frame, and dual items are split onto the back or the hips. Hip
 * items lean by the hip tilt, back items lie across the back wherever their slot sits, and flip
 * items are mirrored about the blade. It also checks Epic Fight layers, where the rest-pose option
 * pins gear to the joints and force-visible draws gear on hidden parts. Each check picks meshes
 * out of the rendered buffer by texture prefix and compares vertex positions.
 */
package com.belromex.efn_fp_mesh;

import static com.belromex.efn_fp_mesh.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alfr3xd.enhancedequipmentdisplay.client.render.BodyPart;
import com.alfr3xd.enhancedequipmentdisplay.client.render.VisualEquipmentLayer;
import com.alfr3xd.enhancedequipmentdisplay.client.render.VisualEquipmentLayer.Display;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

/** Enhanced Equipment Display's body gear as 3D meshes, also in Epic Fight battle mode. */
class EquipmentDisplayTest {
    /**
     * This is the player renderer's own display list. It is replaced by show and cleared after
     * each test so that entries do not carry over.
     */
    static final List<Display> DISPLAYS = MC.playerRenderer.equipmentLayer.displays;
    /**
     * Has no closing bracket: drawn matches by prefix, so a short name picks out any mesh texture
     * starting with it.
     */
    static final String MESH = "entity_cutout_no_cull[efn:textures/item/mesh/";
    static final String SWORD = "item_entity_translucent_cull[minecraft:textures/item/iron_sword.png]";

    @AfterEach
    void reset() throws Exception {
        DISPLAYS.clear();
        Host.reset();
        // The animator and armature are also put back to an empty pose, since the rest-pose test
        // changes both.
        pose(new Pose());
    }

    static void show(String id, float scale) {
        DISPLAYS.clear();
        // Only the last argument, the EED scale, differs between callers.
        DISPLAYS.add(new Display(BodyPart.BODY, stack(id), 0, 0.3F, 0.2F, scale));
    }

    static List<List<float[]>> mesh(BufferSource buffer, String name) {
        return drawn(buffer, MESH + name);
    }

    static List<float[]> meshOf(String name) {
        return mesh(frame(CameraType.THIRD_PERSON_BACK), name).get(0);
    }

    /** Handle to blade centre (a piece's boxes: handle, guard, blade). */
    static Vector3f tip(List<float[]> piece) {
        // Vertices 0 to 47 are the handle box and 96 to 143 the blade box, so the result points
        // from handle to blade.
        return centre(piece.subList(96, 144)).sub(centre(piece.subList(0, 48)));
    }

    /** to[i] = map(from[i]). */
    static void assertMapped(List<float[]> from, List<float[]> to, UnaryOperator<Vector3f> map) {
        assertEquals(from.size(), to.size());
        for (int i = 0; i < from.size(); i++) {
            // Vertices are paired by index within 1e-4, so the mapping must also keep vertex
            // order.
            Vector3f want = map.apply(new Vector3f(from.get(i))), got = new Vector3f(to.get(i));
            assertTrue(want.distance(got) < 1e-4F, "vertex " + i);
        }
    }

    @Test
    void singleMeshItemIsDrawnAtItsSlotSizedByBodyScaleTimesEedScale() {
        EfnFpMeshMod.BODY_BACK_ITEMS.set(List.of());
        show("efn:crimson_moon", 0.5F);
        BufferSource buffer = frame(CameraType.THIRD_PERSON_BACK);
        assertEquals(1, mesh(buffer, "crimson_moon").size());
        assertTrue(drawn(buffer, "item_entity").isEmpty());
        EfnFpMeshMod.BODY_ENABLED.set(false);
        BufferSource flat = frame(CameraType.THIRD_PERSON_BACK);
        // The empty name matches every mesh texture, so with bodyEnabled off no mesh at all may be
        // drawn.
        assertTrue(mesh(flat, "").isEmpty());
        // EED's own item is centred on the slot frame's origin.
        Vector3f slot = centre(drawn(flat, "item_entity_translucent_cull[efn:textures/item/crimson").get(0));
        EfnFpMeshMod.BODY_ENABLED.set(true);
        EfnFpMeshMod.BODY_SCALE.set(2.0);
        List<float[]> doubled = meshOf("crimson_moon");
        // Doubling bodyScale scales each vertex about that origin: v' = slot + 2(v - slot).
        assertMapped(mesh(buffer, "crimson_moon").get(0), doubled, v -> v.sub(slot).mul(2).add(slot));
        EfnFpMeshMod.BODY_SCALE.set(1.0);
        show("efn:crimson_moon", 1F);
        // The size is bodyScale times the EED scale, so 1 × 1 must give the same mesh as 2 × 0.5.
        assertMapped(doubled, meshOf("crimson_moon"), v -> v);
    }

    @Test
    void dualItemHasOnePieceOnEachSideOnTheBackOrTheHips() {
        show("efn:nf_dual_sword", 0.5F);
        // Every DualMode value is crossed with both swap settings.
        for (EfnFpMeshMod.DualMode mode : EfnFpMeshMod.DualMode.values())
            for (boolean swap : new boolean[] { false, true }) {
                EfnFpMeshMod.BODY_DUAL_MODE.set(mode);
                EfnFpMeshMod.BODY_DUAL_SWAP.set(swap);
                List<List<float[]>> pieces = mesh(frame(CameraType.THIRD_PERSON_BACK), "nf_dual_sword");
                assertEquals(2, pieces.size());
                Vector3f right = centre(pieces.get(0)), left = centre(pieces.get(1));
                // The Tool_R piece on the player's right (+X) unless swapped; both tips hang down.
                assertTrue(swap ? right.x < 0 && left.x > 0 : right.x > 0 && left.x < 0, mode + " " + swap);
                assertTrue(tip(pieces.get(0)).y < 0 && tip(pieces.get(1)).y < 0);
                if (mode == EfnFpMeshMod.DualMode.BACK) {
                    // Behind the body (its back face is at z 0.125), bodyDualSpacing apart.
                    assertTrue(right.z > 0.15F && left.z > 0.15F);
                    assertEquals(0.3F, right.distance(left), 1e-4F);
                } else {
                    // In the hip mode the right piece sits at x 0.34, the same value the hip test
                    // uses as bodyDualHipX, and the left piece is mirrored.
                    assertEquals(swap ? -0.34F : 0.34F, right.x, 1e-4F);
                    assertEquals(-right.x, left.x, 1e-4F);
                }
            }
    }

    @Test
    void hipItemHangsOnTheLeftHipLeaningByBodyHipTilt() {
        show("efn:kusabimaru", 0.5F);
        List<float[]> forward = meshOf("kusabimaru");
        assertTrue(centre(forward).x < 0, "left hip");
        EfnFpMeshMod.BODY_HIP_TILT.set(25.0);
        // -25 to +25 degrees: a turn about the left hip point (bodyDualHipX, 0.8 below the neck), hanging tip to the back.
        Vector3f hip = new Vector3f(-0.34F, 1.501F - 0.8F, 0);
        // The expected map turns 50 degrees about X, from -25 to +25, through the hip point:
        // translate there, rotate, translate back.
        Matrix4f turn = new Matrix4f().translate(hip).rotateX((float) Math.toRadians(-50)).translate(-hip.x, -hip.y, 0);
        assertMapped(forward, meshOf("kusabimaru"), turn::transformPosition);
    }

    @Test
    void backItemLiesAcrossTheBackWhereverItsSlotIs() {
        show("efn:crimson_moon", 0.5F);
        List<float[]> back = meshOf("crimson_moon");
        Vector3f at = centre(back), tip = tip(back);
        assertEquals(0, at.x, 0.02F);
        // The item is centred on the spine in x and sits 0.2 behind the origin in z.
        assertEquals(0.2F, at.z, 1e-4F);
        assertTrue(tip.x > 0.1F && tip.y < -0.1F, "diagonal, tip down towards the player's right");
        DISPLAYS.set(0, new Display(BodyPart.RIGHT_ARM, stack("efn:crimson_moon"), 0.1F, 0.5F, 0, 0.5F));
        // The display moves to RIGHT_ARM with other offsets, yet every vertex stays put, so a back
        // item ignores its slot's part and position.
        assertMapped(back, meshOf("crimson_moon"), v -> v);
        // EED's scale slider sizes it about its frame.
        DISPLAYS.set(0, new Display(BodyPart.BODY, stack("efn:crimson_moon"), 0, 0.3F, 0.2F, 1F));
        // Only the EED scale changes, from 0.5 to 1, and the drawn size doubles with it.
        assertEquals(2 * size(back), size(meshOf("crimson_moon")), 1e-4F);
    }

    @Test
    void flipItemsAreTurnedHalfARoundAboutTheirBlade() {
        show("efn:hf_blade_in_sheath", 0.5F);
        List<float[]> plain = meshOf("hf_blade_in_sheath");
        // The sheathed variant is drawn unflipped, so it gives the reference axis, running from
        // its handle box centre towards its blade box.
        Vector3f axisPoint = centre(plain.subList(0, 48)), axis = tip(plain).normalize();
        show("efn:hf_blade", 0.5F);
        List<float[]> flipped = meshOf("hf_blade");
        // Each vertex goes to its mirror image through the blade's axis line.
        assertMapped(plain, flipped, v -> {
            // foot is v projected onto the axis line, and 2·foot − v is v mirrored through that
            // line, which is a half turn about it.
            Vector3f foot = new Vector3f(axis).mul(new Vector3f(v).sub(axisPoint).dot(axis)).add(axisPoint);
            return foot.mul(2).sub(v);
        });
        show("efn:hf_murasama", 0.5F);
        // hf_murasama is drawn exactly like hf_blade, so it is flipped the same way.
        assertMapped(flipped, meshOf("hf_murasama"), v -> v);
    }

    static BufferSource render(VisualEquipmentLayer layer) {
        BufferSource buffer = new BufferSource();
        // Renders the given layer on its own, outside a full frame, at full brightness.
        layer.render(new PoseStack(), buffer, Minecraft.FULL_BRIGHT, PLAYER, 0, 0, 0, 0, 0, 0);
        return buffer;
    }

    static void pose(Pose pose) {
        PATCH.getAnimator().setPose(pose);
        PATCH.getArmature().setPose(pose);
    }

    @Test
    void restPosePinsEpicFightGearToTheJointsRestPoseElseItFollowsTheAnimation() {
        // With true this is the Epic Fight layer, which the force-visible test tells apart from
        // the false one.
        VisualEquipmentLayer layer = new VisualEquipmentLayer(new HumanoidModel<>(0F), true);
        layer.displays.add(new Display(BodyPart.RIGHT_ARM, stack("minecraft:iron_sword"), 0, 0.3F, 0, 0.5F));
        show("efn:crimson_moon", 0.5F);
        layer.displays.add(DISPLAYS.get(0));
        List<float[]> vanilla = meshOf("crimson_moon");
        // The swing turns Torso 30 degrees and Arm_R 120 degrees about X, so both the arm sword
        // and the body mesh would move if they followed the animation.
        Pose swing = new Pose().put("Torso", new OpenMatrix4f().rotateDeg(30, Vec3f.X_AXIS))
                .put("Arm_R", new OpenMatrix4f().rotateDeg(120, Vec3f.X_AXIS));
        for (boolean rest : new boolean[] { false, true }) {
            EfnFpMeshMod.EED_EF_SAME_AS_VANILLA.set(rest);
            pose(new Pose());
            BufferSource still = render(layer);
            pose(swing);
            BufferSource moving = render(layer);
            for (String gear : List.of(SWORD, MESH + "crimson_moon"))
                assertEquals(rest, centre(drawn(still, gear).get(0)).distance(centre(drawn(moving, gear).get(0))) < 1e-4F, gear);
            if (rest) {
                // The vanilla arm pivot's height (1.5 - 2/16, below Arm_R's 1.4) less the slot's 0.3.
                assertEquals(1.375F - 0.3F, centre(drawn(moving, SWORD).get(0)).y, 1e-4F);
                // Where the vanilla layer puts it (whose model origin is 0.001 higher).
                assertMapped(vanilla, mesh(moving, "crimson_moon").get(0), v -> v.sub(0, 0.001F, 0));
            }
        }
    }

    @Test
    void forceVisibleDrawsEpicFightGearOnHiddenParts() {
        HumanoidModel<AbstractClientPlayer> model = new HumanoidModel<>(0F);
        // Makes a part of the shared model invisible; both layers hold the same RIGHT_ARM sword
        // display.
        model.f_102811_.f_104207_ = false;
        VisualEquipmentLayer epicFight = new VisualEquipmentLayer(model, true), vanilla = new VisualEquipmentLayer(model, false);
        for (VisualEquipmentLayer layer : List.of(epicFight, vanilla))
            layer.displays.add(new Display(BodyPart.RIGHT_ARM, stack("minecraft:iron_sword"), 0, 0.3F, 0, 0.5F));
        assertEquals(1, drawn(render(epicFight), SWORD).size());
        assertTrue(drawn(render(vanilla), SWORD).isEmpty());
        // With forceVisible off, the Epic Fight layer leaves the sword out just as the vanilla
        // layer does.
        EfnFpMeshMod.EED_EF_FORCE_VISIBLE.set(false);
        assertTrue(drawn(render(epicFight), SWORD).isEmpty());
    }
}
