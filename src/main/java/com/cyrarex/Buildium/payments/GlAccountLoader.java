/*
 * Loads the general-ledger accounts of the given account types in the same way as the balance
 * loader. The request starts in the constructor, and loadAccounts waits on its future on the
 * loader's background thread.
 */
package com.cyrarex.Buildium.payments;

import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.cyrarex.Buildium.api.DefaultRequestFactory;
import com.cyrarex.Buildium.api.GlAccountRequests;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.payments.dtos.AccountType;
import com.cyrarex.Buildium.payments.dtos.GLAccount;
import com.cyrarex.Buildium.utils.ApiError;
import com.cyrarex.Buildium.utils.ListResult;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class GlAccountLoader extends CachedLoader {
    public GlAccountLoader(Context context, AccountType... types) {
        super(context);

        GlAccountRequests
                .of(new DefaultRequestFactory())
                .getGlAccounts(result, result, types)
                .enqueue();
    }

    @Override
    public Object loadInBackground() {
        return loadAccounts();
    }

    /**
     * Field initialisers run right after super(context) and before the rest of the constructor
     * body, so this future already exists when the request hands it to Volley.
     */
    private final RequestFuture<List<GLAccount>> result = RequestFuture.newFuture();

    public ListResult<List<GLAccount>> loadAccounts() {
        try {
            cachedResult = new ListResult<List<GLAccount>>(this.result.get());
        } catch (InterruptedException e) {
            // On interruption only the stack trace is printed, and whatever cachedResult already
            // held is returned.
            e.printStackTrace();
        } catch (ExecutionException e) {
            cachedResult = new ListResult<List<GLAccount>>(ApiError.fromThrowable(e.getCause()));
        }

        return (ListResult<List<GLAccount>>) cachedResult;
    }
}
