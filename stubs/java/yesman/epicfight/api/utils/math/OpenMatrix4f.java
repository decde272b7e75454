/** Stand-in for Epic Fight's OpenMatrix4f: a 4x4 matrix with public fields in JOML's mCR layout; arithmetic via JOML. */
package yesman.epicfight.api.utils.math;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class OpenMatrix4f {
    /** Column-major like JOML: a point maps as x' = m00*x + m10*y + m20*z + m30 (translation in m30..m32). */
    public float m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;

    /** Identity. */
    public OpenMatrix4f() { m00 = m11 = m22 = m33 = 1F; }

    public OpenMatrix4f(OpenMatrix4f src) { load(src); }

    /** Copies src into this. */
    public OpenMatrix4f load(OpenMatrix4f src) {
        m00 = src.m00; m01 = src.m01; m02 = src.m02; m03 = src.m03;
        m10 = src.m10; m11 = src.m11; m12 = src.m12; m13 = src.m13;
        m20 = src.m20; m21 = src.m21; m22 = src.m22; m23 = src.m23;
        m30 = src.m30; m31 = src.m31; m32 = src.m32; m33 = src.m33;
        return this;
    }

    private OpenMatrix4f set(Matrix4fc m) {
        m00 = m.m00(); m01 = m.m01(); m02 = m.m02(); m03 = m.m03();
        m10 = m.m10(); m11 = m.m11(); m12 = m.m12(); m13 = m.m13();
        m20 = m.m20(); m21 = m.m21(); m22 = m.m22(); m23 = m.m23();
        m30 = m.m30(); m31 = m.m31(); m32 = m.m32(); m33 = m.m33();
        return this;
    }

    /** this = this * T(x, y, z). */
    public OpenMatrix4f translate(float x, float y, float z) { return set(exportToMojangMatrix(this).translate(x, y, z)); }

    /** this = this * R(deg about the unit axis). */
    public OpenMatrix4f rotateDeg(float deg, Vec3f axis) {
        return set(exportToMojangMatrix(this).rotate((float) Math.toRadians(deg), axis.x, axis.y, axis.z));
    }

    /** this = this * S(x, y, z). */
    public OpenMatrix4f scale(float x, float y, float z) { return set(exportToMojangMatrix(this).scale(x, y, z)); }

    /** Inverts in place. */
    public OpenMatrix4f invert() { return set(exportToMojangMatrix(this).invert()); }

    /** dest (or a new matrix when null) = src^-1; null when src is singular. */
    public static OpenMatrix4f invert(OpenMatrix4f src, OpenMatrix4f dest) {
        Matrix4f m = exportToMojangMatrix(src);
        if (m.determinant() == 0F) return null;
        return (dest == null ? new OpenMatrix4f() : dest).set(m.invert());
    }

    /** this = this * m. */
    public OpenMatrix4f mulBack(OpenMatrix4f m) { return set(exportToMojangMatrix(this).mul(exportToMojangMatrix(m))); }

    /** this = m * this. */
    public OpenMatrix4f mulFront(OpenMatrix4f m) { return set(exportToMojangMatrix(m).mul(exportToMojangMatrix(this))); }

    public Vec3f toTranslationVector() { return new Vec3f(m30, m31, m32); }

    public static Matrix4f exportToMojangMatrix(OpenMatrix4f m) {
        return new Matrix4f(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13,
                m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33);
    }

    public static OpenMatrix4f importFromMojangMatrix(Matrix4fc m) { return new OpenMatrix4f().set(m); }
}
