package jp.co.welrirel.android.dlfont.TA_koigokoro;

/** 
 * Auto-generated build settings class.
 */
public final class Manifest {

    // Constants from AndroidManifest.xml

    /**
     * Permission for binding the download font service.
     */
    public static final class permission {
        
        /* Permission name */
        public static final String BINDABLE_SERVICE =
                "jp.co.welrirel.android.downloadfont.permission.BINDABLE_SERVICE";
    }

}
