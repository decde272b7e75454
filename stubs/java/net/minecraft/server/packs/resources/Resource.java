/** Stand-in for Minecraft's Resource: one file of a resource pack. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {
    /** open: a fresh stream over the file's bytes. */
    InputStream m_215507_() throws IOException;
}
