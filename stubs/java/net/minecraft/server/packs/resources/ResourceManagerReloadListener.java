/** Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener given the reloaded manager. */
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload */
    void m_6213_(ResourceManager manager);

    @Override
    default void m_5540_(ResourceManager manager) {
        m_6213_(manager);
    }
}
