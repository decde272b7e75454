/** Stand-in for Minecraft's Level: the world entities live in (nothing of it is read here). */
package net.minecraft.world.level;

public class Level {
}
