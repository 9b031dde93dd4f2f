/*
 * Four action kinds, with NONE as the empty case.
 */
package app.callbacks;

public enum ActionType {
    NONE,
    PROXY,
    MESH_SWITCH,
    MESH_PAGE
}
