/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.db.storage.pdb;

import com.google.gson.JsonObject;

import pcore.db.IStorage;
import pcore.db.Trace;

/**
 * The "pdb" storage. The stand-in keeps the records in the tables' memory, so it only opens and
 * closes.
 */
public class PStorage implements IStorage {

    private final JsonObject conf;

    private PStorage(JsonObject conf) {
        this.conf = conf;
    }

    public static IStorage create(JsonObject conf) {
        return new PStorage(conf);
    }

    @Override
    public void start(boolean init) {
        Trace.info("pdb storage open: " + conf);
    }

    @Override
    public void close() {
        Trace.info("pdb storage closed");
    }
}
