package com.belromex.efn_fp_mesh;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;

/**
 * Client-side reload hook for {@link ArmorMeshRenderer}.
 */
final class ArmorClientHooks {
    private ArmorClientHooks() {
    }

    /**
     * Clears the cached armour meshes, rest data and textures whenever client
     * resources are reloaded.
     */
    static void registerReloadListener(RegisterClientReloadListenersEvent event) {
        // This runs on every client resource reload, so meshes and textures loaded from earlier
        // resources are not reused.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> ArmorMeshRenderer.clear());
    }
}
