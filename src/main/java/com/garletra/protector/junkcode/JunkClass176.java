/*
 * crash throws NullPointerException; exitApp terminates the process with status 0.
 */
package com.garletra.protector.junkcode;

public class JunkClass176 {
    public void crash() {
        throw new NullPointerException();
    }

    public void exitApp() {
        System.exit(0);
    }
}
