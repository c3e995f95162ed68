package stubs.engine;

/**
 * Stand-in for the face and smile detector of the missing native FaceEngine library:
 * stubs/native/faces.c forwards nativeDetect here. No detection runs on the preview frames (no
 * served package gives the engine's smile score); the detector reports the faces standing before
 * the camera, which only a test's own call places (none by default). A face is five ints, as the
 * smile mode reads them: centre from the top, centre from the right, height, width, smile score.
 */
public final class Faces {

	private static volatile int[] faces = new int[0];

	private Faces() {
	}

	/** A test places faces before the camera, five ints each; no arguments clears them. */
	public static void show(int... placed) {
		faces = placed.clone();
	}

	/** nativeDetect: copies the whole faces that fit into results and gives their count. */
	static int detect(int[] results) {
		int[] seen = faces;
		int count = Math.min(seen.length, results.length) / 5;
		System.arraycopy(seen, 0, results, 0, count * 5);
		return count;
	}
}
