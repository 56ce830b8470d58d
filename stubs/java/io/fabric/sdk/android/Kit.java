// Stand-in for the Fabric SDK, which no registry serves (crash reporting is a remote service):
// a component that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
