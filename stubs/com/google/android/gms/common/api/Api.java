// Stand-in for Google Play services' Api token (the real one comes with the Play services client library): names an API given to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
