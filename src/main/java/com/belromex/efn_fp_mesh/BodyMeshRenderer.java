/*
 * Draws a held item's skinned mesh on the wearer's body, on the back, at the hips or at framePose,
 * by reusing the item's own renderer and pinning the mesh around a tool joint. Outside code sets
 * framePose and rootPose, and optionally bodyFrame, before tryDraw runs. tryDraw guards and
 * catches failures; draw picks the armature and one or two frames; drawPieceAt places each piece.
 * Each piece's centre and orientation fix are measured once through Recorder, a vertex sink, and
 * kept in static maps. Renderer classes that throw while drawing go into
 * FirstPersonMeshRenderer.BROKEN and are refused by later draw calls.
 */
package com.belromex.efn_fp_mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class BodyMeshRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Mesh centre per "id#piece" key, measured on first use; nothing in this class removes
     * entries, so a key is measured at most once.
     */
    private static final Map<String, float[]> CENTERS = new HashMap<>();
    /**
     * rootPose and framePose are assigned outside this class; tryDraw returns false while either
     * is null.
     */
    public static Matrix4f rootPose;
    public static Matrix4f framePose;
    /**
     * Preferred origin for the dual, hip and back frames; rootPose is used in its place when null.
     */
    public static Matrix4f bodyFrame;
    /**
     * Only read here as part of the debug output.
     */
    public static boolean efMode;

    private BodyMeshRenderer() {}

    public static boolean needsBodyFrame(ItemStack stack) {
        // True only when the stack check passes, both config toggles are on and the item's info
        // asks for a body frame.
        return !stack.m_41619_()
                && EfnFpMeshMod.BODY_ENABLED.get()
                && EfnFpMeshMod.ENABLED.get()
                && EfnFpMeshMod.info(stack.m_41720_()).bodyFrame();
    }

    public static boolean tryDraw(LivingEntity entity, ItemStack stack, PoseStack poseStack,
                                  MultiBufferSource buffer, int packedLight) {
        // Declines while FirstPersonMeshRenderer reports that it is rendering, so the two paths do
        // not run inside each other.
        if (!EfnFpMeshMod.BODY_ENABLED.get() || !EfnFpMeshMod.ENABLED.get()
                || framePose == null || rootPose == null || FirstPersonMeshRenderer.isRendering() || stack.m_41619_()) {
            return false;
        }
        // Any Throwable, Errors included, is logged and turned into false, so one failing item
        // costs only its own body mesh.
        try {
            return draw(entity, stack, poseStack, buffer, packedLight);
        } catch (Throwable t) {
            // Catch Errors too.
            LOGGER.warn("[efn_fp_mesh] body mesh draw failed for {}: {}", stack.m_41720_(), t.toString());
            return false;
        }
    }

    /**
     * Composed rotation applied after the scale k and before any per-piece fix; the order of the
     * rotateDeg calls matters because rotations do not commute.
     */
    private static final OpenMatrix4f FRAME_ROTATION = new OpenMatrix4f()
            .rotateDeg(180F, Vec3f.Z_AXIS)
            .rotateDeg(-55F, Vec3f.Z_AXIS)
            .rotateDeg(90F, Vec3f.Y_AXIS)
            .rotateDeg(90F, Vec3f.X_AXIS);

    // Quarter turn about X for claw meshes.
    private static final OpenMatrix4f CLAW_TURN = new OpenMatrix4f()
            .rotateDeg(90F, Vec3f.X_AXIS);

    // Mirror the tool geometry across X.
    private static final OpenMatrix4f MIRROR_X = new OpenMatrix4f()
            .scale(-1F, 1F, 1F);

    private static boolean draw(LivingEntity entity, ItemStack stack, PoseStack poseStack,
                                MultiBufferSource buffer, int packedLight) throws Throwable {
        Optional<LivingEntityPatch> opt = EpicFightCapabilities.getUnparameterizedEntityPatch(entity, LivingEntityPatch.class);
        if (opt.isEmpty()) return false;
        LivingEntityPatch<?> patch = opt.get();

        RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
        if (renderer == null) return false;

        Class<?> rc = renderer.getClass();
        FirstPersonMeshRenderer.Mode mode = FirstPersonMeshRenderer.modeOf(rc);
        // A renderer class that threw once before stays in BROKEN and is refused here from then
        // on.
        if (mode == FirstPersonMeshRenderer.Mode.NONE || FirstPersonMeshRenderer.BROKEN.contains(rc)) return false;

        EfnFpMeshMod.ItemInfo info = EfnFpMeshMod.info(stack.m_41720_());
        String idStr = info.id();
        String baseId = info.baseId();
        boolean inSheathVariant = info.inSheath();
        // ignoreSheath can only be true for items that are not the in-sheath variant and whose id
        // or base id is listed as ignoring the sheath.
        boolean ignoreSheath = !inSheathVariant && (EfnFpMeshMod.ignoresSheath(idStr) || EfnFpMeshMod.ignoresSheath(baseId));
        // Murasama and Mortal Blade keep their sheath.
        String rcName = rc.getSimpleName();
        boolean sheathedState = rcName.equals("RenderMurasama") || rcName.equals("RenderMortalBlade");
        if (sheathedState) {
            ignoreSheath = false;
        }
        boolean dual = info.dual();

        if (EfnFpMeshMod.DEBUG.get()) {
            debug("body item={} mode={} dual={} ignoreSheath={} sheathedState={}",
                    idStr, mode, dual, ignoreSheath, sheathedState);
        }

        // The off hand is chosen only when the stack does not match the main-hand item but does
        // match the off-hand one; ANIM mode always uses the main hand.
        InteractionHand hand = !ItemStack.m_41728_(stack, entity.m_21205_())
                && ItemStack.m_41728_(stack, entity.m_21206_())
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        if (mode == FirstPersonMeshRenderer.Mode.ANIM) hand = InteractionHand.MAIN_HAND;

        // Draw Murasama from a copy tagged as sheathed.
        ItemStack drawStack = stack;
        if (rcName.equals("RenderMurasama")) {
            drawStack = stack.m_41777_();
            drawStack.m_41784_().m_128405_("murasama_sheath", 1);
        }

        Object avalon = null;
        // The renderer's armature flag is switched on here and switched off in the finally block,
        // so it is reset on every return and on exceptions.
        if (mode == FirstPersonMeshRenderer.Mode.ANIM) {
            avalon = FirstPersonMeshRenderer.avalonAnimationItem(stack.m_41720_());
            if (avalon != null) FirstPersonMeshRenderer.setAvalonArmature(avalon, entity.m_19879_(), true);
        }
        try {
        // Use the renderer's own armature when it has one.
        Armature armature = patch.getArmature();
        if (mode == FirstPersonMeshRenderer.Mode.ANIM) {
            Armature own = FirstPersonMeshRenderer.avalonArmature(stack.m_41720_());
            if (own != null) armature = own;
        }
        if (armature == null) return false;
        // Rest-pose transforms from an empty Pose; drawPieceAt inverts the tool joint's entry to
        // express the mesh relative to that joint.
        OpenMatrix4f[] rest = armature.getPoseAsTransformMatrix(new Pose(), false);

        float pt = Minecraft.m_91087_().m_91296_();

        // rel is framePose inverted times the current pose, and the length of its first column is
        // the scale the caller applied on top of framePose. Example: current pose = framePose
        // scaled by 0.5 gives a column of (0.5, 0, 0), so eedScale 0.5, and with BODY_SCALE 1.2, k
        // = 0.6.
        Matrix4f rel = new Matrix4f(framePose).invert().mul(poseStack.m_85850_().m_252922_());
        float eedScale = (float) Math.sqrt(rel.m00() * rel.m00() + rel.m10() * rel.m10() + rel.m20() * rel.m20());
        if (!Float.isFinite(eedScale) || eedScale <= 0.0F) eedScale = 1.0F;
        float k = eedScale * EfnFpMeshMod.BODY_SCALE.get().floatValue();

        boolean drewAny = false;

        // Dual items draw two pieces: piece 1 uses Tool_R at rightFrame and piece 2 uses Tool_L at
        // leftFrame.
        if (dual) {
            Matrix4f origin = bodyFrame != null ? bodyFrame : rootPose;
            float h = EfnFpMeshMod.BODY_DUAL_HEIGHT.get().floatValue();
            float half = (float) (EfnFpMeshMod.BODY_DUAL_SPACING.get() / 2.0);
            boolean hips = EfnFpMeshMod.BODY_DUAL_MODE.get() == EfnFpMeshMod.DualMode.HIPS;
            boolean swap = EfnFpMeshMod.BODY_DUAL_SWAP.get();

            // Whether the left piece is drawn mirrored.
            boolean mirrorLeft = false;
            Matrix4f rightFrame;
            Matrix4f leftFrame;

            if (hips) {
                // Normalised, the tip is about (0, 0.958, 0.287).
                Vector3f tip = new Vector3f(0, 1, 0.3F).normalize();   // up and tipped slightly forward
                if (EfnFpMeshMod.BODY_DUAL_FLIP_TIP.get()) tip.negate();
                // Claws hang at their own hip gap.
                float hipX = idStr.contains("claw") ? EfnFpMeshMod.BODY_CLAW_HIP_X.get().floatValue()
                        : EfnFpMeshMod.BODY_DUAL_HIP_X.get().floatValue();
                // BODY_DUAL_SWAP flips L/R.
                float sx = swap ? hipX : -hipX;
                // With swap off, sx = -hipX, so the right piece sits at -hipX and the left at
                // +hipX, both at height 0.8 + h; swap exchanges the sides and the outward axis
                // together.
                Matrix3f rr = orientation(tip, new Vector3f(swap ? 1 : -1, 0, 0));
                // The left frame uses rr mirrored across X, and mirrorLeft makes drawPieceAt also
                // apply MIRROR_X to the mesh.
                Matrix3f mirroredRot = new Matrix3f().scaling(-1F, 1F, 1F).mul(rr);
                rightFrame = new Matrix4f(origin).translate(sx, 0.8F + h, 0F)
                        .mul(new Matrix4f(rr));
                leftFrame  = new Matrix4f(origin).translate(-sx, 0.8F + h, 0F)
                        .mul(new Matrix4f(mirroredRot));
                mirrorLeft = true;
            } else {
                // Place the blade pair on the back
                float s2 = 0.70710677F;
                Vector3f e1 = idStr.contains("claw")
                        ? new Vector3f(0, 1, 0)                  // claws: straight up
                        : new Vector3f(-s2, s2, 0);              // blades: 45 degrees off +Y
                Vector3f e3 = new Vector3f(0, 0, 1);             // depth
                // For blades e1 = (-s2, s2, 0), so e2 = e3 × e1 = (-s2, -s2, 0); for claws e2 =
                // (-1, 0, 0).
                Vector3f e2 = new Vector3f(e3).cross(e1);        // across the back (±X)

                Matrix4f rot = new Matrix4f(orientation(e1, e3));
                // Sign that puts the left piece on the +X side.
                float leftSign = e2.x <= 0 ? -1 : 1;
                leftFrame  = new Matrix4f(origin).translate(e2.x * half * leftSign, 0.4F + h + e2.y * half * leftSign, 0.2F + e2.z * half * leftSign)
                        .mul(rot);
                rightFrame = new Matrix4f(origin).translate(-e2.x * half * leftSign, 0.4F + h - e2.y * half * leftSign, 0.2F - e2.z * half * leftSign)
                        .mul(rot);
            }
            // The swap is applied only here for back placement, because the hip branch already
            // folds swap into sx and the outward axis.
            if (!hips) {
                if (swap) {
                    Matrix4f swapFrame = leftFrame;
                    leftFrame = rightFrame;
                    rightFrame = swapFrame;
                }
            }
            // |= keeps the result true if either piece drew, and both pieces are always attempted.
            drewAny |= drawPieceAt(armature, rest, renderer, mode, drawStack, hand, patch,
                    buffer, poseStack, packedLight, pt, rc, rightFrame, 1, ignoreSheath, k, idStr, false);
            drewAny |= drawPieceAt(armature, rest, renderer, mode, drawStack, hand, patch,
                    buffer, poseStack, packedLight, pt, rc, leftFrame, 2, ignoreSheath, k, idStr, mirrorLeft);
        } else if (EfnFpMeshMod.wornOnHip(idStr)) {
            Matrix4f origin = bodyFrame != null ? bodyFrame : rootPose;
            // BODY_HIP_TILT is in degrees; 30 gives tip = (0, 0.866, 0.5), leaning the piece
            // toward +Z. The piece sits at +hipX with outward +X, with no swap.
            double tilt = Math.toRadians(EfnFpMeshMod.BODY_HIP_TILT.get());
            Vector3f tip = new Vector3f(0, (float) Math.cos(tilt), (float) Math.sin(tilt)).normalize();
            Matrix4f hipFrame = new Matrix4f(origin)
                    .translate(EfnFpMeshMod.BODY_DUAL_HIP_X.get().floatValue(),
                            0.8F + EfnFpMeshMod.BODY_DUAL_HEIGHT.get().floatValue(), 0F)
                    .mul(new Matrix4f(orientation(tip, new Vector3f(1, 0, 0))));
            drewAny = drawPieceAt(armature, rest, renderer, mode, drawStack, hand, patch,
                    buffer, poseStack, packedLight, pt, rc, hipFrame, 0, ignoreSheath, k, idStr, false);
        } else if (EfnFpMeshMod.wornOnBack(idStr)) {
            Matrix4f origin = bodyFrame != null ? bodyFrame : rootPose;
            float s2 = 0.70710677F;
            // Single back items are centred at x = 0, 0.2 deep, with the same 45 degree tip used
            // for dual blades.
            Matrix4f backFrame = new Matrix4f(origin)
                    .translate(0, 0.4F + EfnFpMeshMod.BODY_DUAL_HEIGHT.get().floatValue(), 0.2F)
                    .mul(new Matrix4f(orientation(new Vector3f(-s2, s2, 0), new Vector3f(0, 0, 1))));
            drewAny = drawPieceAt(armature, rest, renderer, mode, drawStack, hand, patch,
                    buffer, poseStack, packedLight, pt, rc, backFrame, 0, ignoreSheath, k, idStr, false);
        } else {
            // Any other item is drawn at framePose itself, with piece 0 picking its tool joint
            // from the hand.
            drewAny = drawPieceAt(armature, rest, renderer, mode, drawStack, hand, patch,
                    buffer, poseStack, packedLight, pt, rc, framePose, 0, ignoreSheath, k, idStr, false);
        }

        return drewAny;
        } finally {
            if (avalon != null) FirstPersonMeshRenderer.setAvalonArmature(avalon, entity.m_19879_(), false);
        }
    }

    // Builds a rotation from the tip and outward axes.
    private static Matrix3f orientation(Vector3f tip, Vector3f outward) {
        Vector3f across = new Vector3f(outward).cross(tip);
        float s2 = 0.70710677F;
        Matrix3f eMat = new Matrix3f(tip.x, tip.y, tip.z,
                across.x, across.y, across.z,
                outward.x, outward.y, outward.z);
        // Fixed turn about Z
        Matrix3f uMat = new Matrix3f(-s2, -s2, 0,
                s2, -s2, 0,
                0, 0, 1);
        return new Matrix3f(eMat).mul(uMat.transpose());
    }

    private static boolean drawPieceAt(Armature armature, OpenMatrix4f[] rest, RenderItemBase renderer,
                                       FirstPersonMeshRenderer.Mode mode, ItemStack drawStack, InteractionHand hand,
                                       LivingEntityPatch<?> patch, MultiBufferSource buffer, PoseStack poseStack,
                                       int packedLight, float pt, Class<?> rc, Matrix4f frame, int piece,
                                       boolean ignoreSheath, float k, String key, boolean mirrorTool) throws Throwable {
        // Piece 2 always uses Tool_L, piece 1 always uses Tool_R, and piece 0 follows the hand.
        String toolName = piece == 2 ? "Tool_L"
                : (piece == 1 ? "Tool_R" : (hand == InteractionHand.MAIN_HAND ? "Tool_R" : "Tool_L"));
        Joint tool = armature.searchJointByName(toolName);
        // The tool joint must exist in the rest pose.
        boolean available = tool != null && tool != Joint.EMPTY && tool.getId() >= 0 && tool.getId() < rest.length
                && rest[tool.getId()] != null;
        if (!available) return false;

        // Inverse of the tool joint's rest transform; a null result ends the piece without
        // drawing.
        OpenMatrix4f jointInv = OpenMatrix4f.invert(rest[tool.getId()], null);
        if (jointInv == null) return false;
        // Keys in SHOW_NON_TOOL have already shown that they need the non-tool joints to produce
        // any vertices.
        boolean hideNonTool = !SHOW_NON_TOOL.contains(key);
        boolean[] hidden = FirstPersonMeshRenderer.hiddenFor(armature, ignoreSheath, mode, tool.getId(), piece, hideNonTool);

        // Cache the geometric centre and roll axis per render piece.
        String pieceKey = key + "#" + piece;
        float[] c = CENTERS.get(pieceKey);
        if (c == null) {
            // If nothing is recorded with the non-tool joints hidden, the key is remembered in
            // SHOW_NON_TOOL for good and measured again with them visible. If that also finds
            // nothing, the centre falls back to (0, 0, 0) and is still cached, so measuring is not
            // retried.
            Recorder rec = measure(armature, hidden, rest, jointInv, renderer, mode, drawStack, hand, patch, pt, key);
            if (!rec.found && hideNonTool) {
                SHOW_NON_TOOL.add(key); hideNonTool = false;
                hidden = FirstPersonMeshRenderer.hiddenFor(armature, ignoreSheath, mode, tool.getId(), piece, false);
                rec = measure(armature, hidden, rest, jointInv, renderer, mode, drawStack, hand, patch, pt, key);
            }
            c = rec.found ? rec.center() : new float[]{0, 0, 0};
            // Items listed as flipping front and back get a fixed 180 degree turn about Z;
            // otherwise a fix is fitted only when points were collected.
            if (EfnFpMeshMod.flipsFrontBack(key)) {
                FIXES.put(pieceKey, new Quaternionf().rotationZ((float) Math.PI));
            } else if (rec.found && rec.collect) {
                Quaternionf fix = autoOrient(rec, c);
                if (fix != null) FIXES.put(pieceKey, fix);
            }
            CENTERS.put(pieceKey, c);
        }

        poseStack.m_85836_();
        try {
            PoseStack.Pose last = poseStack.m_85850_();
            // The top pose is overwritten with frame, so the caller's own transforms reach the
            // piece only through k.
            last.m_252922_().set(frame);
            last.m_252943_().set(frame.normal(new Matrix3f()));
            // PoseStack post-multiplies, so on the vertices the last transform acts first. The
            // mesh is shifted by -centre, then mirrored, claw-turned, fixed, rotated and scaled,
            // which puts the measured centre at the frame origin.
            MathUtils.mulStack(poseStack, new OpenMatrix4f().scale(k, k, k));
            MathUtils.mulStack(poseStack, FRAME_ROTATION);
            // Per-piece orientation fix
            Quaternionf autoFix = FIXES.get(pieceKey);
            if (autoFix != null) poseStack.m_252781_(autoFix);
            // Claws get a quarter turn.
            if (key.contains("claw")) MathUtils.mulStack(poseStack, CLAW_TURN);
            // Mirror the left piece.
            if (mirrorTool) MathUtils.mulStack(poseStack, MIRROR_X);
            MathUtils.mulStack(poseStack, new OpenMatrix4f().translate(-c[0], -c[1], -c[2]));

            if (mode == FirstPersonMeshRenderer.Mode.ANIM) {
                FirstPersonMeshRenderer.emitCustom(armature, hidden, jointInv, poseStack,
                        () -> drawAnimation(renderer, patch, armature, buffer, poseStack, packedLight));
            } else {
                FirstPersonMeshRenderer.emit(armature, hidden, rest, jointInv, renderer, mode,
                        drawStack, hand, patch, buffer, poseStack, packedLight, pt);
            }
        } catch (Throwable t) {
            // The renderer class is marked broken before rethrowing; tryDraw logs the error and
            // returns false.
            FirstPersonMeshRenderer.BROKEN.add(rc);
            LOGGER.warn("[efn_fp_mesh] disabling body 3D render for renderer {} after error: {}",
                    rc.getName(), t.toString());
            throw t;
        } finally {
            // The pop runs on success and on failure, keeping the pose stack balanced for the
            // caller.
            poseStack.m_85849_();
        }

        if (EfnFpMeshMod.DEBUG.get()) {
            Vector3f fp = frame.getTranslation(new Vector3f());
            Vector3f rp = rootPose == null ? new Vector3f() : rootPose.getTranslation(new Vector3f());
            // local is the frame's translation relative to rootPose.
            Vector3f loc = rootPose == null ? new Vector3f()
                    : new Matrix4f(rootPose).invert().mul(frame).getTranslation(new Vector3f());
            debug("body ef={} piece={} tool={} centre=({}, {}, {}) k={} frame=({}, {}, {}) root=({}, {}, {}) local=({}, {}, {}) bodyFrameNull={}",
                    efMode, piece, toolName, c[0], c[1], c[2], k, fp.x, fp.y, fp.z, rp.x, rp.y, rp.z,
                    loc.x, loc.y, loc.z, bodyFrame == null);
        }
        // True once emit has run, whether or not it produced any vertices.
        return true;
    }

    private static void drawAnimation(RenderItemBase renderer, LivingEntityPatch<?> patch, Armature armature,
                                      MultiBufferSource buffer, PoseStack ps, int packedLight) throws Throwable {
        // The Mortal Blade draws its sheath mesh instead of the reflected mesh field.
        if (renderer.getClass().getSimpleName().equals("RenderMortalBlade")) {
            drawMortalBladeSheath(renderer, patch, armature, buffer, ps, packedLight);
            return;
        }
        Field[] fields = animFields(renderer.getClass());
        SkinnedMesh skinned = null;
        ResourceLocation tex = null, glow = null;
        // The mesh field must hold an AssetAccessor whose value is a SkinnedMesh; the two textures
        // are optional, and with neither one nothing is drawn. measure passes a Recorder as
        // buffer, so this same path feeds vertex collection.
        if (fields[0] != null && fields[0].get(renderer) instanceof AssetAccessor<?> acc
                && acc.get() instanceof SkinnedMesh m) skinned = m;
        if (fields[1] != null && fields[1].get(renderer) instanceof ResourceLocation r) tex = r;
        if (fields[2] != null && fields[2].get(renderer) instanceof ResourceLocation r) glow = r;
        if (skinned == null) return;
        if (tex != null) skinned.draw(ps, buffer, RenderType.m_110473_(tex), packedLight, 1f, 1f, 1f, 1f,
                OverlayTexture.f_118083_, armature, armature.getPoseMatrices());
        if (glow != null) skinned.draw(ps, buffer, RenderType.m_234338_(glow), packedLight, 1f, 1f, 1f, 1f,
                OverlayTexture.f_118083_, armature, armature.getPoseMatrices());
    }

    // Cached reflective methods for the sheath mesh (resolved by name).
    private static final Map<Class<?>, Method[]> SHEATH_METHODS = new HashMap<>();
    // Cached mesh, texture and glow texture fields per renderer class.
    private static final Map<Class<?>, Field[]> ANIM_FIELDS = new HashMap<>();

    /**
     * Fields are found by name, from cls up to but not including RenderItemBase. A same-named
     * field in a superclass replaces one found earlier in a subclass. Missing fields stay null,
     * and the array is cached either way.
     */
    private static Field[] animFields(Class<?> cls) {
        Field[] cached = ANIM_FIELDS.get(cls);
        if (cached != null) return cached;
        Field[] found = new Field[3];
        for (Class<?> c = cls; c != null && c != RenderItemBase.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int slot = f.getName().equals("mesh") ? 0
                        : f.getName().equals("texture") ? 1
                        : f.getName().equals("texture_l") ? 2 : -1;
                if (slot >= 0) {
                    f.setAccessible(true);
                    found[slot] = f;
                }
            }
        }
        ANIM_FIELDS.put(cls, found);
        return found;
    }

    // Mortal Blade: draw its sheath mesh.
    private static void drawMortalBladeSheath(RenderItemBase renderer, LivingEntityPatch<?> patch, Armature armature,
                                              MultiBufferSource buffer, PoseStack ps, int packedLight) throws Throwable {
        Class<?> c = renderer.getClass();
        Method[] ms = SHEATH_METHODS.get(c);
        if (ms == null) {
            ms = new Method[] {
                    c.getMethod("shouldUseMesh2", LivingEntityPatch.class),
                    c.getMethod("getSheathMesh", boolean.class),
                    c.getMethod("getSheathTexture", boolean.class, boolean.class) };
            SHEATH_METHODS.put(c, ms);
        }
        // shouldUseMesh2 chooses the variant, and both the base and the glow textures are fetched
        // for that same variant.
        boolean mesh2 = (Boolean) ms[0].invoke(renderer, patch);
        Object mesh = ms[1].invoke(renderer, mesh2);
        if (!(mesh instanceof SkinnedMesh skinned)) return;
        Method tex = ms[2];
        ResourceLocation base = (ResourceLocation) tex.invoke(renderer, mesh2, false);
        ResourceLocation glow = (ResourceLocation) tex.invoke(renderer, mesh2, true);
        if (base != null) skinned.draw(ps, buffer, RenderType.m_110473_(base), packedLight, 1f, 1f, 1f, 1f,
                OverlayTexture.f_118083_, armature, armature.getPoseMatrices());
        if (glow != null) skinned.draw(ps, buffer, RenderType.m_234338_(glow), packedLight, 1f, 1f, 1f, 1f,
                OverlayTexture.f_118083_, armature, armature.getPoseMatrices());
    }

    // Items whose non-tool joints stay visible.
    private static final Set<String> SHOW_NON_TOOL = new HashSet<>();
    /**
     * Orientation fixes per "id#piece", filled alongside CENTERS and applied between
     * FRAME_ROTATION and the claw turn.
     */
    private static final Map<String, Quaternionf> FIXES = new HashMap<>();
    /**
     * lastDebug and lastDebugMsg hold the time and text of the last printed debug line.
     */
    private static long lastDebug;

    // Whether to fit the blade axis from the measured vertices.
    private static boolean needsAutoOrient(RenderItemBase renderer) {
        // Only the Mortal Blade collects vertex points, and so only it can get a fitted
        // orientation fix.
        return renderer.getClass().getSimpleName().equals("RenderMortalBlade");
    }

    // Rotation that turns the blade's main axis onto -Z.
    private static Quaternionf autoOrient(Recorder rec, float[] c) {
        // Returns null with fewer than 8 points, and in that case no fix is stored.
        if (rec.points.size() < 8) return null;
        // Covariance of the blade around its centre.
        double[][] cov = new double[3][3];
        for (float[] p : rec.points) {
            double dx = p[0] - c[0], dy = p[1] - c[1], dz = p[2] - c[2];
            double[] d = {dx, dy, dz};
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) cov[i][j] += d[i] * d[j];
        }
        // Power iteration for the dominant axis.
        double[] v = {0.3, 0.8, 0.5};
        // 40 multiplications starting from (0.3, 0.8, 0.5) converge v toward the dominant axis. A
        // product of near-zero length, such as all points at the centre, gives up with null.
        for (int it = 0; it < 40; it++) {
            double[] w = new double[3];
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) w[i] += cov[i][j] * v[j];
            double len = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
            if (len < 1e-12) return null;
            for (int i = 0; i < 3; i++) v[i] = w[i] / len;
        }
        // Resolve the axis sign.
        double max = -1e30, min = 1e30;
        // Projects the measured coordinates, not the centred ones, and flips v so the farther
        // extreme lies on +v. Example: a range of -0.2 to 1.5 keeps v, and -1.5 to 0.2 flips it.
        for (float[] p : rec.points) {
            double proj = p[0] * v[0] + p[1] * v[1] + p[2] * v[2];
            max = Math.max(max, proj); min = Math.min(min, proj);
        }
        if (Math.abs(min) > Math.abs(max)) { v[0] = -v[0]; v[1] = -v[1]; v[2] = -v[2]; }
        Vector3f axis = new Vector3f((float) v[0], (float) v[1], (float) v[2]).normalize();
        Vector3f blade = new Vector3f(0, 0, -1);   // body frame is -Z forward
        // The returned rotation maps the fitted axis onto -Z.
        return new Quaternionf().rotationTo(axis, blade);
    }

    private static Recorder measure(Armature armature, boolean[] hidden, OpenMatrix4f[] rest, OpenMatrix4f jointInv,
                                    RenderItemBase renderer, FirstPersonMeshRenderer.Mode mode, ItemStack drawStack,
                                    InteractionHand hand, LivingEntityPatch<?> patch, float pt, String key) {
        // The Recorder serves as both buffer source and vertex consumer, so only positions are
        // kept; the fixed light value and the fresh identity PoseStack do not affect bounds taken
        // in joint space.
        Recorder rec = new Recorder();
        rec.collect = needsAutoOrient(renderer);
        // The translation of jointInv becomes the ignore point, so vertices sitting exactly at the
        // joint do not stretch the bounds.
        rec.ignoreX = jointInv.m30;
        rec.ignoreY = jointInv.m31;
        rec.ignoreZ = jointInv.m32;
        try {
            if (mode == FirstPersonMeshRenderer.Mode.ANIM) {
                PoseStack measureStack = new PoseStack();
                FirstPersonMeshRenderer.emitCustom(armature, hidden, jointInv, measureStack,
                        () -> drawAnimation(renderer, patch, armature, rec, measureStack, 0xF000F0));
            } else {
                FirstPersonMeshRenderer.emit(armature, hidden, rest, jointInv, renderer, mode,
                        drawStack, hand, patch, rec, new PoseStack(), 0xF000F0, pt);
            }
        } catch (Throwable t) {
            // A failure is logged at debug level and the partly filled Recorder is still returned,
            // so vertices seen before the throw count.
            LOGGER.debug("[efn_fp_mesh] could not measure {}", key, t);
        }
        return rec;
    }

    private static String lastDebugMsg = "";

    private static void debug(String fmt, Object... args) {
        if (!EfnFpMeshMod.DEBUG.get()) return;
        // Dedupe
        String msg = MessageFormatter.arrayFormat(fmt, args).getMessage();
        long now = System.currentTimeMillis();
        // Identical text within 5000 ms is suppressed, and lastDebug moves only when a line
        // prints. Example: the same message at 0 s, 3 s and 6 s prints at 0 s and 6 s.
        if (msg.equals(lastDebugMsg) && now - lastDebug <= 5000) return;
        lastDebugMsg = msg;
        lastDebug = now;
        LOGGER.info("[efn_fp_mesh] {}", msg);
    }

    // VertexConsumer that records the bounding box and (when collecting) the vertices.
    private static final class Recorder implements MultiBufferSource, VertexConsumer {
        /**
         * The bounds start at opposite extremes, so the first recorded vertex sets both min and
         * max.
         */
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        boolean found;
        boolean collect;
        final List<float[]> points = new ArrayList<>();
        // Vertices at the joint's translation are skipped.
        float ignoreX = Float.NaN, ignoreY = Float.NaN, ignoreZ = Float.NaN;

        float[] center() {
            // The midpoint of the bounding box, not the mean of the vertices.
            return new float[]{(minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2};
        }

        @Override public VertexConsumer m_6299_(RenderType type) { return this; }
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            if (Math.abs(x - ignoreX) < 1e-3 && Math.abs(y - ignoreY) < 1e-3 && Math.abs(z - ignoreZ) < 1e-3) {
                return this;
            }
            minX = Math.min(minX, (float) x); minY = Math.min(minY, (float) y); minZ = Math.min(minZ, (float) z);
            maxX = Math.max(maxX, (float) x); maxY = Math.max(maxY, (float) y); maxZ = Math.max(maxZ, (float) z);
            found = true;
            // Point collection stops at 20000 entries, but the bounds keep growing after that.
            if (collect && points.size() < 20000) points.add(new float[]{(float) x, (float) y, (float) z});
            return this;
        }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override public void m_5752_() { }
        @Override public void m_7404_(int r, int g, int b, int a) { }
        @Override public void m_141991_() { }
    }
}
