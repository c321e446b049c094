/*
 * Declares the app's one custom permission name as a constant.
 */
package com.elledor.tb234;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elledor.tb234.permission.C2D_MESSAGE";
    }
}
