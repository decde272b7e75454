/** Stand-in for Minecraft's OverlayTexture: the NO_OVERLAY constant. */
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY: packed overlay coords (u 0, v 10). */
    public static final int f_118083_ = 655360;
}
