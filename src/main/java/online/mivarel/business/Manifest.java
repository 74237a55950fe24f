/*
 * Exposes the full name of one package-scoped permission as a compile-time string constant.
 */
package online.mivarel.business;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
                "online.mivarel.business.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
