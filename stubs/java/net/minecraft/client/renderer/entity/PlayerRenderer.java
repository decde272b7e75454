/** Stand-in for Minecraft's PlayerRenderer: the player model with its held items, armour and EED's body gear. */
package net.minecraft.client.renderer.entity;

import com.alfr3xd.enhancedequipmentdisplay.client.render.VisualEquipmentLayer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {
    public final VisualEquipmentLayer equipmentLayer;

    public PlayerRenderer(ItemInHandRenderer itemInHandRenderer) {
        super(new HumanoidModel<>(0F));
        f_115291_.add(new ItemInHandLayer<>(f_115290_, itemInHandRenderer));
        f_115291_.add(new HumanoidArmorLayer<>(f_115290_, new HumanoidModel<>(0.5F), new HumanoidModel<>(1F)));
        // Enhanced Equipment Display adds its layer to the player renderer.
        f_115291_.add(equipmentLayer = new VisualEquipmentLayer(f_115290_, false));
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer entity) {
        return new ResourceLocation("textures/entity/player/wide/steve.png");
    }
}
