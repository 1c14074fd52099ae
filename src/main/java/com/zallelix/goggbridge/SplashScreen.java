package com.zallelix.goggbridge;

/**
 * 
 * Iris uses this activity as the initial activity; it behaves like OrientationScreen.
 */
public class SplashScreen extends OrientationScreen {
}
