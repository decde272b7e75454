/*
 * Draws a second item model next to a player's hand item in third person, using a stack looked up
 * from the held item. draw filters by display context and item, gets a matrix for the hand from
 * frame, multiplies it onto the pose stack and calls the item renderer with the extra stack. frame
 * reads the local player's armature and recomputes both hands' matrices with compute whenever the
 * armature object changes, keeping them in static fields. Any throwable while drawing sets a
 * static flag that makes every later draw return at once. Debug messages pass through log, which
 * prints each key only once.
 */
package com.belromex.efn_fp_mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;

/** Draws the configured extra piece of an item next to it in third person. */
public final class ExtraPieceRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Armature that cachedRight and cachedLeft were computed from; frame compares it by identity,
     * so any new armature object triggers recomputation.
     */
    private static Armature cachedArmature;
    /**
     * Either matrix may be null when compute finds no usable joints, and a null frame makes draw
     * skip that hand.
     */
    private static OpenMatrix4f cachedRight, cachedLeft;
    /**
     * Keys already printed by log; entries are only ever added, so each distinct key is logged at
     * most once.
     */
    private static final Set<String> LOGGED = new HashSet<>();
    /**
     * Set by the catch block in draw; no shown code clears it.
     */
    private static boolean broken;

    /**
     * draw treats a null result from this cache as "no extra piece for this item".
     */
    private static final EfnFpMeshMod.PairCache EXTRA = new EfnFpMeshMod.PairCache(EfnFpMeshMod.EXTRA_PIECES);

    private ExtraPieceRenderer() {}

    /** Renders the extra piece for a third-person hand item; disables itself after the first error. */
    public static void draw(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx,
                            PoseStack poseStack, MultiBufferSource buffer, int light) {
        // Disabled config, empty stacks and non-player entities leave before any lookup or matrix
        // work.
        if (broken || stack.m_41619_() || !EfnFpMeshMod.ENABLED.get() || !(entity instanceof Player)) {
            return;
        }
        boolean left;
        // Only the two third-person hand contexts pass; the boolean chooses the joint pair and is
        // also forwarded as the left-hand flag to the item renderer.
        if (ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            left = false;
        } else if (ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            left = true;
        } else {
            return;
        }

        ItemStack extra = EXTRA.get(stack.m_41720_());
        if (extra == null) {
            return;
        }
        // The id is used only in debug log keys and messages.
        String id = EfnFpMeshMod.info(stack.m_41720_()).id();

        OpenMatrix4f frame = frame(left);
        if (frame == null) {
            if (EfnFpMeshMod.DEBUG.get()) {
                // The key joins the id and the hand flag, so each item and hand combination with
                // no frame is reported once.
                log("noframe:" + id + left,
                        "[efn_fp_mesh][extra] {} ctx={} -> skipped (Hand/Tool joint not found in the player armature)",
                        id, ctx);
            }
            return;
        }

        // The matching call in the finally block runs even when drawing throws, so the caller's
        // stack is left as it was found.
        poseStack.m_85836_();
        try {
            MathUtils.mulStack(poseStack, frame);
            // The seed argument is derived from the entity id plus the context's ordinal.
            Minecraft.m_91087_().m_91291_().m_269491_(entity, extra, ctx, left, poseStack, buffer,
                    entity.m_9236_(), light, OverlayTexture.f_118083_, entity.m_19879_() + ctx.ordinal());
            if (EfnFpMeshMod.DEBUG.get()) {
                log("draw:" + id + ctx,
                        "[efn_fp_mesh][extra] {} ctx={} -> drew {} (handle offset from the main model frame: x={} y={} z={})",
                        id, ctx, ForgeRegistries.ITEMS.getKey(extra.m_41720_()), frame.m30, frame.m31, frame.m32);
            }
        } catch (Throwable t) {
            // One failure turns the feature off instead of repeating the same error on every
            // frame.
            broken = true;
            LOGGER.warn("[efn_fp_mesh][extra] disabling extra piece rendering after error: {}", t.toString());
        } finally {
            poseStack.m_85849_();
        }
    }

    /** Frame of the extra piece for the given hand, cached per armature and recomputed when it changes. */
    private static OpenMatrix4f frame(boolean left) {
        LocalPlayerPatch patch = ClientEngine.getInstance().getPlayerPatch();
        if (patch == null) return null;
        Armature armature = patch.getArmature();
        if (armature == null) return null;
        if (armature != cachedArmature) {
            cachedArmature = armature;
            // Both hands are computed together, so a single armature change refreshes both caches.
            cachedRight = compute(armature, false);
            cachedLeft = compute(armature, true);
        }
        return left ? cachedLeft : cachedRight;
    }

    private static OpenMatrix4f compute(Armature armature, boolean left) {
        Joint tool = armature.searchJointByName(left ? "Tool_L" : "Tool_R");
        Joint hand = armature.searchJointByName(left ? "Hand_L" : "Hand_R");
        // Joint.EMPTY is treated the same as a missing joint.
        if (tool == null || tool == Joint.EMPTY || hand == null || hand == Joint.EMPTY) {
            return null;
        }
        // Joint transforms of the rest pose.
        OpenMatrix4f[] rest = armature.getPoseAsTransformMatrix(new Pose(), false);
        // Joint ids index the rest-pose array, so an out-of-range id gives no frame instead of an
        // array error.
        if (tool.getId() < 0 || tool.getId() >= rest.length || hand.getId() < 0 || hand.getId() >= rest.length) {
            return null;
        }
        // A null result from invert is treated as failure, and the hand then gets no frame.
        OpenMatrix4f toolInv = OpenMatrix4f.invert(rest[tool.getId()], null);
        if (toolInv == null) {
            return null;
        }
        // Hand joint relative to the Tool joint, expressed in the corrected item frame.
        OpenMatrix4f corr = new OpenMatrix4f().translate(0.0f, 0.0f, -0.13f)
                .rotateDeg(-90.0f, Vec3f.X_AXIS);
        // The three mulBack calls join corr's inverse, the tool inverse, the hand's rest transform
        // and corr, in that order, so the hand's placement relative to the tool is expressed in
        // the corr frame.
        OpenMatrix4f m = OpenMatrix4f.invert(corr, null);
        m.mulBack(toolInv);
        m.mulBack(rest[hand.getId()]);
        m.mulBack(corr);
        // Fine offset for the third-person placement.
        m.translate(-0.001f, -0.02f, -0.08f);
        return m;
    }

    /**
     * LOGGED.add returns false for a key already present, which drops repeats; the DEBUG check
     * here also covers callers that skip it.
     */
    private static void log(String key, String msg, Object... args) {
        if (EfnFpMeshMod.DEBUG.get() && LOGGED.add(key)) {
            LOGGER.info(msg, args);
        }
    }
}
