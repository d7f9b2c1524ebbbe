// Stand-in for the Vungle SDK, used because the real library is not available here.
package com.vungle.warren.error;

public class VungleException extends Exception {
    public VungleException(String message) {
        super(message);
    }
}
