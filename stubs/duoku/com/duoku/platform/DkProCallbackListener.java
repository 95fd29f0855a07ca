// Stand-in for the Duoku platform SDK: its callback interfaces that this project implements.
package com.duoku.platform;

public interface DkProCallbackListener {
	interface OnLoginProcessListener {
		void onLoginProcess(int code);
	}

	interface OnExitChargeCenterListener {
		void doOrderCheck(boolean paid, String orderId);
	}

	interface OnUserLogoutLister {
		void onUserLogout();
	}
}
