/*
 * Robolectric's check on service intents runs only when the target SDK is 21 or higher; below
 * that, every intent passes.
 */
package host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the device stand-in: like Android, it lets apps that target an SDK below 21 start a
 * service with an implicit intent (the C2DM registration request); Robolectric refuses those for
 * every target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowLegacyServiceIntents extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
