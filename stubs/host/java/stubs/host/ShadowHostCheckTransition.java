package stubs.host;

import android.graphics.drawable.AnimatedVectorDrawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part for the animated change of a CheckBox's (or switch's, radio button's) mark: its
 * state list drawable moves to the new state through an animated vector drawable. A phone runs that
 * animation on its render thread, which Robolectric does not have, so the mark would stay at its
 * first frame (a checked box drawn empty); here it runs on the main looper, as Android itself does
 * for such a drawable drawn in software, and ends on the new state's look.
 */
@Implements(className = "android.graphics.drawable.AnimatedStateListDrawable$AnimatedVectorDrawableTransition", isInAndroidSdk = false)
public class ShadowHostCheckTransition {

	@RealObject
	private Object real;

	@ForType(className = "android.graphics.drawable.AnimatedStateListDrawable$AnimatedVectorDrawableTransition")
	interface TransitionReflector {
		@Direct
		void start();
	}

	@Implementation
	protected void start() {
		AnimatedVectorDrawable avd = ReflectionHelpers.getField(real, "mAvd");
		if (!avd.isRunning()) {
			ReflectionHelpers.callInstanceMethod(avd, "forceAnimationOnUI");
		}
		reflector(TransitionReflector.class, real).start();
	}
}
