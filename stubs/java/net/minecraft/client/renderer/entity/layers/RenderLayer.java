/** Stand-in for Minecraft's RenderLayer: something drawn on top of an entity's model, in that model's space. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class RenderLayer<T extends LivingEntity, M extends EntityModel<T>> {
    private final M parent;

    protected RenderLayer(M parent) {
        this.parent = parent;
    }

    /** getParentModel. */
    public M m_117386_() { return parent; }

    public abstract void render(PoseStack poseStack, MultiBufferSource buffer, int light, T entity, float limbSwing,
                                float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                                float headPitch);
}
