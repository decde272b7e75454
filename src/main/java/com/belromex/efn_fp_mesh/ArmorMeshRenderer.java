/*
 * Replaces the vanilla worn-armour model with a skinned mesh whenever the entity has an Epic Fight
 * humanoid armature. tryDraw runs the config and item checks, then hands off to draw; any
 * throwable puts the item in FAILED, so later frames skip it. draw loads the mesh through meshFor
 * and takes per-armature rest data from REST. It turns each vanilla part's movement into a delta
 * with deltaEf, applies that delta to the rest pose of every joint in the part's group, resolves
 * the texture and draws. clear empties every cache on reload, and state returns each result while
 * logging debug changes.
 */
package com.belromex.efn_fp_mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.asset.JsonAssetLoader;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.config.ClientConfig;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Draws worn armour with an Epic Fight skinned mesh
 * ({@code animmodels/armor/<item>.json}) instead of the vanilla armour model.
 * The mesh joints are posed from the vanilla humanoid model parts: each joint
 * group follows its part's offset from that part's initial pose. A mesh that
 * is missing or fails is remembered and the vanilla render is used instead.
 */
public final class ArmorMeshRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    // vanilla model part each joint follows
    private enum Group { NONE, HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG }
    /**
     * Vertical offset between the two model spaces; it is used both inside CORRECTION and as the
     * upward shift before drawing.
     */
    private static final float MODEL_HEIGHT = 1.501F;

    /**
     * Loaded meshes by item; FAILED holds items whose mesh is missing or broke, and they stay
     * skipped until clear runs.
     */
    private static final Map<Item, SkinnedMesh> MESHES = new HashMap<>();
    private static final Set<Item> FAILED = new HashSet<>();
    /**
     * Last debug message per "id/slot" key, so state logs a line only when the outcome changes.
     */
    private static final Map<String, String> LAST = new HashMap<>();

    // rest pose data per armature
    private record RestData(OpenMatrix4f[] rest, Group[] groups, Matrix4f[] restJoints) {}
    /**
     * Keyed by armature instance; each entry is computed once under the MESHES lock and dropped on
     * clear.
     */
    private static final Map<Armature, RestData> REST = new HashMap<>();
    // resolved worn-armour textures per base resource location
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();

    /**
     * Takes the rest pose from an empty Pose. Each joint id gets a group from its name, and a
     * missing joint counts as NONE. Joints are also converted to Mojang matrices once here, so the
     * per-frame composition needs no conversion.
     */
    private static RestData restData(Armature armature) {
        OpenMatrix4f[] rest = armature.getPoseAsTransformMatrix(new Pose(), false);
        Group[] groups = new Group[rest.length];
        Matrix4f[] restJoints = new Matrix4f[rest.length];
        for (int i = 0; i < rest.length; i++) {
            Joint joint = armature.searchJointById(i);
            groups[i] = groupOf(joint == null ? "" : joint.getName());
            restJoints[i] = OpenMatrix4f.exportToMojangMatrix(rest[i]);
        }
        return new RestData(rest, groups, restJoints);
    }
    // conversion between vanilla model-part space and Epic Fight model space
    // (X and Y mirrored, Y measured from MODEL_HEIGHT)
    private static final Matrix4f CORRECTION = new Matrix4f().scale(-1f, -1f, 1f).translate(0f, -MODEL_HEIGHT, 0f);
    /**
     * CORRECTION maps a vanilla point (x, y, z) to (-x, 1.501 - y, z): vanilla y 0 lands at 1.501
     * and 1.501 lands at 0. The inverse maps back, and the pair is used to re-express vanilla
     * deltas in Epic Fight space.
     */
    private static final Matrix4f CORRECTION_INV = new Matrix4f(CORRECTION).invert();
    /**
     * Makes the debug calibration log run once; clear resets it so it runs again after a reload.
     */
    private static boolean calibrated;

    private ArmorMeshRenderer() {
    }

    /** Destroys the cached meshes and resets all caches; called on resource reload. */
    public static void clear() {
        // The same lock guards meshFor and the REST lookup, so a reload doesn't clear a map while
        // a mesh is loading.
        synchronized (MESHES) {
            for (SkinnedMesh mesh : MESHES.values()) {
                // A failing destroy is ignored so the remaining meshes still get destroyed and the
                // maps still get cleared.
                try { mesh.destroy(); } catch (RuntimeException ignored) { }
            }
            MESHES.clear();
            FAILED.clear();
            REST.clear();
            TEXTURES.clear();
            LAST.clear();
            calibrated = false;
        }
    }

    /**
     * @return true if the mesh was drawn and the default render must be skipped.
     */
    public static boolean tryDraw(HumanoidArmorLayer<?, ?, ?> layer, PoseStack poseStack, MultiBufferSource buffer,
                                  LivingEntity entity, EquipmentSlot slot, int light) {
        // Both the armour switch and the global switch must be on.
        if (!EfnFpMeshMod.ARMOR_ENABLED.get() || !EfnFpMeshMod.ENABLED.get()) return false;
        ItemStack stack = entity.m_6844_(slot);
        // The item must be an ArmorItem whose own m_40402_ slot equals the slot being rendered;
        // anything else keeps the vanilla path.
        if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) return false;
        EfnFpMeshMod.ItemInfo info = EfnFpMeshMod.info(armor);
        if (info.key() == null || !info.meshArmor()) return false;
        ResourceLocation id = info.key();

        try {
            return draw(layer, poseStack, buffer, entity, slot, light, stack, armor, id);
        } catch (Throwable t) {
            FAILED.add(armor);
            LOGGER.warn("[efn_fp_mesh][armor] disabling mesh armour for {} after error: {}", id, t.toString());
            return false;
        }
    }

    private static boolean draw(HumanoidArmorLayer<?, ?, ?> layer, PoseStack poseStack, MultiBufferSource buffer,
                                LivingEntity entity, EquipmentSlot slot, int light, ItemStack stack, ArmorItem armor,
                                ResourceLocation id) throws Throwable {
        if (FAILED.contains(armor)) return false;
        Optional<LivingEntityPatch> opt = EpicFightCapabilities.getUnparameterizedEntityPatch(entity, LivingEntityPatch.class);
        // When the patch reports overrideRender, the result is false, so this renderer draws
        // nothing.
        if (opt.isPresent() && opt.get().overrideRender()) {
            // Epic Fight renders this entity itself
            return state(id, slot, entity, () -> "skip: Epic Fight renders the armour itself (battle mode)", false);
        }
        HumanoidModel<?> parent = layer.m_117386_();
        // An entity without a patch gives a null armature, which fails the HumanoidArmature test
        // just like a different armature type.
        Armature armature = opt.map(LivingEntityPatch::getArmature).orElse(null);
        if (!(armature instanceof HumanoidArmature)) {
            return state(id, slot, entity, () -> "skip: no Epic Fight biped armature for this entity", false);
        }

        SkinnedMesh mesh = meshFor(armor, id);
        if (mesh == null) {
            return state(id, slot, entity, () -> "skip: no animmodels/armor/" + id.m_135815_() + ".json mesh", false);
        }

        RestData data;
        synchronized (MESHES) {
            // computeIfAbsent runs under the lock, so REST gets one entry per armature.
            data = REST.computeIfAbsent(armature, ArmorMeshRenderer::restData);
        }
        OpenMatrix4f[] rest = data.rest();
        // indexed by Group ordinal
        ModelPart[] parts = {null, parent.f_102808_, parent.f_102810_,
                parent.f_102811_, parent.f_102812_, parent.f_102813_, parent.f_102814_};

        // Slot 0 (NONE) stays null; NONE joints never read delta.
        Matrix4f[] delta = new Matrix4f[parts.length];
        for (int g = 1; g < parts.length; g++) {
            delta[g] = deltaEf(parts[g], CORRECTION, CORRECTION_INV);
        }

        // grouped joints get their part's delta applied on top of the rest pose;
        // ungrouped joints stay at rest
        int n = rest.length;
        OpenMatrix4f[] poses = new OpenMatrix4f[n];
        int[] counts = new int[parts.length];
        for (int i = 0; i < n; i++) {
            Group group = data.groups()[i];
            Matrix4f restJoint = data.restJoints()[i];
            if (group == Group.NONE) {
                // Ungrouped joints get a copy, so the cached rest matrices are never handed to the
                // mesh.
                poses[i] = new OpenMatrix4f(rest[i]);
            } else {
                counts[group.ordinal()]++;
                // pose = delta × rest, so the joint takes on its part's movement away from the
                // initial pose. A part at its initial pose gives an identity delta and leaves the
                // joint at rest.
                poses[i] = OpenMatrix4f.importFromMojangMatrix(new Matrix4f(delta[group.ordinal()]).mul(restJoint));
            }
        }

        if (EfnFpMeshMod.DEBUG.get() && !calibrated) {
            calibrated = true;
            calibrate(armature, rest, parts, CORRECTION_INV);
        }

        ResourceLocation texture = textureFor(entity, stack, slot);
        // initialize runs before every draw, not only after loading.
        mesh.initialize();
        // compute-shader skinning is switched off for this draw
        boolean prevShader = ClientConfig.activateComputeShader;
        // ClientConfig's static flag is forced off for this draw only; the finally block puts back
        // the previous value even if drawing throws.
        ClientConfig.activateComputeShader = false;
        poseStack.m_85836_();
        try {
            // The shift by MODEL_HEIGHT and the 180-degree turn carry the same offset that
            // CORRECTION builds into the deltas.
            poseStack.m_252880_(0, MODEL_HEIGHT, 0);
            poseStack.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(180));
            mesh.draw(poseStack, buffer, RenderType.m_110431_(texture), light,
                    1F, 1F, 1F, 1F, OverlayTexture.f_118083_, armature, poses);
            // The glint pass reuses the same poses so it overlays the armour exactly.
            if (stack.m_41790_()) { // enchantment glint on top
                mesh.draw(poseStack, buffer, RenderType.m_110484_(), light,
                        1F, 1F, 1F, 1F, OverlayTexture.f_118083_, armature, poses);
            }
        } finally {
            // always restore the pose stack and the shader setting
            poseStack.m_85849_();
            ClientConfig.activateComputeShader = prevShader;
        }

        // The supplier builds this string only when debug logging is on; counts[0] is never
        // reported.
        return state(id, slot, entity, () -> "mesh drawn (texture=" + texture + ", joints head/body/armR/armL/legR/legL="
                + counts[1] + "/" + counts[2] + "/" + counts[3] + "/" + counts[4] + "/" + counts[5] + "/" + counts[6] + ")", true);
    }

    /**
     * Transform of the part from its initial pose to its current pose,
     * converted into Epic Fight model space.
     */
    private static Matrix4f deltaEf(ModelPart part, Matrix4f c, Matrix4f cInv) {
        // The part's current transform is read by letting the part apply itself to an empty stack.
        PoseStack state = new PoseStack();
        part.m_104299_(state);
        PoseStack rest = new PoseStack();
        PartPose init = part.m_233566_();
        // Pose offsets are divided by 16, turning pixel units into block units.
        rest.m_252880_(init.f_171405_ / 16.0F, init.f_171406_ / 16.0F, init.f_171407_ / 16.0F);
        // Rotation is added only when an angle is non-zero; all-zero angles would give the
        // identity anyway.
        if (init.f_171408_ != 0 || init.f_171409_ != 0 || init.f_171410_ != 0) {
            rest.m_252781_(new Quaternionf().rotationZYX(init.f_171410_, init.f_171409_, init.f_171408_));
        }
        // dv = current × inverse(initial), the transform that carries the initial pose to the
        // current one.
        Matrix4f dv = new Matrix4f(state.m_85850_().m_252922_()).mul(new Matrix4f(rest.m_85850_().m_252922_()).invert());
        // Conjugating by CORRECTION re-expresses dv in Epic Fight space: a vanilla move of +0.125
        // in Y becomes -0.125, because Y is mirrored and the height offset cancels.
        return new Matrix4f(c).mul(dv).mul(cInv);
    }

    /**
     * "Head", "Torso" and "Chest" match whole names. Other names need an _R or _L suffix plus a
     * known prefix: "Elbow_L" gives LEFT_ARM, "Knee_R" gives RIGHT_LEG, while "Root" or "Neck_R"
     * give NONE.
     */
    private static Group groupOf(String joint) {
        if (joint.equals("Head")) return Group.HEAD;
        if (joint.equals("Torso") || joint.equals("Chest")) return Group.BODY;
        boolean right = joint.endsWith("_R");
        boolean left = joint.endsWith("_L");
        if (!right && !left) return Group.NONE;
        if (joint.startsWith("Shoulder") || joint.startsWith("Arm") || joint.startsWith("Elbow")
                || joint.startsWith("Hand") || joint.startsWith("Tool")) {
            return right ? Group.RIGHT_ARM : Group.LEFT_ARM;
        }
        if (joint.startsWith("Thigh") || joint.startsWith("Leg") || joint.startsWith("Knee")) {
            return right ? Group.RIGHT_LEG : Group.LEFT_LEG;
        }
        return Group.NONE;
    }

    private static SkinnedMesh meshFor(ArmorItem armor, ResourceLocation id) {
        synchronized (MESHES) {
            SkinnedMesh mesh = MESHES.get(armor);
            if (mesh != null) return mesh;
            if (FAILED.contains(armor)) return null;
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            // An id ns:helm looks for ns:animmodels/armor/helm.json.
            ResourceLocation rl = new ResourceLocation(id.m_135827_(), "animmodels/armor/" + id.m_135815_() + ".json");
            // A missing file marks the item failed without a warning, so armour that has no mesh
            // stays quiet.
            if (rm.m_213713_(rl).isEmpty()) {
                FAILED.add(armor);
                return null;
            }
            try {
                mesh = new JsonAssetLoader(rm, rl).loadSkinnedMesh(SkinnedMesh::new);
            } catch (RuntimeException e) {
                LOGGER.warn("[efn_fp_mesh][armor] could not load {}: {}", rl, e.toString());
                FAILED.add(armor);
                return null;
            }
            MESHES.put(armor, mesh);
            return mesh;
        }
    }

    /**
     * Resolves the worn armour texture, preferring a variant in an
     * {@code epicfight} folder next to it when that resource exists. Results
     * are cached per base texture.
     */
    private static ResourceLocation textureFor(LivingEntity entity, ItemStack stack, EquipmentSlot slot) {
        // The cache key is the base texture string, so items that share a texture share one
        // lookup.
        String armorResource = WearableItemLayer.getArmorResource(entity, stack, slot, null).toString();
        ResourceLocation cached = TEXTURES.get(armorResource);
        if (cached != null) return cached;
        ResourceLocation result = null;
        // "<dir>/<file>" -> "<dir>/epicfight/<file>"
        int idx = armorResource.lastIndexOf('/');
        // A string with no slash after its first character gets no variant and falls back to the
        // base texture.
        if (idx > 0) {
            ResourceLocation override = ResourceLocation.m_135820_(String.format("%s/epicfight/%s",
                    armorResource.substring(0, idx), armorResource.substring(idx + 1)));
            // A null parse result counts the same as a resource that doesn't exist.
            if (override != null && Minecraft.m_91087_().m_91098_().m_213713_(override).isPresent()) {
                result = override;
            }
        }
        if (result == null) result = new ResourceLocation(armorResource);
        // Fallbacks are cached too, so the resource check runs once per texture until clear.
        TEXTURES.put(armorResource, result);
        return result;
    }

    /**
     * Debug-only: logs where the main rest joints land in vanilla space next to
     * the matching vanilla part pivots.
     */
    private static void calibrate(Armature armature, OpenMatrix4f[] rest, ModelPart[] parts, Matrix4f cInv) {
        // Indexed by Group ordinal so that names[g] matches parts[g]; index 0 is unused.
        String[] names = {"", "Head", "Chest", "Arm_R", "Arm_L", "Thigh_R", "Thigh_L"};
        for (int g = 1; g < parts.length; g++) {
            Joint joint = armature.searchJointByName(names[g]);
            // Joints that are absent, EMPTY or out of range for rest are skipped rather than
            // logged.
            if (joint == null || joint == Joint.EMPTY || joint.getId() < 0 || joint.getId() >= rest.length) continue;
            Matrix4f m = OpenMatrix4f.exportToMojangMatrix(rest[joint.getId()]);
            Vector3f e = m.getTranslation(new Vector3f());
            // cInv maps the joint back into vanilla space, where it can be compared with the part
            // pivot converted to blocks.
            Vector3f v = cInv.transformPosition(new Vector3f(e));
            PartPose init = parts[g].m_233566_();
            LOGGER.info("[efn_fp_mesh][armor] calibration {}: EF rest joint ({}, {}, {}) -> vanilla space ({}, {}, {}) vs vanilla pivot ({}, {}, {})",
                    names[g], e.x, e.y, e.z, v.x, v.y, v.z, init.f_171405_ / 16F, init.f_171406_ / 16F, init.f_171407_ / 16F);
        }
    }

    /**
     * The result is returned unchanged, so callers can write return state(...). A message is built
     * and logged only in debug mode, and only when it differs from the last one for the same item
     * and slot.
     */
    private static boolean state(ResourceLocation id, EquipmentSlot slot, LivingEntity entity, Supplier<String> message, boolean result) {
        if (EfnFpMeshMod.DEBUG.get()) {
            String key = id + "/" + slot.m_20751_();
            String line = message.get();
            if (!line.equals(LAST.put(key, line))) {
                LOGGER.info("[efn_fp_mesh][armor] {} {} -> {}", entity.m_7755_().getString(), key, line);
            }
        }
        return result;
    }

}
