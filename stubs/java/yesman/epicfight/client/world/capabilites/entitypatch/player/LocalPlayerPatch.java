/** Stand-in for Epic Fight's LocalPlayerPatch: the patch of the player this client controls. */
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.client.player.LocalPlayer;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class LocalPlayerPatch extends LivingEntityPatch<LocalPlayer> {
    public LocalPlayerPatch(LocalPlayer original, Armature armature) {
        super(original, armature);
    }
}
