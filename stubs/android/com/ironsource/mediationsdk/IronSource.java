// Stand-in for the ironSource mediation SDK (not served by any registry here): keeps the consent flag it is given.
package com.ironsource.mediationsdk;

public class IronSource {
    private static boolean consent;

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }
}
