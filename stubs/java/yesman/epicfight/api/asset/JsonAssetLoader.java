/**
 * Stand-in for Epic Fight's JsonAssetLoader: reads a mesh JSON from the resource manager.
 *
 * <p>Format (the stand-in's own):
 * <pre>
 * {
 *   "joints":    ["Tool_R", "Sheath"],         joint names, resolved against the armature when drawn
 *   "positions": [[x, y, z], ...],             model space at the rest pose (blocks, Y up, facing -Z)
 *   "uvs":       [[u, v], ...],                one per position
 *   "normals":   [[x, y, z], ...],             one per position
 *   "weights":   [[joint, w, joint, w], ...],  one per position: index into "joints", weight
 *   "triangles": [[a, b, c], ...]              position indices, counter-clockwise seen from outside
 * }
 * </pre>
 */
package yesman.epicfight.api.asset;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import yesman.epicfight.api.client.model.SkinnedMesh;

public class JsonAssetLoader {
    /** Matches SkinnedMesh::new. */
    @FunctionalInterface
    public interface SkinnedMeshConstructor<M extends SkinnedMesh> {
        M invoke(SkinnedMesh.Data data);
    }

    private final SkinnedMesh.Data data;

    /** Reads and checks the file; a RuntimeException when it is missing or malformed. */
    public JsonAssetLoader(ResourceManager resourceManager, ResourceLocation location) {
        Resource resource = resourceManager.m_213713_(location)
                .orElseThrow(() -> new IllegalStateException("mesh not found: " + location));
        try (InputStream in = resource.m_215507_(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = check(new Gson().fromJson(reader, SkinnedMesh.Data.class));
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("malformed mesh " + location + ": " + e.getMessage(), e);
        }
    }

    private static SkinnedMesh.Data check(SkinnedMesh.Data d) {
        int n = d.positions().length;
        boolean ok = d.uvs().length == n && d.normals().length == n && d.weights().length == n;
        for (int i = 0; ok && i < n; i++) {
            ok = d.positions()[i].length == 3 && d.uvs()[i].length == 2 && d.normals()[i].length == 3
                    && d.weights()[i].length % 2 == 0;
            for (int k = 0; ok && k < d.weights()[i].length; k += 2)
                ok = d.weights()[i][k] >= 0 && d.weights()[i][k] < d.joints().length;
        }
        for (int[] tri : d.triangles()) {
            ok &= tri.length == 3;
            for (int i : tri) ok &= i >= 0 && i < n;
        }
        if (!ok) throw new IllegalStateException("inconsistent arrays");
        return d;
    }

    public <M extends SkinnedMesh> M loadSkinnedMesh(SkinnedMeshConstructor<M> constructor) {
        return constructor.invoke(data);
    }
}
