package com.belromex.efn_fp_mesh;

import com.alfr3xd.enhancedequipmentdisplay.client.render.VisualEquipmentLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Enhanced Equipment Display's anchor resolution for Epic Fight battle mode.
 *
 * <p>When {@code eedEpicFightRestPose} is on, gear worn on a body part is attached to the rest
 * pose of the matching Epic Fight joint, with the joint's own orientation taken out, instead of
 * following the animated bones. Anchor names that cannot be resolved use the original anchor.
 */
public final class EedAnchors {
    /** Vanilla model part pivots (in pixels) per anchor bone name. */
    private static final Map<String, float[]> VANILLA_PIVOTS = Map.of(
            "HEAD", new float[] { 0, 0, 0 },
            "BODY", new float[] { 0, 0, 0 },
            "RIGHT_ARM", new float[] { -5, 2, 0 },
            "LEFT_ARM", new float[] { 5, 2, 0 },
            "RIGHT_LEG", new float[] { -1.9f, 12, 0 },
            "LEFT_LEG", new float[] { 1.9f, 12, 0 });

    /** The player currently being rendered; null disables the rest-pose anchor. */
    public static AbstractClientPlayer currentPlayer;

    /** Per joint: the inverse of the joint's rest orientation, and the height (in blocks) between
     *  the joint and the vanilla pivot. */
    private record Rest(OpenMatrix4f uprighting, float heightOffset) {
    }

    /**
     * Keyed by Joint identity, so only the same Joint instance hits the cache, never an equal
     * copy. Entries are never removed.
     */
    private static final Map<Joint, Rest> REST = new IdentityHashMap<>();
    /** Cached rest-pose transforms per armature. */
    private static final Map<Armature, OpenMatrix4f[]> REST_POSES = new IdentityHashMap<>();

    private EedAnchors() {
    }

    /** Uses the rest-pose anchor for Epic Fight renders when enabled, otherwise the original anchor. */
    public static boolean apply(boolean forEpicFight, VisualEquipmentLayer.Anchor original, PoseStack ps, String bone,
                                ModelPart part) {
        // The rest-pose path runs only for Epic Fight renders, with eedEpicFightRestPose on and a
        // player set in currentPlayer; anything else goes straight to the original anchor.
        if (forEpicFight && EfnFpMeshMod.EED_EF_SAME_AS_VANILLA.get() && currentPlayer != null) {
            try {
                // Every false return in staticAnchor comes before the pose stack is touched, so
                // falling through to the original anchor starts from an unchanged stack.
                if (staticAnchor(ps, bone))
                    return true;
            } catch (RuntimeException ignored) {
                // fall back to the original anchor on any failure
            }
        }
        return original.apply(ps, bone, part);
    }

    /** Applies the rest-pose transform of the Epic Fight joint for this bone; false if it can't be resolved. */
    private static boolean staticAnchor(PoseStack ps, String bone) {
        Optional<LivingEntityPatch> patch = EpicFightCapabilities.getUnparameterizedEntityPatch(currentPlayer,
                LivingEntityPatch.class);
        if (patch.isEmpty())
            return false;
        Armature armature = patch.get().getArmature();
        if (!(armature instanceof HumanoidArmature humanoid))
            return false;
        // Only these six anchor names map to joints. Any other name returns false and keeps the
        // original anchor.
        Joint joint = switch (bone) {
            case "HEAD" -> humanoid.head;
            case "BODY" -> humanoid.chest;
            case "RIGHT_ARM" -> humanoid.armR;
            case "LEFT_ARM" -> humanoid.armL;
            case "RIGHT_LEG" -> humanoid.thighR;
            case "LEFT_LEG" -> humanoid.thighL;
            default -> null;
        };
        if (joint == null)
            return false;
        OpenMatrix4f[] rest;
        synchronized (REST_POSES) {
            // The rest pose is built from an empty Pose once per armature and kept for as long as
            // the armature object is in use.
            rest = REST_POSES.computeIfAbsent(armature, a -> a.getPoseAsTransformMatrix(new Pose(), false));
        }
        int jointId = joint.getId();
        // Joint ids outside the cached array, or slots with no transform, fall back to the
        // original anchor rather than indexing out of range.
        if (jointId < 0 || jointId >= rest.length || rest[jointId] == null)
            return false;
        // Move to the joint's rest-pose transform, flipped into the vanilla model's axes.
        MathUtils.mulStack(ps, new OpenMatrix4f().scale(-1, -1, 1).mulFront(rest[jointId]));
        Rest r = restOf(bone, joint);
        MathUtils.mulStack(ps, r.uprighting());
        ps.m_252880_(0, r.heightOffset(), 0);
        return true;
    }

    /**
     * The cache is keyed by joint only, so the bone name passed on the first call for a joint
     * decides its height offset from then on.
     */
    private static Rest restOf(String bone, Joint joint) {
        synchronized (REST) {
            return REST.computeIfAbsent(joint, j -> {
                // The inverse of toOrigin gives the joint's rest placement. Its rotation is used
                // for uprighting and its translation for the joint height.
                OpenMatrix4f bind = OpenMatrix4f.invert(j.getToOrigin(), null);
                // Rotation only: drop the translation.
                OpenMatrix4f orientation = new OpenMatrix4f(bind);
                orientation.m30 = 0;
                orientation.m31 = 0;
                orientation.m32 = 0;
                float[] pivot = VANILLA_PIVOTS.get(bone);
                if (pivot == null)
                    return new Rest(OpenMatrix4f.invert(orientation, null), 0);
                float jointHeight = bind.toTranslationVector().y;
                // Height of the vanilla pivot above the feet, in blocks (model origin 1.5 blocks up, y down).
                float pivotHeight = 1.5f - pivot[1] / 16f;
                // The offset is the joint height minus the pivot height. A joint at 1.4 blocks for
                // the arm gives 1.4 - 1.375 = 0.025.
                return new Rest(OpenMatrix4f.invert(orientation, null), jointHeight - pivotHeight);
            });
        }
    }
}
