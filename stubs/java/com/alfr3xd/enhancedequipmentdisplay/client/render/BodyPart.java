/** Stand-in for Enhanced Equipment Display's BodyPart: the player model part gear is attached to. */
package com.alfr3xd.enhancedequipmentdisplay.client.render;

import java.util.function.Function;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

public enum BodyPart {
    HEAD(m -> m.f_102808_), BODY(m -> m.f_102810_), RIGHT_ARM(m -> m.f_102811_), LEFT_ARM(m -> m.f_102812_),
    RIGHT_LEG(m -> m.f_102813_), LEFT_LEG(m -> m.f_102814_);

    private final Function<HumanoidModel<?>, ModelPart> part;

    BodyPart(Function<HumanoidModel<?>, ModelPart> part) {
        this.part = part;
    }

    public ModelPart get(HumanoidModel<?> model) { return part.apply(model); }
}
