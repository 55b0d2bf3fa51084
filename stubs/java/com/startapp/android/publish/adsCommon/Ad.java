// Stand-in for the StartApp SDK's Ad: the type its listeners are told of; no stand-in ad exists.
package com.startapp.android.publish.adsCommon;

public abstract class Ad {
}
