/**
 * Stand-in for Avalon's animation-item renderer: drawn through its own renderAnimationItem, with its glow texture
 * (texture_l) on top; an Avalon item is drawn only while its animation armature is switched on for the holder.
 */
package standin.content;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class RenderAnimItem extends RenderMeshItem {
    protected final ResourceLocation texture_l;

    public RenderAnimItem(String mesh, String texture) {
        super(mesh, texture);
        this.texture_l = StandinContent.texture(texture + "_glow");
    }

    public void renderAnimationItem(LivingEntityPatch<?> patch, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                    PoseStack poseStack, int light, float partialTick) {
        if (patch.getOriginal().m_21205_().m_41720_() instanceof AvalonAnimItem item
                && !item.usesAnimationArmature(patch.getOriginal().m_19879_())) return;
        draw(patch, InteractionHand.MAIN_HAND, RenderType.m_110473_(texture), buffer, poseStack, light, partialTick);
        draw(patch, InteractionHand.MAIN_HAND, RenderType.m_234338_(texture_l), buffer, poseStack, light, partialTick);
    }
}
