/** Stand-in for Minecraft's ItemRenderer: draws an item's vanilla model (a flat one-block quad of its sprite). */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ItemRenderer {
    /** getModel. */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // Level, entity and seed are ignored, so no model overrides apply.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return new BakedModel(new ResourceLocation(id.m_135827_(), "textures/item/" + id.m_135815_() + ".png"));
    }

    /** renderStatic. */
    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand,
                          PoseStack poseStack, MultiBufferSource buffer, Level level, int light, int overlay, int seed) {
        if (stack.m_41619_()) return;
        // Display context and hand are ignored: one unit quad centred on the origin is drawn,
        // unlike Minecraft, which applies the model's display transform.
        VertexConsumer out = buffer.m_6299_(RenderType.m_110457_(m_174264_(stack, level, entity, seed).sprite()));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        for (int corner = 0; corner < 4; corner++) {
            float u = corner == 1 || corner == 2 ? 1 : 0, v = corner >= 2 ? 1 : 0;
            Vector3f p = pose.transformPosition(new Vector3f(u - 0.5F, v - 0.5F, 0));
            out.m_5483_(p.x, p.y, p.z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                    .m_7122_(overlay & 0xFFFF, overlay >> 16).m_7120_(light & 0xFFFF, light >> 16)
                    .m_5601_(0, 0, 1).m_5752_();
        }
    }
}
