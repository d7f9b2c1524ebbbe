// Stand-in for the Vungle SDK, used because the real library is not available here.
package com.vungle.warren;

/** Play options; empty in this stand-in. */
public class AdConfig {
}
