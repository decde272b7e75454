/** Stand-in for Epic Fight's ClientEngine: the local player's patch and the item render engine. */
package yesman.epicfight.client;

import yesman.epicfight.client.events.engine.RenderEngine;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;

public class ClientEngine {
    private static final ClientEngine INSTANCE = new ClientEngine();

    public final RenderEngine renderEngine = new RenderEngine();
    private LocalPlayerPatch playerPatch;

    public static ClientEngine getInstance() { return INSTANCE; }

    public LocalPlayerPatch getPlayerPatch() { return playerPatch; }

    public void setPlayerPatch(LocalPlayerPatch playerPatch) { this.playerPatch = playerPatch; }
}
