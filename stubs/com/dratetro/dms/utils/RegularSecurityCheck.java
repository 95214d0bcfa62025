// Stand-in for the maker's dongle watcher (a device): this machine has no DMS
// dongle, so it never marks one valid.
package com.dratetro.dms.utils;

import java.awt.Frame;

public class RegularSecurityCheck {

    /** Would start watching the dongle; with no device here, no dongle is ever found valid. */
    public static void start(Frame parent) {
        System.out.println("Dongle check: no dongle device on this machine");
    }
}
