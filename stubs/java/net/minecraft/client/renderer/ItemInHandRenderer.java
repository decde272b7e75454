/** Stand-in for Minecraft's ItemInHandRenderer: the first-person hands' items. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (stack.m_41619_()) return;
        itemRenderer.m_269491_(entity, stack, ctx, leftHand, poseStack, buffer, entity.m_9236_(), light,
                OverlayTexture.f_118083_, entity.m_19879_() + ctx.ordinal());
    }

    /** renderHandsWithItems: both hands of the local player. */
    public void m_109314_(float partialTick, PoseStack poseStack, MultiBufferSource buffer, LocalPlayer player, int light) {
        // Pitch, swing and equip progress are all zero here, unlike Minecraft, which derives them
        // from the view angle, attack swing and equip animation.
        renderArmWithItem(player, partialTick, 0F, InteractionHand.MAIN_HAND, 0F, player.m_21205_(), 0F, poseStack, buffer, light);
        renderArmWithItem(player, partialTick, 0F, InteractionHand.OFF_HAND, 0F, player.m_21206_(), 0F, poseStack, buffer, light);
    }

    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand,
                                   float swing, ItemStack stack, float equipProgress, PoseStack poseStack,
                                   MultiBufferSource buffer, int light) {
        // An empty hand draws nothing, where Minecraft draws the bare main arm.
        if (stack.m_41619_()) return;
        boolean right = (hand == InteractionHand.MAIN_HAND) == (player.m_5737_() == HumanoidArm.RIGHT);
        poseStack.m_85836_();
        poseStack.m_252880_(right ? 0.56F : -0.56F, -0.52F - equipProgress * 0.6F, -0.72F);
        renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, poseStack, buffer, light);
        poseStack.m_85849_();
    }
}
