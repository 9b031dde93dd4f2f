package app.actions;

/**
 * Proxy and mesh modes.
 */
public enum ProxyMode {
    NONE,
    PROXY,
    MESH_SWITCH,
    MESH_PAGE
}
