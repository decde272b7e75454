/** Stand-in for Minecraft's EntityModel: a model posed for an entity and drawn into a vertex consumer. */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    /** setupAnim (the host passes whether a weapon swing is running). */
    public abstract void m_6973_(T entity, boolean swinging);

    /** renderToBuffer. */
    public abstract void m_7695_(PoseStack poseStack, VertexConsumer out, int light, int overlay, float r, float g,
                                 float b, float a);
}
