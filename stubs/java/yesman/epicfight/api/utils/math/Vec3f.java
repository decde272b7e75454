/** Stand-in for Epic Fight's Vec3f: a plain float vector. */
package yesman.epicfight.api.utils.math;

public class Vec3f {
    public static final Vec3f X_AXIS = new Vec3f(1F, 0F, 0F);
    public static final Vec3f Y_AXIS = new Vec3f(0F, 1F, 0F);
    public static final Vec3f Z_AXIS = new Vec3f(0F, 0F, 1F);

    public float x, y, z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
