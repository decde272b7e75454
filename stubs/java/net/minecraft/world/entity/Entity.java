/** Stand-in for Minecraft's Entity: id, level and name. */
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private static int nextId;
    private final int id = ++nextId;
    private final Level level;
    /**
     * Unlike Minecraft's Entity, getName ignores any custom name.
     */
    private final String name;

    protected Entity(Level level, String name) {
        this.level = level;
        this.name = name;
    }

    /** getId. */
    public int m_19879_() { return id; }

    /** level. */
    public Level m_9236_() { return level; }

    /** getName. */
    public Component m_7755_() { return Component.m_237113_(name); }
}
