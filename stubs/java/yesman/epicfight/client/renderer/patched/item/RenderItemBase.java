/** Stand-in for Epic Fight's RenderItemBase: the default item renderer draws the vanilla item model at the tool joint. */
package yesman.epicfight.client.renderer.patched.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Draws the vanilla item model at the hand's Tool joint pose, with none of the per-hand correction
 * transform Epic Fight applies.
 */
public class RenderItemBase {
    public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> patch, InteractionHand hand, OpenMatrix4f[] poses,
                                 MultiBufferSource buffer, PoseStack poseStack, int light, float partialTick) {
        int tool = patch.getArmature().searchJointByName(hand == InteractionHand.MAIN_HAND ? "Tool_R" : "Tool_L").getId();
        poseStack.m_85836_();
        MathUtils.mulStack(poseStack, poses[tool]);
        Minecraft.m_91087_().m_91291_().m_269491_(patch.getOriginal(), stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                hand == InteractionHand.OFF_HAND, poseStack, buffer, patch.getOriginal().m_9236_(), light,
                OverlayTexture.f_118083_, 0);
        poseStack.m_85849_();
    }
}
