package com.belromex.efn_fp_mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;
import yesman.epicfight.config.ClientConfig;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Renders the held item's 3D mesh in the player's hand (first and third person) by
 * letting the item's own Epic Fight renderer draw it against the player's armature
 * held at its rest pose, with the tool joint mapped onto the vanilla hand transform.
 * Joints can be hidden per render (sheaths, the other hand's pieces).
 */
public final class FirstPersonMeshRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Divisor applied to the configured scale for the vanilla first-person hand contexts. */
    private static final float FP_TO_TP_SCALE = 0.8F;

    /**
     * NONE means the vanilla draw runs. ITEM draws through renderItemInHand. ANIM draws through a
     * reflectively found renderAnimationItem.
     */
    enum Mode { NONE, ITEM, ANIM }

    /** Per-concrete-renderer-class dispatch cache. */
    private static final Map<Class<?>, Mode> MODE_CACHE = new HashMap<>();
    /** Classes whose 3D hand render threw once — permanently skipped. */
    static final Set<Class<?>> BROKEN = new HashSet<>();

    /** Re-entrancy guard: nested item renders during our own draw return immediately. */
    private static boolean rendering = false;
    /** The armature being re-posed by the current render (for the setPose hook). */
    private static Armature activeArmature = null;
    /** Per-joint hidden flags for the current render (indexed by joint id). */
    private static boolean[] activeHidden = null;

    private FirstPersonMeshRenderer() {}

    /**
     * Called after an armature's pose is set. While our hand draw is running on that
     * armature, every joint is reset to its rest matrix, and hidden joints are zeroed.
     */
    public static void afterSetPose(Armature armature) {
        // Acts only inside one of this class's draws, and only on the armature being drawn. Any
        // other setPose call passes through untouched.
        if (!rendering || armature != activeArmature) return;
        OpenMatrix4f[] mats = armature.getPoseMatrices();
        OpenMatrix4f[] rest = restOf(armature);
        // Hidden joints collapse to a zero matrix; all others go back to rest.
        for (int i = 0; i < mats.length && i < rest.length; i++)
            if (activeHidden != null && i < activeHidden.length && activeHidden[i]) zero(mats[i]);
            else mats[i].load(rest[i]);
    }

    /**
     * Weak keys let cached rest matrices and hidden masks go away once nothing else holds the
     * armature.
     */
    private static final Map<Armature, OpenMatrix4f[]> REST_CACHE = new WeakHashMap<>();
    private static final Map<Armature, Map<HiddenKey, boolean[]>> HIDDEN_CACHE = new WeakHashMap<>();

    /**
     * Record equality makes every distinct combination of these five values its own cached mask.
     */
    private record HiddenKey(boolean ignoreSheath, Mode mode, int toolId, int piece, boolean hideNonTool) {}

    private static OpenMatrix4f[] restOf(Armature armature) {
        // Built once per armature from an empty Pose and then reused. Later changes to the
        // armature do not refresh it.
        return REST_CACHE.computeIfAbsent(armature, arm -> arm.getPoseAsTransformMatrix(new Pose(), false));
    }

    /** Snapshot every pose matrix so the re-pose can be undone after the draw. */
    static OpenMatrix4f[] savePose(Armature armature) {
        OpenMatrix4f[] mats = armature.getPoseMatrices();
        // Deep copies are needed because afterSetPose overwrites these matrix objects in place. A
        // null entry stays null.
        OpenMatrix4f[] copy = new OpenMatrix4f[mats.length];
        for (int i = 0; i < mats.length; i++) copy[i] = mats[i] == null ? null : new OpenMatrix4f(mats[i]);
        return copy;
    }

    static void restorePose(Armature armature, OpenMatrix4f[] saved) {
        OpenMatrix4f[] mats = armature.getPoseMatrices();
        // Only the shorter of the two arrays is walked, and a null on either side leaves that slot
        // as it is.
        for (int i = 0; i < mats.length && i < saved.length; i++)
            if (mats[i] != null && saved[i] != null) mats[i].load(saved[i]);
    }

    private static void zero(OpenMatrix4f m) {
        // All sixteen entries become zero, so a vertex weighted only to this joint maps to the
        // origin and the piece draws as nothing.
        m.m00 = m.m01 = m.m02 = m.m03 = m.m10 = m.m11 = m.m12 = m.m13 = 0F;
        m.m20 = m.m21 = m.m22 = m.m23 = m.m30 = m.m31 = m.m32 = m.m33 = 0F;
    }

    // Better Combat bridge (reflective, optional): whether a weapon swing is in progress.
    private static Method bcSwingMethod;
    private static boolean bcSwingResolved;
    static boolean bcSwinging() {
        try {
            if (!bcSwingResolved) {
                // Set before the lookup, so a missing class is looked up only once and not every
                // frame.
                bcSwingResolved = true;
                try {
                    bcSwingMethod = Class.forName("net.bettercombat.api.MinecraftClient_BetterCombat")
                            .getMethod("isWeaponSwingInProgress");
                } catch (ReflectiveOperationException ignored) {
                    bcSwingMethod = null;
                }
            }
            // Called with the Minecraft instance as receiver. A null or non-Boolean result throws
            // inside the cast and ends up as false.
            return bcSwingMethod != null
                    && (boolean) bcSwingMethod.invoke(Minecraft.m_91087_());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false; // never let the optional bridge break rendering
        }
    }

    private static String lastFailKey = "";
    private static long lastFail = 0L;

    /** Debug: log why the 3D hand path was skipped — throttled per reason to one line / 5 s. */
    private static boolean fail(String where, ItemDisplayContext ctx, ItemStack stack) {
        if (EfnFpMeshMod.DEBUG.get() && !stack.m_41619_()) {
            String key = where + ctx + String.valueOf(stack.m_41720_());
            long now = System.currentTimeMillis();
            // A new reason, context or item logs at once. The same key logs again only after more
            // than 5000 ms.
            if (!key.equals(lastFailKey) || now - lastFail > 5000L) {
                lastFailKey = key;
                lastFail = now;
                LOGGER.info("[efn_fp_mesh] skip {} ctx={} item={}", where, ctx, stack.m_41720_());
            }
        }
        // Always false, so callers can write `return fail(...)` to fall back to vanilla.
        return false;
    }

    /** @return the main-hand stack to display in both hands when it is a dual item,
     *  or null when the offhand should behave as vanilla. */
    public static ItemStack dualOffhandStack(LocalPlayer player) {
        if (player == null || !EfnFpMeshMod.ENABLED.get()) return null;
        ItemStack main = player.m_21205_();
        if (main.m_41619_()) return null;
        return EfnFpMeshMod.info(main.m_41720_()).dual() ? main : null;
    }

    /**
     * @return true when the 3D hand path has handled this render and the caller should
     * skip the vanilla draw; false (vanilla draws) whenever any condition fails.
     */
    public static boolean tryRender(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx,
                                    PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (rendering) return false;                                  // our own inner draw
        if (!EfnFpMeshMod.ENABLED.get()) return false;               // master switch

        final boolean vanillaFirstPersonHand;
        // Accept first- and third-person hand contexts only.
        boolean left;
        if (ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) {
            left = false;
            vanillaFirstPersonHand = true;
        } else if (ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            left = true;
            vanillaFirstPersonHand = true;
        } else if (ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            left = false;
            vanillaFirstPersonHand = false;
        } else if (ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            left = true;
            vanillaFirstPersonHand = false;
        } else {
            return false;                                     // HEAD / GUI / fixed / ground etc
        }
        if (stack.m_41619_()) {
            return fail("r2", ctx, stack);
        }

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || entity != player) {
            return fail("r3", ctx, stack);
        }
        // Selects the first-person or third-person scale for third-person contexts.
        boolean firstPersonCamera = mc.f_91066_.m_92176_().m_90612_();
        EfnFpMeshMod.ItemInfo info = EfnFpMeshMod.info(stack.m_41720_());
        boolean dualItem = info.dual();
        InteractionHand hand;
        // The main hand is checked first, so a stack that matches both hands is treated as main
        // hand, except a non-dual one in a left context, which is the offhand's.
        if (ItemStack.m_41728_(stack, player.m_21205_())
                && !(left && !dualItem && ItemStack.m_41728_(stack, player.m_21206_()))) {
            hand = InteractionHand.MAIN_HAND;
        } else if (ItemStack.m_41728_(stack, player.m_21206_())) {
            hand = InteractionHand.OFF_HAND;
        } else {
            return fail("r4", ctx, stack);
        }
        // Dual items are drawn in both hands from the main-hand stack:
        // allow main-hand LEFT_HAND calls.
        boolean dualLeftCall = dualItem && hand == InteractionHand.MAIN_HAND && left;
        // A left context must belong to the offhand stack, and a right context to the main hand.
        // The only exception is a dual item drawn for the left hand.
        if (!dualLeftCall && left != (hand == InteractionHand.OFF_HAND)) {
            return fail("r5", ctx, stack);
        }

        LocalPlayerPatch cpp = ClientEngine.getInstance().getPlayerPatch();
        if (cpp == null || cpp.getAnimator() == null) {
            return fail("r6", ctx, stack);
        }

        // Sheathed item -> bare item swap: when the sheath is ignored or a Better Combat
        // swing is running, draw the item without its "_in_sheath" suffix instead, if
        // that item has its own (non-default) renderer.
        ResourceLocation id = info.key();
        boolean ignoreSheath = info.ignoreSheath();
        // A dual draw happens only from the main hand. It becomes piece 1 for the right hand and
        // piece 2 for the left, while 0 means a single piece.
        boolean dual = dualItem && hand == InteractionHand.MAIN_HAND;
        boolean swinging = false, swingKnown = false;
        RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
        // A negative answer here is queried again before the Murasama swap below.
        if (id != null && info.inSheath()) { swingKnown = swinging = bcSwinging(); }
        // inSheath() is taken to mean that the id path ends in "_in_sheath". The ten-character
        // suffix is cut off, so "blade_in_sheath" becomes "blade" in the same namespace.
        if (id != null && (ignoreSheath || swinging) && info.inSheath()) {
            // Strip only the "_in_sheath" suffix.
            Item bare = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id.m_135827_(),
                    id.m_135815_().substring(0, id.m_135815_().length() - "_in_sheath".length())));
            if (bare != null && bare != Items.f_41852_) {
                ItemStack bareStack = new ItemStack(bare);
                RenderItemBase bareRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(bareStack);
                // Only swap when the bare item has a real renderer, not the default one.
                if (bareRenderer != null && bareRenderer.getClass() != RenderItemBase.class) {
                    stack = bareStack;
                    renderer = bareRenderer;
                }
            }
        }
        if (renderer == null) {
            return fail("r9", ctx, stack);
        }
        Class<?> rendererClass = renderer.getClass();
        Mode mode = modeOf(rendererClass);
        if (mode == Mode.NONE || BROKEN.contains(rendererClass)) {
            return fail("r9", ctx, stack);
        }
        if (mode == Mode.ITEM && rendererClass.getName().startsWith("com.super_awesome_baby.sword_edge_reforge.")) {
            // This pack's ITEM renderers are always drawn without their sheath.
            ignoreSheath = true;
        }
        // ANIM renderers are drawn only for the main hand.
        if (mode == Mode.ANIM && hand != InteractionHand.MAIN_HAND) return fail("r9b", ctx, stack);
        Object avalonItem = mode == Mode.ANIM ? avalonAnimationItem(stack.m_41720_()) : null;
        // The Avalon flag is switched on for this player before the draw. The outer finally
        // switches it off again, even on the early r10 return.
        if (avalonItem != null) setAvalonArmature(avalonItem, player.m_19879_(), true);
        try {
            Armature armature = cpp.getArmature();
            if (armature == null) {
                return fail("r10", ctx, stack);
            }
            // This is a fresh rest-pose array for the renderer, separate from the cached one that
            // afterSetPose copies from.
            OpenMatrix4f[] restPoses = armature.getPoseAsTransformMatrix(new Pose(), false);
            float partialTick = mc.m_91296_();
            // Murasama: draw a copy with its sheath flag cleared while the sheath is ignored
            // or a swing is running.
            ItemStack drawStack = stack;
            // When the swing was not asked above, it is asked now. If ignoreSheath is already
            // true, Better Combat is not asked at all.
            if ((ignoreSheath || (swingKnown ? swinging : bcSwinging()))
                    && rendererClass.getSimpleName().equals("RenderMurasama") && stack.m_41782_()
                    && stack.m_41783_().m_128451_("murasama_sheath") == 1) {
                drawStack = stack.m_41777_();
                drawStack.m_41783_().m_128405_("murasama_sheath", 0);
            }
            CompoundTag mainTag = null;
            boolean restoreKusa = false;
            if (ignoreSheath && mode == Mode.ANIM
                    && rendererClass.getSimpleName().equals("RenderMortalBlade")) {
                // Clear the main-hand item's sheath flag in place for this draw only;
                // it is set back in the finally block below.
                ItemStack real = player.m_21205_();
                // This changes the real main-hand stack's tag in place. The inner finally sets it
                // back to 1 even when the draw throws.
                if (real.m_41782_() && real.m_41783_().m_128451_("kusabimaru_sheath") == 1) {
                    mainTag = real.m_41783_();
                    mainTag.m_128405_("kusabimaru_sheath", 0);
                    restoreKusa = true;
                }
            }
            try {
                // Piece 1 always uses Tool_R. Piece 2 comes from a left call, so it uses Tool_L.
                boolean ok = drawPiece(armature, restPoses, left ? "Tool_L" : "Tool_R", ignoreSheath,
                        mode, dual ? (left ? 2 : 1) : 0, vanillaFirstPersonHand, firstPersonCamera,
                        left, renderer, drawStack, hand, cpp, buffer, poseStack, light, partialTick,
                        rendererClass);
                // After a renderer exception drawPiece still returns true. The vanilla draw is
                // skipped for that frame and the class is skipped from then on. False only means
                // the tool joint was unusable, which leads to r11.
                if (ok) return true;
            } finally {
                if (restoreKusa) mainTag.m_128405_("kusabimaru_sheath", 1);
            }
        } finally {
            if (avalonItem != null) setAvalonArmature(avalonItem, player.m_19879_(), false);
        }
        return fail("r11", ctx, stack);
    }

    /** A joint belongs to the right side when its name carries the "_R" suffix. */
    static boolean isRightName(String name) {
        // "Hand_R" and "Hand_R.001" both count as right side. "_R." is matched anywhere in the
        // name.
        return name.endsWith("_R") || name.contains("_R.");
    }

    static boolean isLeftName(String name) {
        return name.endsWith("_L") || name.contains("_L.");
    }

    /** Draws one hand piece; false when the tool joint is missing or its rest pose can't be inverted. */
    private static boolean drawPiece(Armature armature, OpenMatrix4f[] restPoses, String toolName,
            boolean ignoreSheath, Mode mode, int piece, boolean vanillaFirstPersonHand,
            boolean firstPersonCamera, boolean left, RenderItemBase renderer, ItemStack drawStack,
            InteractionHand hand, LocalPlayerPatch cpp, MultiBufferSource buffer, PoseStack poseStack,
            int light, float partialTick, Class<?> rendererClass) {
        Joint tool = armature.searchJointByName(piece == 1 ? "Tool_R" : toolName);
        // The tool id must index restPoses, because that array supplies its rest matrix.
        if (tool == null || tool == Joint.EMPTY || tool.getId() < 0
                || tool.getId() >= restPoses.length
                || restPoses[tool.getId()] == null) return false;
        // The inverse cancels the tool joint's own rest transform. The correction applied before
        // it then places the tool on the vanilla hand.
        OpenMatrix4f jointInv = OpenMatrix4f.invert(restPoses[tool.getId()], null);
        if (jointInv == null) return false;
        // In vanilla first-person contexts the scale is divided by 0.8. For example, a SCALE of
        // 1.0 becomes 1.25. Third-person contexts use SCALE when the camera is first person and
        // THIRD_PERSON_SCALE otherwise.
        OpenMatrix4f toolCorrection = vanillaFirstPersonHand
                ? jointToFirstPerson(left, EfnFpMeshMod.SCALE.get().floatValue() / FP_TO_TP_SCALE)
                : toolCorrectionInverse(
                firstPersonCamera
                        ? EfnFpMeshMod.SCALE.get().floatValue()
                        : EfnFpMeshMod.THIRD_PERSON_SCALE.get().floatValue());
        boolean[] hidden = hiddenFor(armature, ignoreSheath, mode, tool.getId(), piece, false);
        // Every push here is matched by the pop in the finally block, whatever the renderer does.
        poseStack.m_85836_();
        // These flags must be set before the renderer runs, because afterSetPose checks them on
        // every setPose during the draw.
        activeArmature = armature; activeHidden = hidden; rendering = true;
        OpenMatrix4f[] savedPose = savePose(armature);
        try {
            // Order matters: the correction goes onto the stack first and the joint inverse
            // second. A vertex is therefore mapped by the joint inverse before the correction.
            MathUtils.mulStack(poseStack, toolCorrection);
            MathUtils.mulStack(poseStack, jointInv);
            if (mode == Mode.ANIM) invokeRenderAnimationItem(renderer, cpp, restPoses, buffer, poseStack,
                    light, partialTick);
            else renderer.renderItemInHand(drawStack, cpp, hand, restPoses, buffer, poseStack, light, partialTick);
        } catch (Throwable e) {
            // Any Throwable, errors included, marks the class as broken for the rest of the
            // session.
            BROKEN.add(rendererClass);
            LOGGER.warn("[efn_fp_mesh] disabling 3D hand render for renderer {} after error: {}",
                    rendererClass.getName(), e.toString());
        } finally {
            // The flags are cleared before the pose is restored, so setPose calls outside this
            // draw are left alone.
            rendering = false; activeArmature = null; activeHidden = null;
            restorePose(armature, savedPose);
            poseStack.m_85849_();
        }
        return true;
    }

    static boolean[] hiddenFor(Armature armature, boolean ignoreSheath, Mode mode, int toolId,
            int piece, boolean hideNonTool) {
        // The cached array is shared by every draw with the same key, so callers must not write to
        // it.
        return HIDDEN_CACHE.computeIfAbsent(armature, arm -> new HashMap<>()).computeIfAbsent(
                new HiddenKey(ignoreSheath, mode, toolId, piece, hideNonTool),
                key -> computeHidden(armature, ignoreSheath, mode, toolId, piece, hideNonTool));
    }

    private static boolean[] computeHidden(Armature armature, boolean ignoreSheath, Mode mode,
            int toolId, int piece, boolean hideNonTool) {
        // One flag per joint id. A missing joint gets the name "", so only the ITEM ignoreSheath
        // rule can hide it.
        boolean[] hidden = new boolean[armature.getJointNumber()];
        for (int i = 0; i < hidden.length; i++) {
            Joint joint = armature.searchJointById(i);
            String name = joint == null ? "" : joint.getName();
            boolean hide = false;
            // The sheath match ignores case. For ITEM renderers with ignoreSheath, every joint
            // except the tool joint is hidden as well.
            if (ignoreSheath && (name.toLowerCase(Locale.ROOT).contains("sheath")
                    || (mode == Mode.ITEM && i != toolId))) hide = true;
            // hideNonTool affects only ITEM renderers. It keeps joints whose names start with
            // "Tool_".
            if (hideNonTool && mode == Mode.ITEM && !name.startsWith("Tool_")) hide = true;
            // The right-hand piece hides left-named joints, and the left-hand piece hides
            // right-named ones.
            if (piece == 1 && isLeftName(name)) hide = true;
            if (piece == 2 && isRightName(name)) hide = true;
            hidden[i] = hide;
        }
        return hidden;
    }

    /** Draws one piece through the item renderer with the given hidden mask. */
    static void emit(Armature armature, boolean[] hidden, OpenMatrix4f[] restPoses,
            OpenMatrix4f jointInv, RenderItemBase renderer, Mode mode, ItemStack drawStack,
            InteractionHand hand, LivingEntityPatch<?> cpp, MultiBufferSource buffer,
            PoseStack poseStack, int light, float partialTick) throws Throwable {
        poseStack.m_85836_();
        activeArmature = armature; activeHidden = hidden; rendering = true;
        // The flag is restored in the finally block so the setting survives a throwing renderer.
        // Unlike drawPiece, exceptions are passed on to the caller.
        boolean prevShader = ClientConfig.activateComputeShader;
        ClientConfig.activateComputeShader = false; // compute shader off during the re-posed draw
        OpenMatrix4f[] savedPose = savePose(armature);
        try {
            // Only the joint inverse is applied here. Any hand correction has to be on the stack
            // already.
            MathUtils.mulStack(poseStack, jointInv);
            if (mode == Mode.ANIM) invokeRenderAnimationItem(renderer, cpp, restPoses, buffer, poseStack,
                    light, partialTick);
            else renderer.renderItemInHand(drawStack, cpp, hand, restPoses, buffer, poseStack,
                    light, partialTick);
        } finally {
            ClientConfig.activateComputeShader = prevShader; rendering = false;
            activeArmature = null; activeHidden = null; restorePose(armature, savedPose);
            poseStack.m_85849_();
        }
    }

    /** A caller-supplied draw run under the same re-posing setup as {@link #emit}. */
    interface DrawCall { void draw() throws Throwable; }

    static void emitCustom(Armature armature, boolean[] hidden,
            OpenMatrix4f jointInv, PoseStack poseStack, DrawCall call) throws Throwable {
        poseStack.m_85836_();
        activeArmature = armature; activeHidden = hidden; rendering = true;
        boolean prevShader = ClientConfig.activateComputeShader;
        ClientConfig.activateComputeShader = false;
        OpenMatrix4f[] savedPose = savePose(armature);
        try {
            MathUtils.mulStack(poseStack, jointInv);
            // This setPose runs after the flags are set, so afterSetPose applies the rest pose and
            // hidden mask to it.
            armature.setPose(new Pose());
            call.draw();
        } finally {
            ClientConfig.activateComputeShader = prevShader; rendering = false;
            activeArmature = null; activeHidden = null; restorePose(armature, savedPose);
            poseStack.m_85849_();
        }
    }

    /** True while the mesh hand draw is running. */
    static boolean isRendering() {
        return rendering;
    }

    /** Avalon's animation-item interface, resolved once (null when Avalon is absent). */
    private static Class<?> avalonItemClass;
    private static boolean avalonResolved;
    private static Method avalonSetter;

    static Object avalonAnimationItem(Item item) {
        // The lookup happens only once. If the interface is missing, every item is treated as
        // non-Avalon from then on.
        if (!avalonResolved) {
            avalonResolved = true;
            try {
                avalonItemClass = Class.forName("com.merlin204.avalon.item.animationitem.IAvalonAnimationItem");
                avalonSetter = avalonItemClass.getMethod("setUseAnimationArmature", int.class, boolean.class);
            } catch (ReflectiveOperationException e) {
                avalonItemClass = null; // Avalon absent
            }
        }
        // Returns the item itself when it implements the Avalon interface, otherwise null.
        return avalonItemClass != null && avalonItemClass.isInstance(item) ? item : null;
    }

    /** The Avalon item's own armature, or null. */
    static Armature avalonArmature(Item item) {
        if (avalonAnimationItem(item) == null) return null;
        try {
            // getArmature is looked up on every call. Anything that is not an Armature accessor
            // gives null.
            Object accessorObj = avalonItemClass.getMethod("getArmature").invoke(item);
            if (!(accessorObj instanceof AssetAccessor<?> accessor)
                    || !(accessor.get() instanceof Armature a)) return null;
            return a;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    static void setAvalonArmature(Object item, int entityId, boolean value) {
        try {
            // Only reflective failures are swallowed.
            avalonSetter.invoke(item, entityId, value);
        } catch (ReflectiveOperationException ignored) {}
    }

    // ---- ANIMATION-IN-HAND renderers -----------------------------------------

    private static final Map<Class<?>, Method> ANIM_METHODS = new HashMap<>();

    /** The renderer's public renderAnimationItem(LivingEntityPatch, ...) method, cached per class. */
    private static Method animMethod(Class<?> cls) throws NoSuchMethodException {
        Method cached = ANIM_METHODS.get(cls);
        // Only successful lookups are stored. A class without the method is looked up again on
        // every call.
        if (cached == null) ANIM_METHODS.put(cls, (cached = lookupAnimMethod(cls)));
        return cached;
    }

    private static Method lookupAnimMethod(Class<?> cls) throws NoSuchMethodException {
        return cls.getMethod("renderAnimationItem", LivingEntityPatch.class,
                OpenMatrix4f[].class, MultiBufferSource.class, PoseStack.class, int.class, float.class);
    }

    /** Invoke, unwrapping InvocationTargetException so the renderer's own exception surfaces. */
    private static void invokeRenderAnimationItem(RenderItemBase renderer, LivingEntityPatch<?> cpp,
                                                  OpenMatrix4f[] poses, MultiBufferSource buffer,
                                                  PoseStack poseStack, int light, float partialTick) throws Throwable {
        try {
            animMethod(renderer.getClass())
                    .invoke(renderer, cpp, poses, buffer, poseStack, light, partialTick);
        } catch (InvocationTargetException e) {
            // The renderer's own exception is rethrown so that drawPiece's handler sees the real
            // cause.
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    // ---- Corrections ---------------------------------------------------------

    private static float cachedTpScale = Float.NaN;
    private static OpenMatrix4f cachedTp;
    private static float cachedFpScale = Float.NaN;
    private static boolean cachedFpLeft;
    private static OpenMatrix4f cachedFp;

    private static OpenMatrix4f toolCorrectionInverse(float extraScale) {
        // NaN never equals any float, so the first call always builds. Only the last scale is
        // kept, and the same matrix object is returned each time.
        if (cachedTp == null || cachedTpScale != extraScale) {
            cachedTp = buildToolCorrectionInverse(extraScale);
            cachedTpScale = extraScale;
        }
        return cachedTp;
    }

    private static OpenMatrix4f jointToFirstPerson(boolean left, float extraScale) {
        if (cachedFp == null || cachedFpScale != extraScale || cachedFpLeft != left) {
            cachedFp = buildJointToFirstPerson(left, extraScale);
            cachedFpScale = extraScale;
            cachedFpLeft = left;
        }
        return cachedFp;
    }

    private static OpenMatrix4f buildToolCorrectionInverse(float extraScale) {
        // This is the inverse of a 0.13 shift on z followed by a -90° turn about X, then scaled
        // uniformly.
        OpenMatrix4f g = new OpenMatrix4f().translate(0F, 0F, -0.13F)
                .rotateDeg(-90F, Vec3f.X_AXIS).invert();
        g.mulBack(new OpenMatrix4f().scale(extraScale, extraScale, extraScale));
        return g;
    }

    private static OpenMatrix4f buildJointToFirstPerson(boolean left, float extraScale) {
        // Offsets are in sixteenths of a block, so 3.2 becomes 0.2 and 1.13 becomes about 0.0706.
        OpenMatrix4f aFp = display(left, 1.13F, 3.2F, 1.13F, -90F, 25F, 0.68F);
        OpenMatrix4f aTp = display(left, 0F, 4F, 0.5F, -90F, 55F, 0.85F);
        OpenMatrix4f corrInv = new OpenMatrix4f().translate(0F, 0F, -0.13F)
                .rotateDeg(-90F, Vec3f.X_AXIS).invert();
        // First-person display transform, times the inverse third-person display
        // transform, times the inverse tool correction.
        OpenMatrix4f g = new OpenMatrix4f(aFp);
        g.mulBack(aTp.invert());
        g.mulBack(corrInv);
        // Uniform extra scale applied last.
        g.mulBack(new OpenMatrix4f().scale(extraScale, extraScale, extraScale));
        return g;
    }

    private static OpenMatrix4f display(boolean left, float tx, float ty, float tz,
                                        float ry, float rz, float s) {
        OpenMatrix4f m = new OpenMatrix4f();
        // For the left hand only the x offset is mirrored. Rotations and scale are the same for
        // both hands.
        m.translate((left ? -tx : tx) / 16F, ty / 16F, tz / 16F);
        m.rotateDeg(ry, Vec3f.Y_AXIS);
        m.rotateDeg(rz, Vec3f.Z_AXIS);
        m.scale(s, s, s);
        return m;
    }

    // ---- Dispatch (per renderer class, computed once) ------------------------

    /** ANIM when the renderer overrides renderAnimationItem, ITEM when it overrides
     *  renderItemInHand and holds a mesh or asset field, NONE otherwise. */
    static Mode modeOf(Class<?> cls) {
        // Each class is computed and logged once, and a NONE result is cached as well.
        synchronized (MODE_CACHE) {
            Mode cached = MODE_CACHE.get(cls);
            if (cached != null) return cached;
            Mode result = computeMode(cls);
            MODE_CACHE.put(cls, result);
            if (EfnFpMeshMod.DEBUG.get()) LOGGER.info("[efn_fp_mesh] renderer {} -> {}", cls.getName(), result);
            return result;
        }
    }

    private static Mode computeMode(Class<?> cls) {
        if (cls == RenderItemBase.class) return Mode.NONE;
        // Epic Fight's own renderers always get NONE.
        if (cls.getName().startsWith("yesman.epicfight.")) return Mode.NONE;
        try {
            Method animMethod = animMethod(cls);
            // The check compares simple names, so a class named AbstractRenderAnimationItem in any
            // package counts as the base here.
            String decl = animMethod.getDeclaringClass().getSimpleName();
            if (!decl.equals("AbstractRenderAnimationItem")
                    && animMethod.getDeclaringClass() != RenderItemBase.class) return Mode.ANIM;
        } catch (NoSuchMethodException ignored) {}
        try {
            Method method = cls.getMethod("renderItemInHand", ItemStack.class,
                    LivingEntityPatch.class, InteractionHand.class, OpenMatrix4f[].class,
                    MultiBufferSource.class, PoseStack.class, int.class, float.class);
            Class<?> decl = method.getDeclaringClass();
            // getMethod finds public methods only. A renderer without a public override gets NONE.
            if (decl == RenderItemBase.class || decl.getSimpleName().equals("AbstractRenderAnimationItem")) return Mode.NONE;
        } catch (ReflectiveOperationException ignored) { return Mode.NONE; }
        // The walk stops at RenderItemBase, so only fields declared in subclasses count. Each
        // field's declared type is checked.
        for (Class<?> current = cls; current != null && current != RenderItemBase.class;
             current = current.getSuperclass())
            for (Field field : current.getDeclaredFields())
                if (AssetAccessor.class.isAssignableFrom(field.getType())
                        || Mesh.class.isAssignableFrom(field.getType())) return Mode.ITEM;
        return Mode.NONE;
    }

}
