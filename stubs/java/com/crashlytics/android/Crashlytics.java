// Stand-in for Crashlytics, which no registry serves (crash reporting is a remote service): a Fabric
// kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
