/*
 * Renders whole frames, or calls renderItem directly, with various held items and reads the drawn
 * batches back by render type and texture. The tests pin down when the Epic Fight mesh replaces
 * the vanilla held item: only for the local player in hand contexts with the mod enabled. The mesh
 * is drawn at the rest pose and the configured scales, with the sheath hidden or kept per the
 * ignore list, and a dual weapon is split across both hands. They also cover a renderer that
 * throws, animation renderers that only work in the main hand, and debug logging that fires once.
 */
package com.belromex.efn_fp_mesh;

import static com.belromex.efn_fp_mesh.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.content.AvalonAnimItem;
import standin.content.RenderMeshItem;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** The mesh weapon in the first- and third-person hand. */
class HandTest {
    @AfterEach
    void reset() throws Exception {
        Host.reset();
    }

    static List<List<float[]>> meshes(BufferSource buffer) {
        // Matches any mesh draw, whatever its texture, since drawn matches by this prefix.
        return drawn(buffer, "entity_cutout_no_cull");
    }

    static List<List<float[]>> meshes(BufferSource buffer, String texture) {
        // Matches a mesh draw whose texture is this item's own mesh png.
        return drawn(buffer, "entity_cutout_no_cull[efn:textures/item/mesh/" + texture + ".png]");
    }

    @Test
    void meshIsDrawnAtTheHandAtRestPoseAndScaleInsteadOfTheVanillaModel() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("efn:crimson_moon"));
        BufferSource buffer = frame(CameraType.FIRST_PERSON);
        // A first-person frame must give exactly one mesh and no flat item_entity draw.
        assertEquals(1, meshes(buffer).size());
        assertTrue(drawn(buffer, "item_entity").isEmpty());
        float[] atRest = bounds(meshes(buffer).get(0));
        assertTrue(atRest[0] > 0.3F, "right of the view, at the vanilla right hand");
        // The player's running animation does not move it: the armature is held at its rest pose for the draw.
        PATCH.getAnimator().setPose(new Pose().put("Arm_R", new OpenMatrix4f().rotateDeg(120, Vec3f.X_AXIS)));
        assertArrayEquals(atRest, bounds(meshes(frame(CameraType.FIRST_PERSON)).get(0)), 1e-5F);
        EfnFpMeshMod.SCALE.set(1.4);
        float[] doubled = bounds(meshes(frame(CameraType.FIRST_PERSON)).get(0));
        // Going from the default scale to 1.4 doubles the height, so the default is 0.7, because
        // 1.4 / 0.7 = 2.
        assertEquals(2 * (atRest[4] - atRest[1]), doubled[4] - doubled[1], 1e-4F);
    }

    @Test
    void vanillaModelIsDrawnWhereTheMeshPathDoesNotApply() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("minecraft:iron_sword"));
        assertTrue(meshes(frame(CameraType.FIRST_PERSON)).isEmpty(), "default Epic Fight renderer");
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("efn:crimson_moon"));
        EfnFpMeshMod.ENABLED.set(false);
        assertTrue(meshes(frame(CameraType.FIRST_PERSON)).isEmpty(), "enabled=false");
        EfnFpMeshMod.ENABLED.set(true);
        // GUI and FIXED contexts draw exactly one flat item and no mesh, even for a mesh item.
        for (ItemDisplayContext ctx : new ItemDisplayContext[] { ItemDisplayContext.GUI, ItemDisplayContext.FIXED }) {
            BufferSource buffer = new BufferSource();
            MC.itemInHandRenderer.renderItem(PLAYER, PLAYER.m_21205_(), ctx, false, new PoseStack(), buffer, 0);
            assertTrue(meshes(buffer).isEmpty() && drawn(buffer, "item_entity").size() == 1, ctx.name());
        }
        // Another player holds the same stack in a first-person hand context, and still only the
        // local player's hand gets a mesh.
        AbstractClientPlayer other = new AbstractClientPlayer(MC.f_91073_, "Other");
        other.m_8061_(EquipmentSlot.MAINHAND, PLAYER.m_21205_());
        BufferSource buffer = new BufferSource();
        MC.itemInHandRenderer.renderItem(other, other.m_21205_(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false,
                new PoseStack(), buffer, 0);
        assertTrue(meshes(buffer).isEmpty(), "another player");
    }

    @Test
    void rendererThatThrowsIsSkippedFromThenOn() {
        Item broken = new Item();
        ForgeRegistries.ITEMS.register(new ResourceLocation("test:broken"), broken);
        // The renderer is registered under a new id and throws on every hand draw.
        ClientEngine.getInstance().renderEngine.registerItemRenderer(broken, new RenderMeshItem("blade", "broken") {
            @Override
            public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> patch, InteractionHand hand,
                                         OpenMatrix4f[] poses, MultiBufferSource buffer, PoseStack poseStack,
                                         int light, float partialTick) {
                throw new IllegalStateException("broken renderer");
            }
        });
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(broken));
        // In the frame where the renderer throws, nothing is drawn for the item; later frames skip
        // that renderer and draw the flat item once.
        assertTrue(drawn(frame(CameraType.FIRST_PERSON), "item_entity").isEmpty(), "the failing frame");
        assertEquals(1, drawn(frame(CameraType.FIRST_PERSON), "item_entity").size());
    }

    /** The third-person hand (F5, or the player model Better Combat shows during a swing). */
    @Test
    void thirdPersonHandIsDrawnAtThirdPersonScaleOrAtScaleWithTheCameraInFirstPerson() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("efn:crimson_moon"));
        // atOne is the third-person size at thirdPersonScale 1.
        float atOne = size(meshes(frame(CameraType.THIRD_PERSON_BACK)).get(0));
        EfnFpMeshMod.THIRD_PERSON_SCALE.set(2.0);
        assertEquals(2 * atOne, size(meshes(frame(CameraType.THIRD_PERSON_BACK)).get(0)), 1e-4F);
        MC.setWeaponSwingInProgress(true);
        // A first-person swing draws the third-person hand at the first-person scale, 0.7 by the
        // doubling check above, so 0.7 × atOne regardless of thirdPersonScale 2.
        assertEquals(0.7F * atOne, size(meshes(frame(CameraType.FIRST_PERSON)).get(0)), 1e-4F);
    }

    /** The offhand mesh: drawn on Tool_L, at the left hand; hf_blade also hides all but that joint. */
    @Test
    void offhandMeshIsDrawnAtTheLeftHandInBothFrames() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("minecraft:iron_sword"));
        for (String id : new String[] { "crimson_moon", "hf_blade" }) {
            PLAYER.m_8061_(EquipmentSlot.OFFHAND, stack("efn:" + id));
            assertTrue(bounds(meshes(frame(CameraType.FIRST_PERSON), id).get(0))[3] < -0.5F, id);
            assertTrue(bounds(meshes(frame(CameraType.THIRD_PERSON_BACK), id).get(0))[3] < 0F, id);
        }
    }

    /** Sheathed items and sheath tags. */
    @Test
    void sheathedItemIsDrawnAsItsBareItemWithTheSheathHidden() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("efn:hf_blade_in_sheath"));
        List<List<float[]>> bare = meshes(frame(CameraType.FIRST_PERSON), "hf_blade");
        assertEquals(1, bare.size());
        // Each box is 48 vertex entries, so 144 means three boxes, and the 192 below means four
        // including the sheath.
        assertEquals(3 * 48, bare.get(0).size(), "the blade's three boxes, not the sheath");
        EfnFpMeshMod.IGNORE_SHEATH.set(List.of());
        assertEquals(4 * 48, meshes(frame(CameraType.FIRST_PERSON), "hf_blade_in_sheath").get(0).size());
        // A Better Combat swing also draws the bare item (the sheath is not ignored, so it stays).
        MC.setWeaponSwingInProgress(true);
        // During a swing the bare hf_blade texture is used, but the sheath box stays: 4 × 48
        // entries.
        assertEquals(4 * 48, meshes(frame(CameraType.FIRST_PERSON), "hf_blade").get(0).size());
    }

    @Test
    void sheathTagsAreClearedForTheDrawOnly() {
        for (String[] blade : new String[][] { { "hf_murasama", "murasama_sheath" }, { "kusabimaru", "kusabimaru_sheath" } }) {
            EfnFpMeshMod.IGNORE_SHEATH.set(List.of("efn:" + blade[0]));
            ItemStack held = stack("efn:" + blade[0]);
            // A sheath tag is set to 1. It is cleared only while drawing, so after the frame the
            // stack still reads 1.
            held.m_41784_().m_128405_(blade[1], 1);
            PLAYER.m_8061_(EquipmentSlot.MAINHAND, held);
            assertEquals(1, meshes(frame(CameraType.FIRST_PERSON), blade[0]).size(), blade[0] + " drawn unsheathed");
            assertEquals(1, held.m_41783_().m_128451_(blade[1]));
            EfnFpMeshMod.IGNORE_SHEATH.set(List.of());
            // Without an ignore entry the tag selects the sheathed texture, named blade plus
            // _sheathed.
            assertEquals(1, meshes(frame(CameraType.FIRST_PERSON), blade[0] + "_sheathed").size());
        }
    }

    /** Animation renderers. */
    @Test
    void animationRendererDrawsInTheMainHandOnlyWithTheAvalonArmatureOnForTheDraw() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("avalon:anim_blade"));
        BufferSource buffer = frame(CameraType.FIRST_PERSON);
        // The Avalon renderer draws only while the item's animation armature is on.
        assertEquals(1, meshes(buffer, "anim_blade").size());
        assertEquals(1, drawn(buffer, "entity_translucent_emissive").size());
        // After the frame the item no longer uses the animation armature for this entity id, so
        // the armature is on only during the draw.
        assertFalse(((AvalonAnimItem) item("avalon:anim_blade")).usesAnimationArmature(PLAYER.m_19879_()));
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack(null));
        PLAYER.m_8061_(EquipmentSlot.OFFHAND, stack("avalon:anim_blade"));
        buffer = frame(CameraType.FIRST_PERSON);
        // In the off hand the animation renderer is not used: no mesh, and the flat item is drawn
        // once.
        assertTrue(meshes(buffer).isEmpty());
        assertEquals(1, drawn(buffer, "item_entity").size());
    }

    /** A dual weapon in the main hand shows one piece in each hand. */
    @Test
    void dualWeaponShowsItsRightPieceInTheRightHandAndItsLeftPieceInTheLeftHand() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("efn:nf_dual_sword"));
        List<List<float[]>> pieces = meshes(frame(CameraType.FIRST_PERSON));
        assertEquals(2, pieces.size());
        // Each draw shows its own piece's three boxes; the other side's joints are collapsed.
        assertEquals(3 * 48, pieces.get(0).size());
        assertEquals(3 * 48, pieces.get(1).size());
        assertTrue(bounds(pieces.get(0))[0] > 0.3F && bounds(pieces.get(1))[3] < -0.3F);
    }

    /** A skipped draw logs its reason once, not every frame. */
    @Test
    void debugLoggingLogsASkipReasonOnce() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("minecraft:iron_sword"));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Stderr goes to an autoflushing buffer and is restored in finally so later tests print
        // normally.
        System.setErr(new PrintStream(log, true));
        try {
            // The first frame runs with debug off and so logs nothing; the three frames with debug
            // on must log the skip exactly once.
            frame(CameraType.FIRST_PERSON);
            EfnFpMeshMod.DEBUG.set(true);
            for (int i = 0; i < 3; i++) frame(CameraType.FIRST_PERSON);
        } finally {
            System.setErr(err);
        }
        // Lines are picked by the [efn_fp_mesh] tag and cut from skip onward, so any logger prefix
        // is ignored.
        assertEquals(List.of("skip r9 ctx=FIRST_PERSON_RIGHT_HAND item=minecraft:iron_sword"), log.toString().lines()
                .filter(l -> l.contains("[efn_fp_mesh]")).map(l -> l.substring(l.indexOf("skip"))).toList());
    }
}
