/*
 * String constants naming this package's custom permissions for C2D messages and maps receipt.
 */
package com.obvorio.client;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obvorio.client.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.obvorio.client.MAPS_RECEIVE";
    }
}
