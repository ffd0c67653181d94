/*
 * Stand-in for the Google licensing library's checker callback (shrunk name n), which no
 * registry serves. Written from the app's LicenseCallback; see j for the stand-in checker.
 */
package com.google.android.vending.licensing;

public interface n {
    /** The licence server refused the licence; reason is the server's answer code. */
    void a(int reason);

    /** The signed data of a server answer and its signature. */
    void a(String signedData, String signature);

    /** The licence server granted the licence. */
    void b(int reason);

    /** The check could not be made (an error of the application or its set-up). */
    void c(int errorCode);
}
