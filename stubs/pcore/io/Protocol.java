/*
 * Stand-in for the game engine's pcore layer (outside code that no registry serves): a plain
 * in-memory replacement with only the members that serverex and the game stand-in call.
 */
package pcore.io;

/**
 * A protocol message of the engine; serverex only names the type.
 */
public class Protocol {
}
