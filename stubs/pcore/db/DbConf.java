/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.db;

import com.google.gson.JsonObject;

public class DbConf {

    /** the storage's settings, "type" names its factory */
    private final JsonObject storage;
    private final int localId;

    public DbConf(JsonObject storage, int localId) {
        this.storage = storage;
        this.localId = localId;
    }

    public JsonObject getStorage() {
        return storage;
    }

    public int getLocalId() {
        return localId;
    }
}
