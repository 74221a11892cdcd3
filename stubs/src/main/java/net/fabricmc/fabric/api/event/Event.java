// Stand-in for Fabric API's Event (the host can't be had here): listeners and one invoker that
// calls them in order.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
