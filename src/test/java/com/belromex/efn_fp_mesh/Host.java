package com.belromex.efn_fp_mesh;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;

/** The booted stand-in client the tests drive, and what they read back from a frame. */
final class Host {
    static final Minecraft MC = Minecraft.m_91087_();
    static final LocalPlayer PLAYER = MC.f_91074_;
    static final LocalPlayerPatch PATCH = ClientEngine.getInstance().getPlayerPatch();

    private Host() {}

    static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    static ItemStack stack(String id) {
        return id == null ? ItemStack.f_41583_ : new ItemStack(item(id));
    }

    /** Config back to its defaults, empty hands and armour slots, first-person camera, no swing, rest pose. */
    static void reset() throws Exception {
        Path file = Path.of("defaults.toml");
        Files.deleteIfExists(file);
        EfnFpMeshMod.CLIENT_SPEC.load(file);
        for (EquipmentSlot slot : EquipmentSlot.values()) PLAYER.m_8061_(slot, ItemStack.f_41583_);
        MC.setWeaponSwingInProgress(false);
        PATCH.setBattleMode(false);
        PATCH.getAnimator().setPose(new Pose());
    }

    static BufferSource frame(CameraType camera) {
        MC.f_91066_.m_92157_(camera);
        BufferSource buffer = new BufferSource();
        MC.renderFrame(buffer);
        return buffer;
    }

    /** The visible vertices of the draws whose render type name starts with the prefix, one list per draw. */
    static List<List<float[]>> drawn(BufferSource buffer, String typePrefix) {
        return buffer.batches.stream().filter(b -> b.type().toString().startsWith(typePrefix))
                .map(BufferSource.Batch::visible).filter(v -> !v.isEmpty()).toList();
    }

    /** min x, y, z, max x, y, z. */
    static float[] bounds(List<float[]> vertices) {
        float[] b = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (float[] v : vertices)
            for (int i = 0; i < 3; i++) {
                b[i] = Math.min(b[i], v[i]);
                b[i + 3] = Math.max(b[i + 3], v[i]);
            }
        return b;
    }

    static Vector3f centre(List<float[]> vertices) {
        float[] b = bounds(vertices);
        return new Vector3f(b[0] + b[3], b[1] + b[4], b[2] + b[5]).div(2);
    }

    /** The largest distance from the first vertex: a size that does not change when the weapon turns. */
    static float size(List<float[]> vertices) {
        float max = 0;
        for (float[] v : vertices)
            max = Math.max(max, new Vector3f(v).distance(new Vector3f(vertices.get(0))));
        return max;
    }
}
