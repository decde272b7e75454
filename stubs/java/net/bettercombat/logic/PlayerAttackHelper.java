/**
 * Stand-in for Better Combat's PlayerAttackHelper: dual wielding (a one-handed weapon in each hand) and which hand
 * the next attack of a combo uses.
 */
package net.bettercombat.logic;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PlayerAttackHelper {
    /** Items with one-handed weapon attributes (the weapon mods' data). */
    private static final Set<Item> ONE_HANDED = new HashSet<>();

    public record AttackHand(InteractionHand hand, ItemStack itemStack) {}

    private PlayerAttackHelper() {}

    public static void registerOneHanded(Item item) { ONE_HANDED.add(item); }

    public static boolean isDualWielding(Player player) {
        return ONE_HANDED.contains(player.m_21205_().m_41720_()) && ONE_HANDED.contains(player.m_21206_().m_41720_());
    }

    /** While dual wielding, odd combo counts attack with the offhand. */
    public static AttackHand getCurrentAttack(Player player, int comboCount) {
        if (isDualWielding(player) && comboCount % 2 == 1)
            return new AttackHand(InteractionHand.OFF_HAND, player.m_21206_());
        return new AttackHand(InteractionHand.MAIN_HAND, player.m_21205_());
    }
}
