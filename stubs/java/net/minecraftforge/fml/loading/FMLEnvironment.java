/** Stand-in for Forge's FMLEnvironment: the dist the game runs as (set by ModLoader). */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
