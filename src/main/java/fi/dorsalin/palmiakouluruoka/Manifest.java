/*
 * Holds the app package's C2D_MESSAGE permission name as a string constant.
 */
package fi.dorsalin.palmiakouluruoka;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="fi.dorsalin.palmiakouluruoka.permission.C2D_MESSAGE";
    }
}
