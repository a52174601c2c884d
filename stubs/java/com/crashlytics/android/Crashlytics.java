// Stand-in for Crashlytics' kit (crash-reporting service), given to Fabric.with; it reports nowhere.
package com.crashlytics.android;

public class Crashlytics {
}
