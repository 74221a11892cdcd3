/*
 * Declares paired getters and setters for two boolean flags on a render state.
 */
package nl.garlemex.hmcue.render;

public interface DisplayRenderStateAccess {
    boolean hmcue$hideNameTag();
    void hmcue$hideNameTag(boolean value);
    boolean hmcue$hideOptimizedDisplay();
    void hmcue$hideOptimizedDisplay(boolean value);
}
