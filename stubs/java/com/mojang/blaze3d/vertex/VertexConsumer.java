/** Stand-in for Mojang's VertexConsumer: the vertex attributes efn_fp_mesh and the stand-ins write. */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** vertex: starts a vertex at this position. */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color, 0-255 each. */
    VertexConsumer m_6122_(int r, int g, int b, int a);

    /** uv. */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords. */
    VertexConsumer m_7122_(int u, int v);

    /** uv2 (packed light). */
    VertexConsumer m_7120_(int u, int v);

    /** normal. */
    VertexConsumer m_5601_(float x, float y, float z);

    /** endVertex. */
    void m_5752_();

    /** defaultColor: used for vertices that get no colour of their own. */
    void m_7404_(int r, int g, int b, int a);

    /** unsetDefaultColor. */
    void m_141991_();
}
