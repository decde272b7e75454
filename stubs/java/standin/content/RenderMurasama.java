/** Stand-in for the Murasama renderer: a stack tagged murasama_sheath = 1 is drawn sheathed (its sheathed texture). */
package standin.content;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class RenderMurasama extends RenderMeshItem {
    public RenderMurasama(String mesh, String texture) {
        super(mesh, texture);
    }

    @Override
    public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> patch, InteractionHand hand, OpenMatrix4f[] poses,
                                 MultiBufferSource buffer, PoseStack poseStack, int light, float partialTick) {
        boolean sheathed = stack.m_41782_() && stack.m_41783_().m_128451_("murasama_sheath") == 1;
        draw(patch, hand, RenderType.m_110473_(sheathed ? RenderMortalBlade.sheathed(texture) : texture), buffer,
                poseStack, light, partialTick);
    }
}
