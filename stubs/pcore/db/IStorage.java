/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.db;

public interface IStorage {

    void start(boolean init);

    void close();
}
