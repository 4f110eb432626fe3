/*
 * Reads a landscape's default view rotation from its manifest; getDefaultRotation only delegates
 * to the private reader.
 */
package app.rotate;

import yo.lib.mp.model.landscape.LandscapeInfo;

public abstract class LandscapeRotation {
	public static final int getDefaultRotation(LandscapeInfo landscapeInfo) {
		return readRotation(landscapeInfo);
	}

	private static final int readRotation(LandscapeInfo landscapeInfo) {
		return landscapeInfo.getManifest().getDefaultView().getRotation();
	}
}
