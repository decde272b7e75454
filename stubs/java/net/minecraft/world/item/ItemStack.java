/** Stand-in for Minecraft's ItemStack: an item with a count and an optional tag, just the members efn_fp_mesh calls. */
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0);

    private final Item item;
    private final int count;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.f_41852_ : item;
        this.count = count;
    }

    /** isEmpty. */
    public boolean m_41619_() { return item == Items.f_41852_ || count <= 0; }

    /** getItem. */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    /** isSameItemSameTags. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    /** hasTag. */
    public boolean m_41782_() { return tag != null; }

    /** getTag. */
    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** copy: the tag is copied too. */
    public ItemStack m_41777_() {
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    /** isEnchanted: the tag holds an "Enchantments" entry. */
    public boolean m_41790_() { return tag != null && tag.m_128441_("Enchantments"); }

    @Override public String toString() { return count + " " + item; }
}
