/** Stand-in for a weapon mod's Epic Fight item renderer: skins its mesh on the holder's armature, posed for the frame. */
package standin.content;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class RenderMeshItem extends RenderItemBase {
    protected final AssetAccessor<SkinnedMesh> mesh;
    protected final ResourceLocation texture;

    public RenderMeshItem(String mesh, String texture) {
        this.mesh = StandinContent.mesh(mesh);
        this.texture = StandinContent.texture(texture);
    }

    @Override
    public void renderItemInHand(ItemStack stack, LivingEntityPatch<?> patch, InteractionHand hand, OpenMatrix4f[] poses,
                                 MultiBufferSource buffer, PoseStack poseStack, int light, float partialTick) {
        draw(patch, RenderType.m_110473_(texture), buffer, poseStack, light, partialTick);
    }

    /** Poses the armature as the entity's animation stands this frame, then skins the mesh with it. */
    protected void draw(LivingEntityPatch<?> patch, RenderType type, MultiBufferSource buffer, PoseStack poseStack,
                        int light, float partialTick) {
        Armature armature = patch.getArmature();
        armature.setPose(patch.getAnimator().getPose(partialTick));
        mesh.get().draw(poseStack, buffer, type, light, 1F, 1F, 1F, 1F, OverlayTexture.f_118083_, armature,
                armature.getPoseMatrices());
    }
}
