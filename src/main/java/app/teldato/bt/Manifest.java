/*
 * Groups two permission-name string constants under a nested permission class.
 */
package app.teldato.bt;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "app.teldato.bt.googlemapsv2.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "app.teldato.bt.permission.C2D_MESSAGE";
    }
}
