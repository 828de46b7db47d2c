/*
 * Declares one callback that receives an authorization result Intent and its extras.
 */
package auth;

import android.content.Intent;
import android.os.Bundle;

public interface AuthCallback {
	public void handleAction(Intent data, Bundle extras);
}
