/** Stand-in for Punchy's hand equip state machine: the offhand stack the first-person view shows. */
package punchy.client.state;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public final class HandEquipStateMachine {
    private HandEquipStateMachine() {}

    public static ItemStack getVisualOffhandStack(LocalPlayer player) {
        return player.m_21206_();
    }
}
