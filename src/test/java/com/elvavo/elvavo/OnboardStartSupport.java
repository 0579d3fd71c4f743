package com.elvavo.elvavo;

import android.app.Activity;
import android.view.View;

import java.util.List;

/** Opens StartApp's launch and screen reading to the onboarding tests of the launch package. */
public final class OnboardStartSupport {
	private OnboardStartSupport() {
	}

	public static Activity launch() throws ClassNotFoundException {
		return StartApp.launch();
	}

	public static List<String> visibleTexts(View view) {
		return StartApp.visibleTexts(view);
	}
}
