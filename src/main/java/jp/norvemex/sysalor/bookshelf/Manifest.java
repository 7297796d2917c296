package jp.norvemex.sysalor.bookshelf;

public final class Manifest {
    /**
     * Holds the permission name string used for remote C2DM messages.
     */
    public static final class permission {
        /**
         * Permission to receive remote C2DM messages
         */
        public static final String C2D_MESSAGE = "jp.norvemex.sysalor.bookshelf.permission.C2D_MESSAGE";
    }
}
