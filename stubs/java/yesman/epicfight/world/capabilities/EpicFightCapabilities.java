/** Stand-in for Epic Fight's EpicFightCapabilities: the patch attached to each entity. */
package yesman.epicfight.world.capabilities;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Keeps patches in a weak map filled by attach, not in Forge capabilities as Epic Fight does.
 */
public class EpicFightCapabilities {
    private static final Map<Entity, Object> PATCHES = new WeakHashMap<>();

    public static void attach(Entity entity, Object patch) { PATCHES.put(entity, patch); }

    public static <T> Optional<T> getUnparameterizedEntityPatch(Entity entity, Class<T> type) {
        return Optional.ofNullable(PATCHES.get(entity)).filter(type::isInstance).map(type::cast);
    }
}
