/*
 * Constant holding the custom permission name for cloud messages.
 */
package ro.galnofen.aplicatia13;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ro.galnofen.aplicatia13.permission.C2D_MESSAGE";
    }
}
