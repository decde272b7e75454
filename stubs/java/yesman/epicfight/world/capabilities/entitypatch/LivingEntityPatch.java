/** Stand-in for Epic Fight's LivingEntityPatch: an entity's armature, animator and battle mode. */
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

public class LivingEntityPatch<T extends LivingEntity> {
    private final T original;
    private final Armature armature;
    private final Animator animator = new Animator();
    private boolean battleMode;

    public LivingEntityPatch(T original, Armature armature) {
        this.original = original;
        this.armature = armature;
        EpicFightCapabilities.attach(original, this);
    }

    public T getOriginal() { return original; }

    public Armature getArmature() { return armature; }

    public Animator getAnimator() { return animator; }

    /** In battle mode Epic Fight draws the entity itself. */
    public boolean overrideRender() { return battleMode; }

    public void setBattleMode(boolean battleMode) { this.battleMode = battleMode; }
}
