/** Stand-in for Epic Fight's HumanoidArmature: the standard biped and its main joints. */
package yesman.epicfight.model.armature;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

public class HumanoidArmature extends Armature {
    /**
     * Rest placement in Epic Fight model space (blocks, Y up, origin between the feet, facing -Z,
     * so the right side is +X): name, parent, position x y z, rotation about X (degrees).
     * Listed depth-first: the row number is the joint id.
     */
    private static final String BIPED = """
            Root - 0 0 0 0
            Torso Root 0 0.75 0 0
            Chest Torso 0 1.1 0 0
            Head Chest 0 1.5 0 0
            Shoulder_R Chest 0.2 1.4 0 0
            Arm_R Shoulder_R 0.37 1.4 0 0
            Elbow_R Arm_R 0.37 1.1 0 0
            Hand_R Elbow_R 0.37 0.8 0 0
            Tool_R Hand_R 0.37 0.72 -0.03 -90
            Shoulder_L Chest -0.2 1.4 0 0
            Arm_L Shoulder_L -0.37 1.4 0 0
            Elbow_L Arm_L -0.37 1.1 0 0
            Hand_L Elbow_L -0.37 0.8 0 0
            Tool_L Hand_L -0.37 0.72 -0.03 -90
            Thigh_R Torso 0.12 0.75 0 0
            Leg_R Thigh_R 0.12 0.45 0 0
            Knee_R Leg_R 0.12 0.4 0 0
            Thigh_L Torso -0.12 0.75 0 0
            Leg_L Thigh_L -0.12 0.45 0 0
            Knee_L Leg_L -0.12 0.4 0 0
            Sheath Torso -0.28 0.85 0 -120
            """;

    public final Joint head, chest, armR, armL, thighR, thighL;

    public HumanoidArmature() {
        super(biped());
        head = searchJointByName("Head");
        chest = searchJointByName("Chest");
        armR = searchJointByName("Arm_R");
        armL = searchJointByName("Arm_L");
        thighR = searchJointByName("Thigh_R");
        thighL = searchJointByName("Thigh_L");
    }

    private static Joint biped() {
        Map<String, Joint> joints = new HashMap<>();
        Map<String, OpenMatrix4f> models = new HashMap<>();
        Joint root = null;
        for (String line : BIPED.split("\n")) {
            String[] f = line.trim().split(" ");
            OpenMatrix4f model = new OpenMatrix4f()
                    .translate(Float.parseFloat(f[2]), Float.parseFloat(f[3]), Float.parseFloat(f[4]))
                    .rotateDeg(Float.parseFloat(f[5]), Vec3f.X_AXIS);
            // local = parent model^-1 * model
            OpenMatrix4f local = f[1].equals("-") ? model
                    : OpenMatrix4f.invert(models.get(f[1]), null).mulBack(model);
            Joint joint = new Joint(f[0], joints.size(), local);
            if (root == null) root = joint;
            else joints.get(f[1]).addSubJoint(joint);
            joints.put(f[0], joint);
            models.put(f[0], model);
        }
        return root;
    }
}
