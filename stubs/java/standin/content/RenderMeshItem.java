/**
 * Stand-in for a weapon mod's Epic Fight item renderer: skins its mesh on the holder's armature, posed for the frame;
 * an offhand stack is drawn on Tool_L, as Epic Fight does.
 */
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
        draw(patch, hand, RenderType.m_110473_(texture), buffer, poseStack, light, partialTick);
    }

    /**
     * Poses the armature as the entity's animation stands this frame, then skins the mesh with it. For the offhand
     * the mesh's Tool_R part follows the Tool_L joint's pose.
     */
    protected void draw(LivingEntityPatch<?> patch, InteractionHand hand, RenderType type, MultiBufferSource buffer,
                        PoseStack poseStack, int light, float partialTick) {
        Armature armature = patch.getArmature();
        armature.setPose(patch.getAnimator().getPose(partialTick));
        OpenMatrix4f[] poses = armature.getPoseMatrices();
        if (hand == InteractionHand.OFF_HAND) {
            poses = poses.clone();
            poses[armature.searchJointByName("Tool_R").getId()] = poses[armature.searchJointByName("Tool_L").getId()];
        }
        mesh.get().draw(poseStack, buffer, type, light, 1F, 1F, 1F, 1F, OverlayTexture.f_118083_, armature, poses);
    }
}
