/*
 * exitApp terminates the process with status 0; crash throws NullPointerException.
 */
package com.garletra.protector.junkcode;

public class JunkClass849 {
    public void exitApp() {
        System.exit(0);
    }

    public void crash() {
        throw new NullPointerException();
    }
}
