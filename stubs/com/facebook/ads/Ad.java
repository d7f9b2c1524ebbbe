// Stand-in for the Facebook Audience Network SDK, used because the real library is not available here.
package com.facebook.ads;

/** An ad object, as passed to the listener callbacks. */
public interface Ad {
}
