// Stand-in for the Facebook Audience Network SDK, used because the real library is not available here.
package com.facebook.ads;

/** An ad error. This stand-in never fails, so no error is ever reported. */
public class AdError {
}
