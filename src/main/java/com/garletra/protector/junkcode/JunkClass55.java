/*
 * exitApp and exitApp2 each terminate the process with status 0; crash throws
 * NullPointerException.
 */
package com.garletra.protector.junkcode;

public class JunkClass55 {
    public void exitApp() {
        System.exit(0);
    }

    public void exitApp2() {
        System.exit(0);
    }

    public void crash() {
        throw new NullPointerException();
    }
}
