// Stand-in for the com.keyes.youtube player library, which no registry serves: the video service can't be reached,
// so no stream URL is ever worked out.
package com.keyes.youtube;

import java.io.IOException;

public class YouTubeUtility {
	public static String calculateYouTubeUrl(String formatCode, boolean fallback, String videoId) throws IOException {
		throw new IOException("The video service can't be reached");
	}
}
