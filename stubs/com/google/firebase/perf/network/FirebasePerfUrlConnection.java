// Stand-in for Firebase Performance's FirebasePerfUrlConnection (not served here): see README.
// There is no performance service to report to, so the connection is handed back as it is.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
