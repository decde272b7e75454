/** Stand-in for Minecraft's LivingEntityRenderer: the entity's model, then its layers, in model space. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> {
    protected final M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.f_115290_ = model;
    }

    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int light) {
        poseStack.m_85836_();
        // Yaw is ignored: no body rotation comes before the flip and lift, unlike Minecraft, which
        // turns the pose by the body yaw first.
        poseStack.m_85841_(-1F, -1F, 1F);
        poseStack.m_252880_(0F, -1.501F, 0F);
        Minecraft mc = Minecraft.m_91087_();
        f_115290_.m_6973_(entity, entity == mc.f_91074_ && mc.isWeaponSwingInProgress());
        RenderType type = m_7225_(entity, true, false, false);
        if (type != null)
            f_115290_.m_7695_(poseStack, buffer.m_6299_(type), light, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        for (RenderLayer<T, M> layer : f_115291_)
            layer.render(poseStack, buffer, light, entity, 0F, 0F, partialTick, 0F, 0F, 0F);
        poseStack.m_85849_();
    }

    /** getRenderType. */
    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        ResourceLocation texture = m_5478_(entity);
        return translucent ? RenderType.m_110454_(texture) : bodyVisible ? RenderType.m_110452_(texture) : null;
    }

    /** getTextureLocation. */
    public abstract ResourceLocation m_5478_(T entity);
}
