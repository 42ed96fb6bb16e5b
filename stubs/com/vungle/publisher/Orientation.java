/*
 * Stand-in for the Vungle SDK's ad orientation (an ad service, not rebuilt here).
 */
package com.vungle.publisher;

public enum Orientation {
    /**
     * The SDK also offers autoRotate.
     */
    matchVideo
}
