/** Stand-in for Epic Fight's Armature: a joint tree with one live model-space pose matrix per joint id. */
package yesman.epicfight.api.model;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Armature {
    private final Joint rootJoint;
    private final Joint[] joints;
    private final Map<String, Joint> byName = new HashMap<>();
    private final OpenMatrix4f[] poseMatrices;

    /** Joint ids must be 0..n-1. */
    public Armature(Joint rootJoint) {
        this.rootJoint = rootJoint;
        collect(rootJoint);
        joints = new Joint[byName.size()];
        for (Joint joint : byName.values()) joints[joint.getId()] = joint;
        rootJoint.initOriginTransform(new OpenMatrix4f());
        poseMatrices = getPoseAsTransformMatrix(new Pose(), false);
    }

    private void collect(Joint joint) {
        byName.put(joint.getName(), joint);
        for (Joint sub : joint.getSubJoints()) collect(sub);
    }

    /** The live pose: one model-space matrix per joint id. */
    public OpenMatrix4f[] getPoseMatrices() { return poseMatrices; }

    /** A new array: each joint's model transform for the pose (parent * rest local * pose local). */
    public OpenMatrix4f[] getPoseAsTransformMatrix(Pose pose, boolean unused) {
        OpenMatrix4f[] result = new OpenMatrix4f[joints.length];
        fill(rootJoint, new OpenMatrix4f(), pose, result);
        return result;
    }

    private static void fill(Joint joint, OpenMatrix4f parent, Pose pose, OpenMatrix4f[] result) {
        OpenMatrix4f model = new OpenMatrix4f(parent).mulBack(joint.getLocalTransform());
        OpenMatrix4f local = pose.get(joint.getName());
        if (local != null) model.mulBack(local);
        result[joint.getId()] = model;
        for (Joint sub : joint.getSubJoints()) fill(sub, model, pose, result);
    }

    /** Fills getPoseMatrices() in place with the pose's model transforms. */
    public void setPose(Pose pose) {
        OpenMatrix4f[] matrices = getPoseAsTransformMatrix(pose, false);
        for (int i = 0; i < matrices.length; i++) poseMatrices[i].load(matrices[i]);
    }

    public int getJointNumber() { return joints.length; }

    public Joint searchJointById(int id) { return joints[id]; }

    /** null when absent. */
    public Joint searchJointByName(String name) { return byName.get(name); }
}
