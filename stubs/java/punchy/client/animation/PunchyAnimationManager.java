/** Stand-in for Punchy's animation manager: the stack an arm's animation draws (the one it was given). */
package punchy.client.animation;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PunchyAnimationManager {
    private PunchyAnimationManager() {}

    public static ItemStack resolveRenderStack(Player player, HumanoidArm arm, ItemStack stack) {
        return stack;
    }
}
