/** Stand-in for Epic Fight's SkinnedMesh: a triangle mesh skinned to an armature's joints by name. */
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class SkinnedMesh implements Mesh {
    /**
     * The parsed mesh (format: see JsonAssetLoader). Per vertex: model-space position, uv, normal,
     * and weights as {jointIndex, weight, ...} pairs indexing joints (names).
     */
    public record Data(String[] joints, float[][] positions, float[][] uvs, float[][] normals,
                       float[][] weights, int[][] triangles) {}

    private final Data data;

    public SkinnedMesh(Data data) { this.data = data; }

    /** Nothing to upload in the stand-in. */
    @Override public void initialize() {}

    @Override public void destroy() {}

    /**
     * Skins each vertex by the sum over its weights of w * (poses[joint id] * joint.getToOrigin()),
     * maps it by the stack's top pose and writes the triangles (as quads) to buffer.m_6299_(type). Joint names
     * missing from the armature add nothing.
     */
    public void draw(PoseStack poseStack, MultiBufferSource buffer, RenderType type, int light,
                     float r, float g, float b, float a, int overlay, Armature armature, OpenMatrix4f[] poses) {
        Matrix4f[] skin = new Matrix4f[data.joints().length];
        for (int j = 0; j < skin.length; j++) {
            Joint joint = armature.searchJointByName(data.joints()[j]);
            if (joint != null) skin[j] = OpenMatrix4f.exportToMojangMatrix(poses[joint.getId()])
                    .mul(OpenMatrix4f.exportToMojangMatrix(joint.getToOrigin()));
        }
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        int n = data.positions().length;
        Vector3f[] pos = new Vector3f[n], nor = new Vector3f[n];
        for (int i = 0; i < n; i++) {
            float[] p = data.positions()[i], q = data.normals()[i], w = data.weights()[i];
            pos[i] = new Vector3f();
            nor[i] = new Vector3f();
            for (int k = 0; k + 1 < w.length; k += 2) {
                Matrix4f m = skin[(int) w[k]];
                if (m == null) continue;
                pos[i].add(m.transformPosition(new Vector3f(p[0], p[1], p[2])).mul(w[k + 1]));
                nor[i].add(m.transformDirection(new Vector3f(q[0], q[1], q[2])).mul(w[k + 1]));
            }
            pose.transformPosition(pos[i]);
            normalMatrix.transform(nor[i]);
            if (nor[i].lengthSquared() > 0) nor[i].normalize();
        }
        VertexConsumer vc = buffer.m_6299_(type);
        // Each triangle goes out as a quad with its last vertex repeated, as entity buffers take quads.
        for (int[] tri : data.triangles())
            for (int k = 0; k < 4; k++) {
                int i = tri[Math.min(k, 2)];
                vc.m_5483_(pos[i].x, pos[i].y, pos[i].z)
                        .m_6122_((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255))
                        .m_7421_(data.uvs()[i][0], data.uvs()[i][1])
                        .m_7122_(overlay & 0xFFFF, overlay >>> 16)
                        .m_7120_(light & 0xFFFF, light >>> 16)
                        .m_5601_(nor[i].x, nor[i].y, nor[i].z);
                vc.m_5752_();
            }
    }
}
