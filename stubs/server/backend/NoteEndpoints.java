/*
 * Backend replacement: the note endpoints of shared/api.md, answering from and writing to the
 * in-memory state of BackendServer.
 */
package backend;

final class NoteEndpoints {
    private NoteEndpoints() {
    }

    static void register(final BackendServer server) {
    }
}
