/** Stand-in for Better Combat's client interface that it adds to Minecraft: whether a weapon swing is running. */
package net.bettercombat.api;

public interface MinecraftClient_BetterCombat {
    boolean isWeaponSwingInProgress();
}
