/*
 * Pauses the audio service for the source named by the source key. It passes the expanded value
 * unchanged, possibly null, to AudioServiceManager, and exec always returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.AudioServiceManager;

public class PauseSoundScript extends Script {

    public String getType() {
        return "sound_pause";
    }

    private String getSource() {
        return expandKey("source");
    }

    public boolean exec(Activity context, View view) {
        AudioServiceManager.getInstance().pauseAudioService(getSource());
        return true;
    }
    
}
