/** Stand-in for Mojang's Axis: rotations about the positive X, Y and Z axes. */
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    /** XP. */
    Axis f_252529_ = deg -> new Quaternionf().rotationX((float) Math.toRadians(deg));
    /** YP. */
    Axis f_252436_ = deg -> new Quaternionf().rotationY((float) Math.toRadians(deg));
    /** ZP. */
    Axis f_252403_ = deg -> new Quaternionf().rotationZ((float) Math.toRadians(deg));

    /** rotationDegrees. */
    Quaternionf m_252977_(float degrees);
}
