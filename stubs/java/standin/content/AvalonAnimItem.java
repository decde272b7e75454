/** Stand-in for an Avalon animation item: remembers for which entities its animation armature is switched on. */
package standin.content;

import com.merlin204.avalon.item.animationitem.IAvalonAnimationItem;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.item.Item;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

public class AvalonAnimItem extends Item implements IAvalonAnimationItem {
    private final Set<Integer> animating = new HashSet<>();

    @Override
    public void setUseAnimationArmature(int entityId, boolean use) {
        if (use) animating.add(entityId);
        else animating.remove(entityId);
    }

    public boolean usesAnimationArmature(int entityId) { return animating.contains(entityId); }

    /** null: it animates on its holder's armature. */
    @Override
    public AssetAccessor<? extends Armature> getArmature() { return null; }
}
