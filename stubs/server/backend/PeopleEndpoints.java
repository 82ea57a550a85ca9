/*
 * Backend replacement: the people endpoints of shared/api.md, answering from and writing to the
 * in-memory state of BackendServer.
 */
package backend;

final class PeopleEndpoints {
    private PeopleEndpoints() {
    }

    static void register(final BackendServer server) {
    }
}
