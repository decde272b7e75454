/** Stand-in for Epic Fight's Joint: a named bone with an id, a rest transform relative to its parent, and children. */
package yesman.epicfight.api.animation;

import java.util.ArrayList;
import java.util.List;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class Joint {
    public static final Joint EMPTY = new Joint("empty", -1, new OpenMatrix4f());

    private final String name;
    private final int id;
    private final OpenMatrix4f localTransform;
    private final List<Joint> subJoints = new ArrayList<>();
    private OpenMatrix4f toOrigin = new OpenMatrix4f();

    /** localTransform: the rest transform relative to the parent joint. */
    public Joint(String name, int id, OpenMatrix4f localTransform) {
        this.name = name;
        this.id = id;
        this.localTransform = localTransform;
    }

    public Joint addSubJoint(Joint joint) {
        subJoints.add(joint);
        return this;
    }

    /** Sets toOrigin (the inverse rest model transform) here and below, given the parent's rest model transform. */
    public void initOriginTransform(OpenMatrix4f parentTransform) {
        OpenMatrix4f model = new OpenMatrix4f(parentTransform).mulBack(localTransform);
        toOrigin = OpenMatrix4f.invert(model, null);
        for (Joint joint : subJoints) joint.initOriginTransform(model);
    }

    public String getName() { return name; }

    public int getId() { return id; }

    public OpenMatrix4f getLocalTransform() { return localTransform; }

    /** Model space -> this joint's rest space. */
    public OpenMatrix4f getToOrigin() { return toOrigin; }

    public List<Joint> getSubJoints() { return subJoints; }
}
