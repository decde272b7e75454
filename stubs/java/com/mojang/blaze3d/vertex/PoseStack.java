/** Stand-in for Mojang's PoseStack: a stack of model (pose) and normal matrices. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.add(new Pose(new Matrix4f(), new Matrix3f())); }

    /** pushPose: a copy of the top goes on top. */
    public void m_85836_() {
        Pose top = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    /** popPose. */
    public void m_85849_() { stack.removeLast(); }

    /** last: the top entry, live. */
    public Pose m_85850_() { return stack.getLast(); }

    /** translate. */
    public void m_252880_(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }

    /** mulPose. */
    public void m_252781_(Quaternionf q) {
        Pose top = stack.getLast();
        top.pose.rotate(q);
        top.normal.rotate(q);
    }

    /** scale: normals get the inverse scale (only the sign for a uniform one). */
    public void m_85841_(float x, float y, float z) {
        Pose top = stack.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) top.normal.scale(-1F);
        } else {
            top.normal.scale(1F / x, 1F / y, 1F / z);
        }
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose: the model matrix, live. */
        public Matrix4f m_252922_() { return pose; }

        /** normal: the normal matrix, live. */
        public Matrix3f m_252943_() { return normal; }
    }
}
