// Stand-in for Google Play services' Api (not served): an opaque API token.
package com.google.android.gms.common.api;

public final class Api {
}
