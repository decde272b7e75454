/** Stand-in for Minecraft's PreparableReloadListener: something run on each resource reload. */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** reload, reduced to one synchronous step. */
    void m_5540_(ResourceManager manager);
}
