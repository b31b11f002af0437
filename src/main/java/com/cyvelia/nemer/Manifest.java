/*
 * Holds a single permission name string, C2D_MESSAGE, scoped to this package's namespace.
 */
package com.cyvelia.nemer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.cyvelia.nemer.permission.C2D_MESSAGE";
    }
}
