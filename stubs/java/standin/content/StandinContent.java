/**
 * Stand-in for the content other mods ship (efn's Epic Fight weapons and armour, Weapons of Miracles' Moonless,
 * an Avalon animation item, a vanilla sword): registers the items, their Epic Fight item renderers and the weapons'
 * Better Combat attributes (every one of them one-handed).
 */
package standin.content;

import java.util.HashMap;
import java.util.Map;

import net.bettercombat.logic.PlayerAttackHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.asset.JsonAssetLoader;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;

public final class StandinContent {
    private static final Map<String, SkinnedMesh> MESHES = new HashMap<>();

    private StandinContent() {}

    public static void register() {
        item("efn:nf_dual_sword", new Item(), new RenderMeshItem("dual_sword", "nf_dual_sword"));
        item("efn:nf_claw", new Item(), new RenderMeshItem("dual_sword", "nf_claw"));
        item("efn:hf_blade", new Item(), new RenderMeshItem("sheathed_blade", "hf_blade"));
        item("efn:hf_blade_in_sheath", new Item(), new RenderMeshItem("sheathed_blade", "hf_blade_in_sheath"));
        item("efn:hf_murasama", new Item(), new RenderMurasama("sheathed_blade", "hf_murasama"));
        item("efn:kusabimaru", new Item(), new RenderMortalBlade("sheathed_blade", "kusabimaru"));
        item("efn:crimson_moon", new Item(), new RenderMeshItem("blade", "crimson_moon"));
        item("avalon:anim_blade", new AvalonAnimItem(), new RenderAnimItem("blade", "anim_blade"));
        item("efn:duskfire_chestplate", new ArmorItem("duskfire", EquipmentSlot.CHEST), null);
        item("efn:duskfire_helmet", new ArmorItem("duskfire", EquipmentSlot.HEAD), null);
        item("wom:moonless", new Item(), null);
        item("wom:moonless_handle", new Item(), null);
        // In the game, minecraft:iron_sword is a vanilla SwordItem with its own attack damage and
        // durability. This stub registers a plain Item under that id instead, with no Epic Fight
        // renderer.
        item("minecraft:iron_sword", new Item(), null);
    }

    private static void item(String id, Item item, RenderItemBase renderer) {
        ForgeRegistries.ITEMS.register(new ResourceLocation(id), item);
        if (renderer != null) ClientEngine.getInstance().renderEngine.registerItemRenderer(item, renderer);
        if (renderer != null || id.equals("minecraft:iron_sword")) PlayerAttackHelper.registerOneHanded(item);
    }

    /** efn:animmodels/items/<name>.json, loaded from the client's resources on first use. */
    static AssetAccessor<SkinnedMesh> mesh(String name) {
        return () -> MESHES.computeIfAbsent(name, n -> new JsonAssetLoader(Minecraft.m_91087_().m_91098_(),
                new ResourceLocation("efn", "animmodels/items/" + n + ".json")).loadSkinnedMesh(SkinnedMesh::new));
    }

    static ResourceLocation texture(String name) {
        return new ResourceLocation("efn", "textures/item/mesh/" + name + ".png");
    }
}
