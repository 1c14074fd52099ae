/*
 * Stops the single audio service whose source is named by the expanded "source" attribute, through
 * the shared AudioServiceManager, then returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.AudioServiceManager;

public class StopSoundScript extends Script {
  @Override
  public String getType() {
    return "sound_stop";
  }

  private String getSource() {
    return expandKey("source");
  }

  @Override
  public boolean exec(Activity activity, View caller) {
    AudioServiceManager.getInstance().stopAudioService(getSource());
    return true;
  }
}
