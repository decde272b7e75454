/** Stand-in for Epic Fight's AssetAccessor: a handle that yields a loaded asset. */
package yesman.epicfight.api.asset;

@FunctionalInterface
public interface AssetAccessor<T> {
    T get();
}
