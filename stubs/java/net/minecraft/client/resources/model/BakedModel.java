/** Stand-in for Minecraft's BakedModel: an item's flat model, known by its sprite. */
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record BakedModel(ResourceLocation sprite) {
}
