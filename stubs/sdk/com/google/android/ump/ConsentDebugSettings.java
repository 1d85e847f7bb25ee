// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump): only what the library calls.
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    final DebugGeography debugGeography;

    private ConsentDebugSettings(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    public enum DebugGeography {
        /**
         * Only EEA exists here; UMP also has DEBUG_GEOGRAPHY_DISABLED and DEBUG_GEOGRAPHY_NOT_EEA.
         */
        DEBUG_GEOGRAPHY_EEA
    }

    public static class Builder {
        private DebugGeography debugGeography;

        public Builder(Context context) {
        }

        /** Every device counts as a test device in the stand-in, so the id is not kept. */
        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public Builder setDebugGeography(DebugGeography debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography);
        }
    }
}
