/** Stand-in for Forge's RegisterClientReloadListenersEvent: adds reload listeners to the client's resource manager. */
package net.minecraftforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final ReloadableResourceManager resources;

    public RegisterClientReloadListenersEvent(ReloadableResourceManager resources) {
        this.resources = resources;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        resources.m_7217_(listener);
    }
}
