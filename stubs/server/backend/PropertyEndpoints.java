/*
 * Backend replacement: the property endpoints of shared/api.md, answering from and writing to the
 * in-memory state of BackendServer.
 */
package backend;

final class PropertyEndpoints {
    private PropertyEndpoints() {
    }

    static void register(final BackendServer server) {
    }
}
