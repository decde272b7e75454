/** Stand-in for Epic Fight's Pose: per joint name, a local transform applied on top of the joint's rest transform. */
package yesman.epicfight.api.animation;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Pose {
    private final Map<String, OpenMatrix4f> locals = new HashMap<>();

    /** Sets joint's local transform (relative to its rest transform); an empty Pose is the rest pose. */
    public Pose put(String joint, OpenMatrix4f local) {
        locals.put(joint, local);
        return this;
    }

    /** The joint's local transform, or null when the pose leaves it at rest. */
    public OpenMatrix4f get(String joint) { return locals.get(joint); }
}
