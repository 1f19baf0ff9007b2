/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.db;

/**
 * The engine's system table; it records the local id of this server.
 */
public class TableSys extends Table<Integer> {

    private static final TableSys table = new TableSys();

    private volatile int localId;

    private TableSys() {
        super(0, "_sys_");
    }

    public static TableSys getTable() {
        return table;
    }

    public void init(int localId) {
        this.localId = localId;
        Trace.info("TableSys init, localId = " + localId);
    }
}
