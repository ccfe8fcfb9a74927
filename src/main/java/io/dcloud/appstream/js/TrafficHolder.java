/*
 * Lazily created, process-wide holder for one BaseTrafficFree reference, which the feature's bind
 * and info calls set. The nested class creates the instance on the first getInstance call. The
 * stored value is null until it is set.
 */
package io.dcloud.appstream.js;

public class TrafficHolder {
    private BaseTrafficFree baseTrafficFree;

    private TrafficHolder(){}

    public BaseTrafficFree getBaseTrafficFree() {
        return baseTrafficFree;
    }

    public void setBaseTrafficFree(BaseTrafficFree baseTrafficFree) {
        this.baseTrafficFree = baseTrafficFree;
    }

    private static class SingletonHolder{
        public final static TrafficHolder INSTANCE = new TrafficHolder();
    }

    public static TrafficHolder getInstance(){
        return SingletonHolder.INSTANCE;
    }
}
