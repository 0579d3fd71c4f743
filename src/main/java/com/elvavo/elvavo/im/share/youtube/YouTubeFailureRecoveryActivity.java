package com.elvavo.elvavo.im.share.youtube;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.elvavo.Log;
import com.elvavo.elvavo.R;

/**
 * An abstract Activity that handles initialization failures of the
 * YouTubePlayer. If the player failed to initialize due to a user recoverable error, this Activity
 * shows the recovery dialog; otherwise it shows a toast asking to try again.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements
    YouTubePlayer.OnInitializedListener {
  /**
   * Request code for the recovery dialog. onActivityResult matches on it to retry initialization.
   */
  private static final int RECOVERY_DIALOG_REQUEST = 1;

  @Override
  public void onInitializationFailure(YouTubePlayer.Provider provider,
      YouTubeInitializationResult errorReason) {
    // Recoverable errors get the library's own dialog. Any other error only shows a toast and is
    // not retried.
    if(errorReason.isUserRecoverableError()) {
      errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
    } else {
      String errorMessage = getString(R.string.PLEASE_TRY_AGAIN);
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // The retry runs whatever resultCode is, so cancelling the dialog still starts another
    // initialize.
    if (requestCode == RECOVERY_DIALOG_REQUEST) {
      // Retry initialization after returning from the recovery dialog
      getPlayerProvider().initialize(getApiKey(), this);
    }
  }

  /*
   * Returns the API key stored as meta-data in the AndroidManifest.xml file.
   */
  private String getApiKey() {
	// Stays null when the package lookup fails or the meta-data key is absent. The provider is
	// then initialized with a null key.
	String apiKey = null;
	try {
		ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		if ( ai != null ){
		    Bundle bundle = ai.metaData;
		    apiKey = bundle.getString("com.google.android.browser.apps.API_KEY");		    
		}
	} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
		Log.debug(getClass().getName(), "API key in manifast not found");
	}
	return apiKey;
  }
  
  /**
   * Implement this abstract method to build the player provider used to initialize the YouTubePlayer.
   */
  protected abstract YouTubePlayer.Provider getPlayerProvider();
}
