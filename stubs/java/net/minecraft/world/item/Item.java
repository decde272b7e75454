/** Stand-in for Minecraft's Item: an item type; its id lives in ForgeRegistries.ITEMS. */
package net.minecraft.world.item;

public class Item {
    @Override public String toString() {
        Object key = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
        return key == null ? "unregistered" : key.toString();
    }
}
