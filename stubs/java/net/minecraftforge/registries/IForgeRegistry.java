/** Stand-in for Forge's IForgeRegistry: a two-way id/value registry with a default value for unknown ids. */
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<V> {
    private final Map<ResourceLocation, V> values = new HashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final V defaultValue;

    IForgeRegistry(ResourceLocation defaultKey, V defaultValue) {
        this.defaultValue = defaultValue;
        register(defaultKey, defaultValue);
    }

    public void register(ResourceLocation key, V value) {
        values.put(key, value);
        keys.put(value, key);
    }

    /** null for a value that was never registered. */
    public ResourceLocation getKey(V value) { return keys.get(value); }

    /** The default value (air) for an unknown id, as Forge's defaulted item registry does. */
    public V getValue(ResourceLocation key) { return values.getOrDefault(key, defaultValue); }
}
