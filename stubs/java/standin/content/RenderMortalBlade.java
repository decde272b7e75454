/**
 * Stand-in for the Mortal Blade renderer (an animation renderer): the holder's main-hand stack tagged
 * kusabimaru_sheath = 1 is drawn sheathed; the sheath on the body is drawn through its sheath methods.
 */
package standin.content;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class RenderMortalBlade extends RenderMeshItem {
    public RenderMortalBlade(String mesh, String texture) {
        super(mesh, texture);
    }

    static ResourceLocation sheathed(ResourceLocation texture) {
        return new ResourceLocation(texture.m_135827_(), texture.m_135815_().replace(".png", "_sheathed.png"));
    }

    public void renderAnimationItem(LivingEntityPatch<?> patch, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                    PoseStack poseStack, int light, float partialTick) {
        draw(patch, InteractionHand.MAIN_HAND, RenderType.m_110473_(getSheathTexture(shouldUseMesh2(patch), false)),
                buffer, poseStack, light, partialTick);
    }

    /** mesh2: the blade is out of its sheath. */
    public boolean shouldUseMesh2(LivingEntityPatch<?> patch) {
        ItemStack main = patch.getOriginal().m_21205_();
        return !main.m_41782_() || main.m_41783_().m_128451_("kusabimaru_sheath") != 1;
    }

    public SkinnedMesh getSheathMesh(boolean mesh2) {
        return mesh.get();
    }

    public ResourceLocation getSheathTexture(boolean mesh2, boolean glow) {
        return glow ? null : mesh2 ? texture : sheathed(texture);
    }
}
