/** Stand-in for Minecraft's Component: a text. */
package net.minecraft.network.chat;

public interface Component {
    String getString();

    /** literal. */
    static Component m_237113_(String text) { return () -> text; }
}
