/*
 * Holds one entries map and two static slots for shared instances, one of them volatile. The int
 * constructor makes an empty HashMap whatever kind it gets, while the no-argument constructor
 * leaves entries null.
 */
package ads.engine;

import java.util.HashMap;

public final class InstanceRegistry {

    public static volatile InstanceRegistry mainInstance;

    public static InstanceRegistry instance;

    public HashMap entries;

    public InstanceRegistry(int kind) {
        switch (kind) {
            case 1:
                this.entries = new HashMap();
                return;
            default:
                this.entries = new HashMap();
                return;
        }
    }

    public InstanceRegistry() {
    }
}
