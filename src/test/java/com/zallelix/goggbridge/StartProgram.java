package com.zallelix.goggbridge;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command: runs the launcher under Robolectric, prints what the first view shows, saves its PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    /**
     * NATIVE graphics mode makes views draw real pixels, so the saved PNG shows the screen rather
     * than a blank image.
     */
    @Test
    public void start() throws Exception {
        AppRunner app = new AppRunner();
        app.start();
        System.out.println("Top activity: " + app.top.getClass().getSimpleName());
        for (String text : app.texts()) System.out.println("  text: " + text);
        // The path is relative to the working directory the test runs in.
        System.out.println("Screen saved: " + app.savePng(new File("target/start.png")).getAbsolutePath());
    }
}
