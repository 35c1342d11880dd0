/*
 * Exposes one permission name as a compile-time string constant for code elsewhere.
 */
package com.brarirex.downthemall;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brarirex.downthemall.permission.C2D_MESSAGE";
    }
}
