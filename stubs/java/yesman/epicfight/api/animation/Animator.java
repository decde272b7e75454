/** Stand-in for Epic Fight's Animator: the pose the entity's current animation gives. */
package yesman.epicfight.api.animation;

public class Animator {
    private Pose pose = new Pose();

    public Pose getPose(float partialTick) { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }
}
