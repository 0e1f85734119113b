/*
 * The device's part of android.net.LocalServerSocket, which Robolectric leaves without a socket:
 * the abstract socket names of one device. One LocalServerSocket at a time can hold a name;
 * another for a name already held fails as Android's bind does, and close() frees the name.
 * Registered for the start and the tests in robolectric.properties.
 */
package com.unity3d.player;

import android.net.LocalServerSocket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    /**
     * Static so that every LocalServerSocket in the run shares one set of names, as on one device.
     */
    private static final Set<String> held = new HashSet<>();
    private String name;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        // Locked because a check may bind from a thread other than the one closing.
        synchronized (held) {
            // add() returns false for a name already in the set, and that is when binding fails.
            if (!held.add(name)) {
                throw new IOException("Address already in use");
            }
        }
        this.name = name;
    }

    @Implementation
    protected void close() {
        synchronized (held) {
            // Clearing the name afterwards makes a second close() remove null, which leaves other
            // names held.
            held.remove(name);
        }
        name = null;
    }
}
