/*
 * Exposes the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.ev.proj_evdiary;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.ev.proj_evdiary.permission.C2D_MESSAGE";
    }
}
