/*
 * Stand-in for Google Play services' advertising-id client, which the host here (Robolectric)
 * does not have: getAdvertisingIdInfo answers one random id, made on the first call and kept for
 * the process, as a device keeps its advertising id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static Info info;

    /**
     * Answers on any thread, unlike Play services, which throws on the main thread.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (info == null) {
            info = new Info(UUID.randomUUID().toString());
        }
        return info;
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
