/** Stand-in for Punchy's first-person arm renderer: draws the offhand arm's item, and picks the stack for an arm. */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class PunchyArmRenderer {
    private PunchyArmRenderer() {}

    /** The offhand arm's item, drawn in the left hand. */
    public static void renderFirstPersonInternal(LocalPlayer player, PoseStack poseStack, MultiBufferSource buffer, int light) {
        ItemStack off = player.m_21206_();
        if (off.m_41619_()) return;
        poseStack.m_85836_();
        poseStack.m_252880_(-0.56F, -0.52F, -0.72F);
        Minecraft.m_91087_().itemInHandRenderer.renderItem(player, off, ItemDisplayContext.FIRST_PERSON_LEFT_HAND, true,
                poseStack, buffer, light);
        poseStack.m_85849_();
    }

    public static ItemStack getStackForArm(AbstractClientPlayer player, HumanoidArm arm) {
        return arm == player.m_5737_() ? player.m_21205_() : player.m_21206_();
    }
}
