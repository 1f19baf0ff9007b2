/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.db;

public class Table<V> {

    private final int id;
    private final String name;

    protected Table(int id, String name) {
        this.id = id;
        this.name = name;
        PerfectDb.getInstance().getTables().put(id, this);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
