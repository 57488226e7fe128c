package com.fpt.mywirelesscamera;

public final class Manifest {
    public static final class permission {
        /**
         * Permission a sender must hold for the app's broadcast receivers to accept its
         * broadcasts.
         */
        public static final String C2D_MESSAGE = "com.gowireless.camera.permission.C2D_MESSAGE";
    }
}
