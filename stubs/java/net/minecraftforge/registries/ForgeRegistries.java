/** Stand-in for Forge's ForgeRegistries: the item registry. */
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ForgeRegistries {
    /**
     * Starts with only air here, while Forge's item registry already holds every vanilla item.
     */
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>(new ResourceLocation("minecraft:air"), Items.f_41852_);

    private ForgeRegistries() {}
}
