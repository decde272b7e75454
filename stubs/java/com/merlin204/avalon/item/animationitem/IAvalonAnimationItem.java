/** Stand-in for Avalon's animation-item interface: an item that animates with its own armature while switched on. */
package com.merlin204.avalon.item.animationitem;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

public interface IAvalonAnimationItem {
    void setUseAnimationArmature(int entityId, boolean use);

    AssetAccessor<? extends Armature> getArmature();
}
