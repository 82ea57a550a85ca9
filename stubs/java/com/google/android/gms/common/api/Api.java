// Stand-in for com.google.android.gms.common.api.Api (Google Play services, not served here): names an API
// added to a GoogleApiClient; carries nothing.
package com.google.android.gms.common.api;

public final class Api<O> {
}
