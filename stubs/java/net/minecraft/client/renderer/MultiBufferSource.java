/** Stand-in for Minecraft's MultiBufferSource: a vertex consumer per render type. */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer. */
    VertexConsumer m_6299_(RenderType type);

    /**
     * The host's buffer: records every finished vertex (quads, four vertices each) in draw order, one batch per
     * m_6299_ call, so a run can print what was drawn and where.
     */
    class BufferSource implements MultiBufferSource {
        /** One getBuffer call's vertices, each {x, y, z, r, g, b, a} (colour 0-255). */
        public record Batch(RenderType type, List<float[]> vertices) {
            /** The vertices of the quads that cover any area (a collapsed quad draws nothing). */
            public List<float[]> visible() {
                List<float[]> out = new ArrayList<>();
                for (int q = 0; q + 3 < vertices.size(); q += 4) {
                    List<float[]> quad = vertices.subList(q, q + 4);
                    if (quad.stream().anyMatch(v -> v[0] != quad.get(0)[0] || v[1] != quad.get(0)[1] || v[2] != quad.get(0)[2]))
                        out.addAll(quad);
                }
                return out;
            }
        }

        public final List<Batch> batches = new ArrayList<>();

        @Override public VertexConsumer m_6299_(RenderType type) {
            Batch batch = new Batch(type, new ArrayList<>());
            batches.add(batch);
            return new VertexConsumer() {
                private float[] current;

                @Override public VertexConsumer m_5483_(double x, double y, double z) {
                    current = new float[] {(float) x, (float) y, (float) z, 255, 255, 255, 255};
                    return this;
                }

                @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
                    current[3] = r; current[4] = g; current[5] = b; current[6] = a;
                    return this;
                }

                @Override public VertexConsumer m_7421_(float u, float v) { return this; }
                @Override public VertexConsumer m_7122_(int u, int v) { return this; }
                @Override public VertexConsumer m_7120_(int u, int v) { return this; }
                @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
                @Override public void m_5752_() { batch.vertices().add(current); }
                @Override public void m_7404_(int r, int g, int b, int a) {}
                @Override public void m_141991_() {}
            };
        }

        /** One line per batch that drew anything: render type, visible vertex count and their bounds. */
        public String summary() {
            StringBuilder sb = new StringBuilder();
            for (Batch batch : batches) {
                List<float[]> list = batch.visible();
                if (list.isEmpty()) continue;
                float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
                float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                for (float[] v : list)
                    for (int i = 0; i < 3; i++) { min[i] = Math.min(min[i], v[i]); max[i] = Math.max(max[i], v[i]); }
                sb.append(String.format(Locale.ROOT, "  %s: %d vertices, x [%.3f, %.3f] y [%.3f, %.3f] z [%.3f, %.3f]%n",
                        batch.type(), list.size(), min[0], max[0], min[1], max[1], min[2], max[2]));
            }
            return sb.toString();
        }
    }
}
