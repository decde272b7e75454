/** Stand-in for Epic Fight's RenderEngine: the item renderer registered for each item, else the default one. */
package yesman.epicfight.client.events.engine;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.client.renderer.patched.item.RenderItemBase;

public class RenderEngine {
    private final RenderItemBase defaultRenderer = new RenderItemBase();
    private final Map<Item, RenderItemBase> itemRenderers = new HashMap<>();

    public void registerItemRenderer(Item item, RenderItemBase renderer) { itemRenderers.put(item, renderer); }

    public RenderItemBase getItemRenderer(ItemStack stack) {
        return itemRenderers.getOrDefault(stack.m_41720_(), defaultRenderer);
    }
}
