/** Stand-in for Punchy's offhand visual state: a snapshot of what the offhand shows. */
package punchy.client.state;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public final class OffhandVisualState {
    private OffhandVisualState() {}

    public static Snapshot capture(LocalPlayer player) {
        return new Snapshot(player.m_21206_());
    }

    public static final class Snapshot {
        private final ItemStack offhand;

        Snapshot(ItemStack offhand) {
            this.offhand = offhand;
        }

        /** Whether the offhand item is drawn. */
        public boolean renderItem() { return !offhand.m_41619_(); }

        /** Whether the offhand arm is drawn (Punchy shows the arm with the item). */
        public boolean renderArm() { return !offhand.m_41619_(); }
    }
}
