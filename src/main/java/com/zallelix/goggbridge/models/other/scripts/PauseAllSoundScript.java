/*
 * Pauses every audio service through the shared AudioServiceManager. The script reads no
 * attributes, and exec always returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.AudioServiceManager;

public class PauseAllSoundScript extends Script {

    public String getType() {
        return "sound_stop";
    }

    public boolean exec(Activity context, View view) {
        AudioServiceManager.getInstance().pauseAllAudioService();
        return true;
    }
    
}
