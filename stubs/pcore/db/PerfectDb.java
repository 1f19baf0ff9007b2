/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.db;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class PerfectDb {

    @FunctionalInterface
    public interface IStorageFactory {
        IStorage create(JsonObject conf);
    }

    private static final PerfectDb instance = new PerfectDb();

    /** table id -> table, every table created */
    private final Map<Integer, Table<?>> tables = new ConcurrentSkipListMap<>();
    private final Map<String, IStorageFactory> storageFactories = new ConcurrentHashMap<>();

    public static PerfectDb getInstance() {
        return instance;
    }

    public Map<Integer, Table<?>> getTables() {
        return tables;
    }

    public void registerStorage(String type, IStorageFactory factory) {
        storageFactories.put(type, factory);
    }

    /**
     * @return null when no factory is registered for the type
     */
    public IStorage createStorage(String type, JsonObject conf) {
        IStorageFactory factory = storageFactories.get(type);
        return factory == null ? null : factory.create(conf);
    }
}
