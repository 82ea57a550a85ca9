/*
 * Backend replacement: the task endpoints of shared/api.md, answering from and writing to the
 * in-memory state of BackendServer.
 */
package backend;

final class TaskEndpoints {
    private TaskEndpoints() {
    }

    static void register(final BackendServer server) {
    }
}
