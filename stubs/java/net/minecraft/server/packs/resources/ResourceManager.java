/** Stand-in for Minecraft's ResourceManager: finds a resource by location. */
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** getResource: empty when no pack holds the location. */
    Optional<Resource> m_213713_(ResourceLocation location);
}
