package co.ab180.airbridge;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Airbridge tracking service, which can't be reached here: it logs each event
 * (tag Airbridge) instead of sending it.
 */
public class Airbridge {
    public static void trackEvent(String category, Map<String, Object> semanticAttributes,
                                  Map<String, Object> customAttributes) {
        Log.d("Airbridge", category + " " + semanticAttributes + " " + customAttributes);
    }
}
