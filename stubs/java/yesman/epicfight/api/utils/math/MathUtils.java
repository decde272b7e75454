/** Stand-in for Epic Fight's MathUtils: applying an OpenMatrix4f to a PoseStack. */
package yesman.epicfight.api.utils.math;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class MathUtils {
    private MathUtils() {}

    /** Multiplies the stack's top pose on the right by mat, and its normal matrix by mat's normal matrix. */
    public static void mulStack(PoseStack poseStack, OpenMatrix4f mat) {
        Matrix4f m = OpenMatrix4f.exportToMojangMatrix(mat);
        PoseStack.Pose last = poseStack.m_85850_();
        last.m_252922_().mul(m);
        last.m_252943_().mul(m.normal(new Matrix3f()));
    }
}
