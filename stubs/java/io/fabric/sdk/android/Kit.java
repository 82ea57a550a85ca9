// Stand-in for io.fabric.sdk.android.Kit (Fabric, not served here): a kit handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
