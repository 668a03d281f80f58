// Stand-in for the ad SDK's initialisation status (no registry here serves the SDK): it holds nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
