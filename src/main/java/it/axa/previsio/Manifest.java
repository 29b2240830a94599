package it.axa.previsio;

/**
 * Wrapper class for AndroidManifest.xml ID values.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Must match the permission name in the manifest, including the package prefix.
         */
        public static final String C2D_MESSAGE="it.axa.previsio.permission.C2D_MESSAGE";
    }
}
