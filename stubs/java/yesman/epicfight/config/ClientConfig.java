/** Stand-in for Epic Fight's ClientConfig: the compute-shader skinning switch. */
package yesman.epicfight.config;

public class ClientConfig {
    public static boolean activateComputeShader = true;
}
