/*
 * Backend replacement: the payment endpoints of shared/api.md, answering from and writing to the
 * in-memory state of BackendServer. Tenants to pay for (PAY1), GL accounts (PAY2), lease balances
 * (PAY3), new payments (PAY4) and the photo upload (FL3).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

final class PaymentEndpoints {
    private PaymentEndpoints() {
    }

    static void register(final BackendServer server) {
        // PAY1: every unit with its current lease and tenants
        server.route("/Manager/api/public/units/rollup", true,
                call -> BackendServer.Reply.json(call.state.getJSONArray("tenantsForPayment")));

        // PAY2: the GL accounts of the asked types (the "types" parameter repeats)
        server.route("/Manager/api/public/glAccounts", true, call -> {
            String asked = call.query.get("types");
            List<String> types = asked == null ? null : Arrays.asList(asked.split(","));
            JSONArray accounts = call.state.getJSONArray("glAccounts");
            JSONArray found = new JSONArray();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (types == null || types.contains(String.valueOf(account.getInt("Type")))) {
                    found.put(account);
                }
            }
            return BackendServer.Reply.json(found);
        });

        // PAY3: the balances of a lease's GL accounts
        server.route("/Manager/api/public/leases/(\\d+)/balances", true, call -> {
            JSONArray balances = call.state.getJSONArray("glAccountBalances");
            JSONArray found = new JSONArray();
            for (int i = 0; i < balances.length(); i++) {
                JSONObject balance = balances.getJSONObject(i);
                if (balance.getLong("LeaseId") == call.id(1)) {
                    found.put(Endpoints.pick(balance, "GLAccountId", "GLAccountName", "Balance", "PendingBalance"));
                }
            }
            return BackendServer.Reply.json(found);
        });

        // PAY4: records the payments and takes their postings off the lease balances
        server.route("/Manager/api/public/payments", true, call -> {
            JSONArray given = new JSONArray(new String(call.body, StandardCharsets.UTF_8));
            JSONArray payments = call.state.getJSONArray("payments");
            for (int i = 0; i < given.length(); i++) {
                JSONObject payment = given.getJSONObject(i);
                payment.put("Id", 1000 + payments.length());
                payments.put(payment);
                JSONArray postings = payment.getJSONArray("Postings");
                for (int p = 0; p < postings.length(); p++) {
                    JSONObject posting = postings.getJSONObject(p);
                    JSONObject balance = balanceOf(call.state, payment.getLong("LeaseId"), posting.getLong("GLAccountId"));
                    if (balance != null) {
                        balance.put("Balance", new BigDecimal(balance.getString("Balance"))
                                .subtract(new BigDecimal(posting.getString("Amount"))).toPlainString());
                    }
                }
            }
            return BackendServer.Reply.json(new JSONArray());
        });

    }

    private static JSONObject balanceOf(JSONObject state, long leaseId, long accountId) throws JSONException {
        JSONArray balances = state.getJSONArray("glAccountBalances");
        for (int i = 0; i < balances.length(); i++) {
            JSONObject balance = balances.getJSONObject(i);
            if (balance.getLong("LeaseId") == leaseId && balance.getLong("GLAccountId") == accountId) {
                return balance;
            }
        }
        return null;
    }
}
