/*
 * Patches the equipment layer's render method at several points and passes state to
 * BodyMeshRenderer and EedAnchors. On entry it copies the current pose matrix into
 * BodyMeshRenderer.rootPose, records the player, and copies forEpicFight into efMode. Just before
 * each item model lookup it copies the pose into framePose. Anchor application and the part-field
 * read are routed through EedAnchors and a config flag. At the item draw call it first computes a
 * body frame if BodyMeshRenderer needs one. It then lets BodyMeshRenderer draw and falls back to
 * the normal item render only when that returns false.
 */
package com.belromex.efn_fp_mesh.mixin;

import com.alfr3xd.enhancedequipmentdisplay.client.render.BodyPart;
import com.alfr3xd.enhancedequipmentdisplay.client.render.VisualEquipmentLayer;
import com.belromex.efn_fp_mesh.BodyMeshRenderer;
import com.belromex.efn_fp_mesh.EedAnchors;
import com.belromex.efn_fp_mesh.EfnFpMeshMod;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs Enhanced Equipment Display's anchors and forced part visibility for Epic Fight. */
@Mixin(targets = "com.alfr3xd.enhancedequipmentdisplay.client.render.VisualEquipmentLayer", remap = false)
public class MixinEedVisualEquipmentLayer {

    /**
     * Layer flag shadowed from the target class; it picks the anchoring mode in EedAnchors and
     * gates the force-visible option.
     */
    @Shadow private boolean forEpicFight;

    // Cached reflective handle to the layer's private anchor field.
    private static Field efn_fp_mesh$anchor;

    /**
     * Every Anchor.apply call inside render goes to EedAnchors along with the layer's flag, and
     * EedAnchors' boolean replaces the original result.
     */
    @Redirect(method = "render", at = @At(
            value = "INVOKE",
            target = "Lcom/alfr3xd/enhancedequipmentdisplay/client/render/VisualEquipmentLayer$Anchor;apply(Lcom/mojang/blaze3d/vertex/PoseStack;Ljava/lang/String;Lnet/minecraft/client/model/geom/ModelPart;)Z"))
    private boolean efn_fp_mesh$anchor(VisualEquipmentLayer.Anchor anchor, PoseStack ps, String bone, ModelPart part) {
        return EedAnchors.apply(forEpicFight, anchor, ps, bone, part);
    }

    @Redirect(method = "render", at = @At(
            value = "FIELD",
            opcode = Opcodes.GETFIELD,
            target = "Lnet/minecraft/client/model/geom/ModelPart;f_104207_:Z"))
    private boolean efn_fp_mesh$partVisible(ModelPart part) {
        // Returns true when forEpicFight and the force option are both on; otherwise the part's
        // own field value decides.
        return (forEpicFight && EfnFpMeshMod.EED_EF_FORCE_VISIBLE.get()) || part.f_104207_;
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void efn_fp_mesh$root(PoseStack poseStack, MultiBufferSource buffer, int light,
                                  AbstractClientPlayer player, float limbSwing,
                                  float limbSwingAmount, float partialTick, float ageInTicks,
                                  float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Each matrix is allocated once and then overwritten with set, so the static fields hold
        // copies of the pose values rather than the stack's live matrix.
        if (BodyMeshRenderer.rootPose == null) {
            BodyMeshRenderer.rootPose = new Matrix4f();
        }
        // rootPose has to be filled here, at the start of render, because efn_fp_mesh$bodyFrame
        // later in the same call seeds its scratch stack from it.
        BodyMeshRenderer.rootPose.set(poseStack.m_85850_().m_252922_());
        EedAnchors.currentPlayer = player;
        BodyMeshRenderer.efMode = forEpicFight;
    }

    /** Captures the pose right before the item model is looked up. */
    @Inject(method = "render", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;m_174264_(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;I)Lnet/minecraft/client/resources/model/BakedModel;"))
    private void efn_fp_mesh$frame(PoseStack poseStack, MultiBufferSource buffer, int light,
                                   AbstractClientPlayer player, float limbSwing,
                                   float limbSwingAmount, float partialTick, float ageInTicks,
                                   float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The injection matches every model lookup call in render, so with several items the field
        // holds the pose at the most recent one.
        if (BodyMeshRenderer.framePose == null) {
            BodyMeshRenderer.framePose = new Matrix4f();
        }
        BodyMeshRenderer.framePose.set(poseStack.m_85850_().m_252922_());
    }

    // Lets BodyMeshRenderer draw the item itself; otherwise falls back to the normal item render.
    @Redirect(method = "render", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;m_269491_(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V"))
    private void efn_fp_mesh$draw(ItemRenderer renderer, LivingEntity entity, ItemStack stack, ItemDisplayContext ctx,
                                  boolean left, PoseStack poseStack, MultiBufferSource buffer,
                                  Level level, int light, int overlay, int seed) {
        // bodyFrame is set to null for stacks that do not need it, so a value from an earlier item
        // never carries over; it is assigned before tryDraw is called.
        BodyMeshRenderer.bodyFrame = BodyMeshRenderer.needsBodyFrame(stack) ? efn_fp_mesh$bodyFrame() : null;
        // A false result from tryDraw means BodyMeshRenderer drew nothing, so the original item
        // render call is made with unchanged arguments.
        if (!BodyMeshRenderer.tryDraw(entity, stack, poseStack, buffer, light)) {
            renderer.m_269491_(entity, stack, ctx, left, poseStack, buffer, level, light, overlay, seed);
        }
    }

    /**
     * The field is looked up by name once and cached in a static field; setAccessible lets the
     * private field be read.
     */
    private static Field efn_fp_mesh$anchorField() throws ReflectiveOperationException {
        if (efn_fp_mesh$anchor == null) {
            Field f = VisualEquipmentLayer.class.getDeclaredField("anchor");
            f.setAccessible(true);
            efn_fp_mesh$anchor = f;
        }
        return efn_fp_mesh$anchor;
    }

    // Applies the layer's anchor for the BODY part on a scratch stack seeded with the root pose; null on failure.
    private Matrix4f efn_fp_mesh$bodyFrame() {
        try {
            VisualEquipmentLayer layer = (VisualEquipmentLayer) (Object) this;
            Field f = efn_fp_mesh$anchorField();
            VisualEquipmentLayer.Anchor anchor = (VisualEquipmentLayer.Anchor) f.get(layer);
            ModelPart body = BodyPart.BODY.get(layer.m_117386_());
            PoseStack tmp = new PoseStack();
            // A fresh stack seeded with rootPose and its normal matrix lets the anchor be applied
            // as from the start of render, without touching the real stack.
            tmp.m_85850_().m_252922_().set(BodyMeshRenderer.rootPose);
            tmp.m_85850_().m_252943_().set(BodyMeshRenderer.rootPose.normal(new Matrix3f()));
            // On success the scratch matrix is copied into a new Matrix4f; a false result gives
            // null.
            return EedAnchors.apply(forEpicFight, anchor, tmp, "BODY", body)
                    ? new Matrix4f(tmp.m_85850_().m_252922_())
                    : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Reflection or runtime failures only mean there is no body frame: bodyFrame ends up
            // null.
            return null;
        }
    }

}
