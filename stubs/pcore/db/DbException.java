/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.db;

public class DbException extends RuntimeException {

    public DbException(String msg) {
        super(msg);
    }
}
