/*
 * Stand-in for the licensed ID-card photo decoder of the com.ivsign SDK, which cannot be had. Its
 * licence check (license.lic in the given folder) stays in force: this stand-in refuses every
 * licence, so no photo is ever decoded.
 */
package com.ivsign.android.IDCReader;

public class IDCReaderSDK {

    /** Licence refused. */
    private static final int LICENCE_REFUSED = -1;

    /** Checks the licence found under datPath; 0 would mean accepted. Always refuses. */
    public static int wltInit(String datPath) {
        return LICENCE_REFUSED;
    }

    /** Decodes the card photo to zp.bmp; 1 would mean decoded. Without a licence it decodes nothing. */
    public static int wltGetBMP(byte[] wltData, byte[] lenbuf) {
        return 0;
    }
}
