/*
 * Mixin config plugin that decides for each mixin class whether it is applied. Six compatibility
 * mixins are matched by class-name suffix and applied only when the class loader can find the
 * class file of the type they patch. Every other mixin is applied unconditionally. The other hooks
 * are empty or return null.
 */
package com.belromex.efn_fp_mesh.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Enables optional compatibility mixins only when the target mod is actually loaded. */
public class EfnFpMeshMixinPlugin implements IMixinConfigPlugin {

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Looking up the class file as a resource checks for it without loading the class. The
        // suffix match also applies to any mixin whose name ends the same way.
        if (mixinClassName.endsWith("MixinBetterCombatDualWield")) {
            return getClass().getClassLoader()
                    .getResource("net/bettercombat/logic/PlayerAttackHelper.class") != null;
        }
        if (mixinClassName.endsWith("MixinEedVisualEquipmentLayer")) {
            return getClass().getClassLoader()
                    .getResource("com/alfr3xd/enhancedequipmentdisplay/client/render/VisualEquipmentLayer.class") != null;
        }
        if (mixinClassName.endsWith("MixinPunchyResolveStack")) {
            return getClass().getClassLoader()
                    .getResource("punchy/client/animation/PunchyAnimationManager.class") != null;
        }
        if (mixinClassName.endsWith("MixinPunchyArmRenderer")) {
            return getClass().getClassLoader()
                    .getResource("punchy/client/render/PunchyArmRenderer.class") != null;
        }
        if (mixinClassName.endsWith("MixinPunchyOffhandSnapshot")) {
            return getClass().getClassLoader()
                    .getResource("punchy/client/state/OffhandVisualState$Snapshot.class") != null;
        }
        if (mixinClassName.endsWith("MixinPunchyVisualOffhand")) {
            return getClass().getClassLoader()
                    .getResource("punchy/client/state/HandEquipStateMachine.class") != null;
        }
        // Mixins with none of the listed suffixes, such as MixinArmature and
        // MixinItemInHandRenderer, are always applied.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixin classes beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
                         IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
                          IMixinInfo mixinInfo) {
    }
}
