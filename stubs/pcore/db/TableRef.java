/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableRef<K, V> extends Table<V> {

    private final Map<K, V> records = new ConcurrentHashMap<>();

    public TableRef(int id, String name) {
        super(id, name);
    }

    public V get(K key) {
        return records.get(key);
    }

    public void delete(K key) {
        records.remove(key);
    }
}
