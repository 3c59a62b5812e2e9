// Stand-in for the Google Analytics tracker: no-op.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }
}
