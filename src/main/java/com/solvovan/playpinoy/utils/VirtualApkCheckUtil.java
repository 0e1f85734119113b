package com.solvovan.playpinoy.utils;

import android.net.LocalServerSocket;

import java.io.IOException;

/**
 * Multi-app check: every copy of the app tries to hold the same abstract local socket name, and
 * only one process on the device can hold it.
 */
public class VirtualApkCheckUtil {

    /**
     * Held for the life of the process, so that copies started later find the name taken.
     */
    private LocalServerSocket localServerSocket;

    /**
     * Private so that every caller shares the one socket field through getSingleInstance().
     */
    private VirtualApkCheckUtil() {

    }

    private static class SingletonHolder {
        private static final VirtualApkCheckUtil INSTANCE = new VirtualApkCheckUtil();
    }

    public final static VirtualApkCheckUtil getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns true when another copy of the app already holds the name; the callback, when
     * given, hears of it first. Returns false once this process holds the name.
     */
    public synchronized boolean checkByCreateLocalServerSocket(String uniqueMsg, VirtualCheckCallback callback) {
        // Once this process holds the name it never binds again; asking again returns false.
        if (localServerSocket != null) {
            return false;
        }
        try {
            // Binding fails with IOException when the name is already held, and that failure is
            // the only sign of another copy.
            localServerSocket = new LocalServerSocket(uniqueMsg);
            return false;
        } catch (IOException e) {
            // The callback is optional and runs before true is returned.
            if (callback != null) {
                callback.findSuspect();
            }
            return true;
        }
    }
}
