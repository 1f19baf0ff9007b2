/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableLong<V> extends Table<V> {

    private final Map<Long, V> records = new ConcurrentHashMap<>();

    public TableLong(int id, String name) {
        super(id, name);
    }

    public V get(long key) {
        return records.get(key);
    }

    /**
     * @return false when the key already holds a record, which stays
     */
    public boolean insert(long key, V value) {
        return records.putIfAbsent(key, value) == null;
    }

    public void delete(long key) {
        records.remove(key);
    }
}
