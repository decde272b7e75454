package com.belromex.efn_fp_mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Third-person rendering for arm-mount items: when a player's main-hand stack
 * has a paired second item, the blade (the stack itself) and the paired item
 * are drawn in arm space. While the local player swings (and the config flag
 * is on) the blade blends from its rest pose to a side pose and the paired item
 * turns with it. Any failure disables this renderer for the rest of the run.
 */
public final class ArmMountRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<String> LOGGED = new HashSet<>();
    /**
     * Once set, broken is never cleared here, so the first failure disables this renderer until
     * the game restarts.
     */
    private static boolean broken;

    // blade placement in arm space
    private static final float BLADE_TX = -0.475F;
    private static final float BLADE_TY = 0.14219F;
    private static final float BLADE_TZ_BASE = 0.40625F;
    // paired item placement in arm space
    private static final float HANDLE_TX = 0.3135F;
    private static final float HANDLE_TY = 0.95193F;
    private static final float HANDLE_TZ = 0.43375F;
    private static final float HANDLE_RX_DEG = 1.04F;
    // centre the paired item turns around during the swing
    private static final float HANDLE_CX = -0.0865F;
    private static final float HANDLE_CY = 0.555F;
    private static final float HANDLE_CZ = 0.001F;

    // extra X offsets for the left arm
    private static final float BLADE_LEFT_SHIFT = 0.15F;
    private static final float HANDLE_LEFT_SHIFT = 0.173F;
    // blade position in the side (swing) pose; X is mirrored for the right arm
    private static final float SWING_CX = 0.35F;
    private static final float SWING_CZ = 0.0F;
    // blade pivot in arm-local space
    private static final float BLADE_PIVOT_X = -0.4F;
    private static final float BLADE_PIVOT_Y = 0.1024F;
    private static final float BLADE_PIVOT_Z = -0.2324F;
    // time for a full blend between rest and side pose, in seconds
    private static final float BLEND_SECONDS = 0.1F;
    private static float blend;
    private static long lastNanos;
    // paired second item per arm-mount item
    private static final EfnFpMeshMod.PairCache SECOND_CACHE =
            new EfnFpMeshMod.PairCache(EfnFpMeshMod.ARM_MOUNT_ITEMS);
    private static final Quaternionf REST_Q =
            new Quaternionf().rotateZ((float) Math.PI);
    private static final Quaternionf SIDE_Q_RIGHT =
            new Quaternionf().rotateY((float) Math.toRadians(90)).rotateZ((float) Math.PI);
    private static final Quaternionf SIDE_Q_LEFT =
            new Quaternionf().rotateY((float) Math.toRadians(-90)).rotateZ((float) Math.PI);
    private static final Vector3f BLADE_PIVOT =
            new Vector3f(BLADE_PIVOT_X, BLADE_PIVOT_Y, BLADE_PIVOT_Z);
    private static final Vector3f BLADE_PIVOT_REST = new Vector3f(BLADE_PIVOT).rotate(REST_Q);
    // per-frame scratch objects
    private static final Quaternionf SCRATCH_Q = new Quaternionf();
    private static final Vector3f SCRATCH_C0 = new Vector3f();
    private static final Vector3f SCRATCH_C1 = new Vector3f();
    private static final Vector3f SCRATCH_T = new Vector3f();

    private ArmMountRenderer() {
    }

    /**
     * Moves the blend factor towards 1 while the local player swings (and the
     * side pose is enabled), otherwise towards 0, at a rate of one full blend
     * per BLEND_SECONDS. Other entities always get 0.
     */
    private static float swingBlend(boolean localPlayer) {
        // Other entities return 0 without touching blend or lastNanos, so the shared blend state
        // follows only the local player.
        if (!localPlayer) return 0.0F;
        long now = System.nanoTime();
        // The first call gives dt 0. Later gaps are capped at BLEND_SECONDS, so one frame never
        // moves the blend by more than 1.0. At 60 fps dt is about 0.0167 s, which gives a step of
        // about 0.167, so a full blend takes about six frames.
        float dt = lastNanos == 0 ? 0.0F : Math.min((now - lastNanos) / 1.0e9F, BLEND_SECONDS);
        lastNanos = now;
        float target = EfnFpMeshMod.ARM_MOUNT_SWING_SIDE.get()
                && FirstPersonMeshRenderer.bcSwinging() ? 1.0F : 0.0F;
        float step = dt / BLEND_SECONDS;
        // The blend moves towards the target without overshooting it, so it stays within 0..1.
        blend = blend < target ? Math.min(blend + step, target)
                : Math.max(blend - step, target);
        return blend;
    }

    /**
     * @return true if the blade and the paired item were drawn; false falls
     * through to the normal item render.
     */
    public static boolean tryDraw(ItemInHandLayer<?, ?> layer, LivingEntity entity, ItemStack stack,
                                  ItemDisplayContext ctx, HumanoidArm arm, PoseStack poseStack,
                                  MultiBufferSource buffer, int light) {
        if (broken || stack.m_41619_() || !EfnFpMeshMod.ENABLED.get()
                || !(entity instanceof Player player)) return false;
        if (ctx != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && ctx != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) return false;
        if (arm != player.m_5737_() || !ItemStack.m_41728_(stack, player.m_21205_())) return false;
        // A null result means the item has no paired item, so the normal item render is used.
        ItemStack second = SECOND_CACHE.get(stack.m_41720_());
        if (second == null) return false;
        ResourceLocation id = EfnFpMeshMod.info(stack.m_41720_()).key();
        boolean left = arm == HumanoidArm.LEFT;
        poseStack.m_85836_();
        PoseStack.Pose base = poseStack.m_85850_();
        try {
            // into the arm's space
            layer.m_117386_().m_6002_(arm, poseStack);
            float bback = EfnFpMeshMod.ARM_MOUNT_BLADE_BACK.get().floatValue();
            float balong = EfnFpMeshMod.ARM_MOUNT_BLADE_ALONG.get().floatValue();
            float swing = swingBlend(entity == Minecraft.m_91087_().f_91074_);
            // The SCRATCH_* objects are shared statics, so this must not run concurrently or
            // re-enter itself.
            Quaternionf q = SCRATCH_Q.set(REST_Q).slerp(left ? SIDE_Q_LEFT : SIDE_Q_RIGHT, swing);
            Vector3f c0 = SCRATCH_C0.set(BLADE_PIVOT_REST).add(
                    BLADE_TX + (left ? BLADE_LEFT_SHIFT : 0F), BLADE_TY + balong,
                    BLADE_TZ_BASE + bback);
            // c1 reuses c0.y, so the swing moves the blade only in X and Z, never vertically.
            Vector3f c1 = SCRATCH_C1.set(left ? SWING_CX : -SWING_CX, c0.y,
                    SWING_CZ);
            // translation that puts the rotated pivot onto the blended position
            Vector3f t = SCRATCH_T.set(BLADE_PIVOT).rotate(q).negate().add(c0.lerp(c1, swing));
            poseStack.m_85836_();
            poseStack.m_252880_(t.x, t.y, t.z);
            poseStack.m_252781_(q);
            poseStack.m_85841_(0.8F, 0.8F, 0.8F);
            Minecraft.m_91087_().m_91291_().m_269491_(entity, stack,
                    ItemDisplayContext.NONE, left, poseStack, buffer,
                    entity.m_9236_(), light, OverlayTexture.f_118083_,
                    entity.m_19879_() + ctx.ordinal());
            poseStack.m_85849_();
            // paired item, turned about its centre by the swing blend
            poseStack.m_85836_();
            float hcx = HANDLE_CX + (left ? HANDLE_LEFT_SHIFT : 0F);
            // Translating to the centre, rotating, then translating back turns the item about
            // (hcx, HANDLE_CY, HANDLE_CZ). At swing 0.5 the right arm turns it by 45°.
            poseStack.m_252880_(hcx, HANDLE_CY, HANDLE_CZ);
            // At swing 0 the rotation is skipped entirely.
            if (swing > 0.0F)
                poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(
                        (left ? -90F : 90F) * swing));
            poseStack.m_252880_(-hcx, -HANDLE_CY, -HANDLE_CZ);
            poseStack.m_252880_(HANDLE_TX + (left ? HANDLE_LEFT_SHIFT : 0F),
                    HANDLE_TY, HANDLE_TZ);
            poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(HANDLE_RX_DEG));
            poseStack.m_85841_(0.8F, 0.8F, 0.8F);
            Minecraft.m_91087_().m_91291_().m_269491_(entity, second,
                    ItemDisplayContext.NONE, left, poseStack, buffer,
                    entity.m_9236_(), light, OverlayTexture.f_118083_,
                    entity.m_19879_() + ctx.ordinal() + 1);
            poseStack.m_85849_();
            // LOGGED.add returns false for a combination already seen, so each id/arm/ctx
            // combination is logged at most once per run.
            if (EfnFpMeshMod.DEBUG.get() && LOGGED.add(id + "|" + arm + "|" + ctx)) {
                LOGGER.info("[efn_fp_mesh][armmount] {} arm={} ctx={} -> blade + {} drawn in arm space (blade back={}, along={})",
                        id, arm, ctx, net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(second.m_41720_()), bback, balong);
            }
            return true;
        } catch (Throwable t) {
            // any failure disables the arm mount permanently
            broken = true;
            LOGGER.warn("[efn_fp_mesh][armmount] disabling arm mount after error: {}", t.toString());
            // Returning false lets the normal render draw this frame after the failure.
            return false;
        } finally {
            // This runs on every exit, including the return true and the exception path. It pops
            // an inner entry that an exception left open, then balances the call made before the
            // try.
            while (poseStack.m_85850_() != base) poseStack.m_85849_();
            poseStack.m_85849_();
        }
    }
}
