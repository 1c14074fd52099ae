/*
 * Gives the media_play_rhythm script type an exec that performs no action and returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

public class PlayVideoRhythmScript extends Script {
    
    public String getType() {
        return "media_play_rhythm";
    }

    public boolean exec(Activity context, View view) {
         return true;
    }

}
