/*
 * Stand-in for the VK client library's error (com.perm.kate.api, not served by any registry):
 * an error answer of the VK API, with its error_code and error_msg.
 */
package com.perm.kate.api;

public class KException extends Exception {

    public int error_code;

    public KException(int error_code, String message) {
        super(message);
        this.error_code = error_code;
    }
}
