/*
 * Opens the VideoPlayer activity with the expanded source key and the script's reporting value as
 * extras. The extras are named source and Reporting Value, so the player has to read those exact
 * names.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zallelix.goggbridge.VideoPlayer;

public class PlayMediaScript extends Script {

    public String getType() {
        return "media_play";
    }

    private String getSource() {
        return expandKey("source");
    }

    @Override
    public boolean exec(Activity context, View view) {
        Intent intent = new Intent(context, VideoPlayer.class);
        intent.putExtra("source", getSource());
        intent.putExtra("Reporting Value", getReportingValue());
        context.startActivity(intent);
        return true;
    }
}
