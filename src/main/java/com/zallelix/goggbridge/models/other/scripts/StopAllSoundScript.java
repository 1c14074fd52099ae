/*
 * Stops all audio through the shared AudioServiceManager, ignoring the activity and caller, and
 * always reports success.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.AudioServiceManager;

public class StopAllSoundScript extends Script {
  @Override
  public String getType() {
    return "sound_stop";
  }

  @Override
  public boolean exec(Activity activity, View caller) {
    AudioServiceManager.getInstance().stopAllAudioService();
    return true;
  }
}
