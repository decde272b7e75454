package com.belromex.efn_fp_mesh;

import static com.belromex.efn_fp_mesh.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;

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

import standin.content.RenderMeshItem;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Job 2: the first-person mesh weapon. */
class FirstPersonTest {
    @AfterEach
    void reset() throws Exception {
        Host.reset();
    }

    static List<List<float[]>> meshes(BufferSource buffer) {
        return drawn(buffer, "entity_cutout_no_cull");
    }

    @Test
    void meshIsDrawnAtTheHandAtRestPoseAndScaleInsteadOfTheVanillaModel() {
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, stack("efn:crimson_moon"));
        BufferSource buffer = frame(CameraType.FIRST_PERSON);
        assertEquals(1, meshes(buffer).size());
        assertTrue(drawn(buffer, "item_entity").isEmpty());
        float[] atRest = bounds(meshes(buffer).get(0));
        assertTrue(atRest[0] > 0.3F, "right of the view, at the vanilla right hand");
        // The player's running animation does not move it: the armature is held at its rest pose for the draw.
        PATCH.getAnimator().setPose(new Pose().put("Arm_R", new OpenMatrix4f().rotateDeg(120, Vec3f.X_AXIS)));
        assertArrayEquals(atRest, bounds(meshes(frame(CameraType.FIRST_PERSON)).get(0)), 1e-5F);
        EfnFpMeshMod.SCALE.set(1.4);
        float[] doubled = bounds(meshes(frame(CameraType.FIRST_PERSON)).get(0));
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
        for (ItemDisplayContext ctx : new ItemDisplayContext[] { ItemDisplayContext.GUI, ItemDisplayContext.FIXED }) {
            BufferSource buffer = new BufferSource();
            MC.itemInHandRenderer.renderItem(PLAYER, PLAYER.m_21205_(), ctx, false, new PoseStack(), buffer, 0);
            assertTrue(meshes(buffer).isEmpty() && drawn(buffer, "item_entity").size() == 1, ctx.name());
        }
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
        ClientEngine.getInstance().renderEngine.registerItemRenderer(broken, new RenderMeshItem("blade", "broken") {
            @Override
            public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> patch, InteractionHand hand,
                                         OpenMatrix4f[] poses, MultiBufferSource buffer, PoseStack poseStack,
                                         int light, float partialTick) {
                throw new IllegalStateException("broken renderer");
            }
        });
        PLAYER.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(broken));
        assertTrue(drawn(frame(CameraType.FIRST_PERSON), "item_entity").isEmpty(), "the failing frame");
        assertEquals(1, drawn(frame(CameraType.FIRST_PERSON), "item_entity").size());
    }
}
