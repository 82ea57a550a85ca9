/*
 * Loads the general-ledger account balances of one lease. The constructor enqueues the request at
 * once, and loadInBackground blocks on a Volley RequestFuture until a response or error arrives.
 * It then wraps that outcome in a ListResult stored in the inherited cachedResult.
 */
package com.cyrarex.Buildium.payments;

import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.cyrarex.Buildium.api.DefaultRequestFactory;
import com.cyrarex.Buildium.api.LeaseBalanceRequests;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.payments.dtos.GLAccountBalance;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.ListResult;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class GlAccountBalanceLoader extends CachedLoader {
    public GlAccountBalanceLoader(Context context, long leaseId) {
        super(context);

        // The future is passed as both the success and the error listener, so either outcome
        // completes it.
        LeaseBalanceRequests
                .of(new DefaultRequestFactory())
                .getLeaseBalances(leaseId, false, result, result)
                .enqueue();
    }

    @Override
    public Object loadInBackground() {
        return loadBalances();
    }

    private final RequestFuture<List<GLAccountBalance>> result = RequestFuture.newFuture();

    public ListResult<List<GLAccountBalance>> loadBalances() {
        try {
            cachedResult = new ListResult<>(this.result.get());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            // Volley errors reach get() wrapped in an ExecutionException, so the cause is
            // converted to an ApiError.
            cachedResult = new ListResult<>(ApiError.fromThrowable(e.getCause()));
        }

        return (ListResult<List<GLAccountBalance>>) cachedResult;
    }
}
