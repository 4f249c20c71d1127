// Stand-in for the push-messaging instance-ID service: not the real service. It issues one token
// for this install (this process) and keeps it.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Never null here; the real getToken may return null.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
