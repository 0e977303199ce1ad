// Stand-in for the UMeng common SDK, which is not served: it only records the user's privacy
// choice that SplashActivity submits.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

	private static boolean policyGranted = false;

	public static void submitPolicyGrantResult(Context context, boolean granted) {
		policyGranted = granted;
	}
}
