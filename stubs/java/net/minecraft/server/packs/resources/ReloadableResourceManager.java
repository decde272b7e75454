/** Stand-in for Minecraft's ReloadableResourceManager: class-path assets plus the reload listeners. */
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ReloadableResourceManager implements ResourceManager {
    public final List<PreparableReloadListener> listeners = new ArrayList<>();

    /** getResource: assets/<namespace>/<path> from the class path. */
    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            loader = ClassLoader.getSystemClassLoader();
        URL url = loader.getResource("assets/" + location.m_135827_() + "/" + location.m_135815_());
        return url == null ? Optional.empty() : Optional.of(url::openStream);
    }

    /** registerReloadListener */
    public void m_7217_(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Host: a resource reload runs every registered listener in order. */
    public void reload() {
        for (PreparableReloadListener l : List.copyOf(listeners))
            l.m_5540_(this);
    }
}
