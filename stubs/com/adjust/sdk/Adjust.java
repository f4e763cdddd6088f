// Stand-in for the Adjust attribution SDK (com.adjust.sdk.Adjust), which no registry here serves.
// Without the SDK running there is no advertising id.
package com.adjust.sdk;

public class Adjust {
    public static String getAdid() {
        return null;
    }
}
