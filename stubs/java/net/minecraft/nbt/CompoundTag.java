/** Stand-in for Minecraft's CompoundTag: named int values, just the members efn_fp_mesh and the stand-ins call. */
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Integer> values = new HashMap<>();

    /** putInt. */
    public void m_128405_(String key, int value) { values.put(key, value); }

    /** getInt: 0 when absent. */
    public int m_128451_(String key) { return values.getOrDefault(key, 0); }

    /** contains. */
    public boolean m_128441_(String key) { return values.containsKey(key); }

    /** copy. */
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        copy.values.putAll(values);
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }

    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() { return values.toString(); }
}
