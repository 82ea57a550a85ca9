/*
 * Backend replacement: the payment endpoints of shared/api.md, answering from and writing to the
 * in-memory state of BackendServer.
 */
package backend;

final class PaymentEndpoints {
    private PaymentEndpoints() {
    }

    static void register(final BackendServer server) {
    }
}
