/** Stand-in for Minecraft's HumanoidModel: the biped's six boxes (player model, or armour model when inflated). */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    public final ModelPart f_102808_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_;

    /** inflate grows every box by that many pixels on each side (armour is drawn just outside the body). */
    public HumanoidModel(float inflate) {
        f_102808_ = part(inflate, -4, -8, -4, 8, 8, 8, 0, 0);
        f_102810_ = part(inflate, -4, 0, -2, 8, 12, 4, 0, 0);
        f_102811_ = part(inflate, -3, -2, -2, 4, 12, 4, -5, 2);
        f_102812_ = part(inflate, -1, -2, -2, 4, 12, 4, 5, 2);
        f_102813_ = part(inflate, -2, 0, -2, 4, 12, 4, -1.9F, 12);
        f_102814_ = part(inflate, -2, 0, -2, 4, 12, 4, 1.9F, 12);
    }

    private static ModelPart part(float g, float x, float y, float z, float w, float h, float d, float px, float py) {
        return new ModelPart(new float[] { x - g, y - g, z - g, x + w + g, y + h + g, z + d + g },
                PartPose.m_171423_(px, py, 0, 0, 0, 0));
    }

    private ModelPart[] parts() {
        return new ModelPart[] { f_102808_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_ };
    }

    /** Back to the standing pose; a weapon swing raises the main arm. */
    @Override
    public void m_6973_(T entity, boolean swinging) {
        for (ModelPart part : parts()) part.m_233569_();
        if (swinging) (entity.m_5737_() == HumanoidArm.RIGHT ? f_102811_ : f_102812_).f_104203_ = -2.0F;
    }

    /** copyPropertiesTo: the other model takes this model's part poses. */
    public void m_102872_(HumanoidModel<T> other) {
        ModelPart[] mine = parts(), theirs = other.parts();
        for (int i = 0; i < mine.length; i++) theirs[i].m_171322_(mine[i].m_171308_());
    }

    /** setAllVisible. */
    public void m_8009_(boolean visible) {
        for (ModelPart part : parts()) part.f_104207_ = visible;
    }

    @Override
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        (arm == HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(poseStack);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        for (ModelPart part : parts()) part.m_104306_(poseStack, out, light, overlay, r, g, b, a);
    }
}
