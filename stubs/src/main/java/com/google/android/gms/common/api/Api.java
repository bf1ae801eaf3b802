// Stand-in for the Play services Api token: marks which service a client is built for.
package com.google.android.gms.common.api;

public class Api {
}
