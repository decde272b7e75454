/**
 * Stand-in for Minecraft's client main: boots the stand-in client (which loads the mod through the stand-in Forge
 * loader), puts the items named on the command line in the local player's hands and armour slots, renders one
 * first-person frame and one third-person (F5) frame, and prints how Better Combat attacks and what each frame drew.
 * Arguments: [main-hand item] [offhand item, "-" = empty] [armour to wear ...], e.g. efn:nf_dual_sword - efn:duskfire_chestplate
 */
package net.minecraft.client.main;

import net.bettercombat.logic.PlayerAttackHelper;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-")) continue;
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(args[i]));
            EquipmentSlot slot = i == 0 ? EquipmentSlot.MAINHAND : i == 1 ? EquipmentSlot.OFFHAND
                    : item instanceof ArmorItem armor ? armor.m_40402_() : null;
            if (slot == null) throw new IllegalArgumentException(args[i] + " is not armour");
            player.m_8061_(slot, new ItemStack(item));
            System.out.println("[host] " + slot.m_20751_() + ": " + item);
        }
        System.out.println("[host] Better Combat: dual wielding " + PlayerAttackHelper.isDualWielding(player)
                + ", combo 0 attacks with " + PlayerAttackHelper.getCurrentAttack(player, 0)
                + ", combo 1 with " + PlayerAttackHelper.getCurrentAttack(player, 1));
        frame(mc, CameraType.FIRST_PERSON);
        frame(mc, CameraType.THIRD_PERSON_BACK);
    }

    private static void frame(Minecraft mc, CameraType camera) {
        mc.f_91066_.m_92157_(camera);
        MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
        mc.renderFrame(buffer);
        System.out.println("[host] frame, camera " + camera + ":");
        System.out.print(buffer.summary());
    }
}
