// Stand-in for the Google Mobile Ads SDK's RewardItem: the type of a reward, which the stand-in
// rewarded video never gives.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
