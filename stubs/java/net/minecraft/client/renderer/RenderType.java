/** Stand-in for Minecraft's RenderType: a named render type with an optional texture. */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public record RenderType(String name, ResourceLocation texture) {
    /** armorCutoutNoCull. */
    public static RenderType m_110431_(ResourceLocation texture) { return new RenderType("armor_cutout_no_cull", texture); }

    /** armorEntityGlint. */
    public static RenderType m_110484_() { return new RenderType("armor_entity_glint", null); }

    /** entityCutoutNoCull. */
    public static RenderType m_110473_(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }

    /** The emissive (glow) layer type. */
    public static RenderType m_234338_(ResourceLocation texture) { return new RenderType("entity_translucent_emissive", texture); }

    /** entityTranslucent. */
    public static RenderType m_110454_(ResourceLocation texture) { return new RenderType("entity_translucent", texture); }

    /** entityCutout (player skin). */
    public static RenderType m_110452_(ResourceLocation texture) { return new RenderType("entity_cutout", texture); }

    /** itemEntityTranslucentCull (vanilla item models). */
    public static RenderType m_110457_(ResourceLocation texture) { return new RenderType("item_entity_translucent_cull", texture); }

    @Override public String toString() { return texture == null ? name : name + "[" + texture + "]"; }
}
