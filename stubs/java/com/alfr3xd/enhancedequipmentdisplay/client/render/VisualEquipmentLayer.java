/**
 * Stand-in for Enhanced Equipment Display's VisualEquipmentLayer: shows the items it is given on body parts, each
 * at its slot offset and scale. The vanilla layer follows the model parts; the Epic Fight one (forEpicFight) follows
 * the animated joints of the player's armature.
 */
package com.alfr3xd.enhancedequipmentdisplay.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class VisualEquipmentLayer extends RenderLayer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {
    /** Moves the stack onto a body part; false when the part can't be found. */
    public interface Anchor {
        boolean apply(PoseStack poseStack, String bone, ModelPart part);
    }

    /** One item shown on the body: part, offset from the part's pivot (blocks) and EED's scale slider. */
    public record Display(BodyPart part, ItemStack stack, float x, float y, float z, float scale) {}

    private final boolean forEpicFight;
    private final Anchor anchor;
    private AbstractClientPlayer player;
    public final List<Display> displays = new ArrayList<>();

    public VisualEquipmentLayer(HumanoidModel<AbstractClientPlayer> parent, boolean forEpicFight) {
        super(parent);
        this.forEpicFight = forEpicFight;
        this.anchor = forEpicFight ? this::jointAnchor : (ps, bone, part) -> {
            part.m_104299_(ps);
            return true;
        };
    }

    /** Epic Fight's joints are in model space (y up); the flip turns them into the vanilla part axes. */
    private boolean jointAnchor(PoseStack ps, String bone, ModelPart part) {
        LivingEntityPatch<?> patch = EpicFightCapabilities.getUnparameterizedEntityPatch(player, LivingEntityPatch.class)
                .orElse(null);
        if (patch == null || !(patch.getArmature() instanceof HumanoidArmature h)) return false;
        Joint joint = switch (BodyPart.valueOf(bone)) {
            case HEAD -> h.head;
            case BODY -> h.chest;
            case RIGHT_ARM -> h.armR;
            case LEFT_ARM -> h.armL;
            case RIGHT_LEG -> h.thighR;
            case LEFT_LEG -> h.thighL;
        };
        MathUtils.mulStack(ps, new OpenMatrix4f().scale(-1, -1, 1).mulFront(h.getPoseMatrices()[joint.getId()]));
        return true;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                       float headPitch) {
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        this.player = player;
        for (Display display : displays) {
            ModelPart part = display.part().get(m_117386_());
            if (!part.f_104207_) continue;
            poseStack.m_85836_();
            if (anchor.apply(poseStack, display.part().name(), part)) {
                poseStack.m_252880_(display.x(), display.y(), display.z());
                BakedModel model = itemRenderer.m_174264_(display.stack(), player.m_9236_(), player, 0);
                // The scale slider applies to the item model itself.
                poseStack.m_85841_(display.scale(), display.scale(), display.scale());
                if (model != null)
                    itemRenderer.m_269491_(player, display.stack(), ItemDisplayContext.FIXED, false, poseStack, buffer,
                            player.m_9236_(), light, OverlayTexture.f_118083_, 0);
            }
            poseStack.m_85849_();
        }
    }
}
