/** Stand-in for Epic Fight's Mesh: the base type of drawable meshes. */
package yesman.epicfight.api.client.model;

public interface Mesh {
    /** Prepares the mesh for drawing. */
    void initialize();

    /** Releases what initialize prepared. */
    void destroy();
}
