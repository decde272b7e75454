/** Stand-in for Minecraft's ModelPart: one box of a model, posed by offset and rotation. */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One box and no child parts, unlike Minecraft's part, which holds a list of cubes and renders its
 * children under its own pose.
 */
public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_;
    public float f_104203_, f_104204_, f_104205_;
    public boolean f_104207_ = true;
    /** Box corners in pixels: min x, y, z, max x, y, z. */
    private final float[] box;
    private final PartPose initialPose;

    public ModelPart(float[] box, PartPose pose) {
        this.box = box;
        this.initialPose = pose;
        m_233569_();
    }

    /** getInitialPose. */
    public PartPose m_233566_() { return initialPose; }

    /** resetPose. */
    public void m_233569_() { m_171322_(initialPose); }

    /** loadPose. */
    public void m_171322_(PartPose pose) {
        f_104200_ = pose.f_171405_; f_104201_ = pose.f_171406_; f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_; f_104204_ = pose.f_171409_; f_104205_ = pose.f_171410_;
    }

    /** storePose. */
    public PartPose m_171308_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    /** translateAndRotate. */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16F, f_104201_ / 16F, f_104202_ / 16F);
        if (f_104203_ != 0 || f_104204_ != 0 || f_104205_ != 0)
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
    }

    /** render: the box's six faces as quads, when visible. */
    public void m_104306_(PoseStack poseStack, VertexConsumer out, int light, int overlay,
                          float r, float g, float b, float a) {
        if (!f_104207_) return;
        poseStack.m_85836_();
        m_104299_(poseStack);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        for (int axis = 0; axis < 3; axis++) {
            for (int side = 0; side < 2; side++) {
                Vector3f n = normal.transform(new Vector3f(axis == 0 ? side * 2 - 1 : 0,
                        axis == 1 ? side * 2 - 1 : 0, axis == 2 ? side * 2 - 1 : 0));
                for (int corner = 0; corner < 4; corner++) {
                    // The face's two other axes walk its four corners.
                    float[] p = new float[3];
                    p[axis] = box[axis + 3 * side];
                    p[(axis + 1) % 3] = box[(axis + 1) % 3 + 3 * (corner == 1 || corner == 2 ? 1 : 0)];
                    p[(axis + 2) % 3] = box[(axis + 2) % 3 + 3 * (corner >= 2 ? 1 : 0)];
                    Vector3f v = pose.transformPosition(new Vector3f(p[0] / 16F, p[1] / 16F, p[2] / 16F));
                    // Each face gets texture coordinates from 0 to 1, unlike Minecraft, which maps
                    // every face to its own region of the texture.
                    out.m_5483_(v.x, v.y, v.z).m_6122_((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255))
                            .m_7421_(corner == 1 || corner == 2 ? 1 : 0, corner >= 2 ? 1 : 0)
                            .m_7122_(overlay & 0xFFFF, overlay >> 16).m_7120_(light & 0xFFFF, light >> 16)
                            .m_5601_(n.x, n.y, n.z).m_5752_();
                }
            }
        }
        poseStack.m_85849_();
    }
}
