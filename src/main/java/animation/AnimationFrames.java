/*
 * Supplies fixed layout descriptions for a numbered set of frames. Each Frame holds an overall
 * width and height, an inner bounds rectangle, and five parallel slots of position, size, kind and
 * colour. A single static provider, picked by setProviderType, backs getFrame, so setProviderType
 * must run first or getFrame returns null. The preset provider builds each frame from hard-coded
 * numbers. It scales frames 0–12 to a target size through scaleToSize and scale, then makes every
 * colour opaque with setAlpha. The file provider returns one fixed 480×640 layout for each of its
 * sixteen indexes.
 */
package animation;

import android.graphics.Rect;

public class AnimationFrames {
	/**
	 * Shared by every caller in the process, so switching the type changes what all later getFrame
	 * calls see. It is null until setProviderType receives 1 or 2, and any other value puts it
	 * back to null.
	 */
	private static FrameProvider provider;

	/**
	 * Each call creates a new provider object. Neither provider keeps per-instance state, so
	 * replacing one with another of the same type changes nothing about the frames it returns.
	 */
	public static final void setProviderType(int type) {
		if (type == 1) {
			provider = new PresetFrameProvider();
		} else if (type == 2) {
			provider = new FileFrameProvider();
		} else {
			provider = null;
		}
	}

	/**
	 * Returns null both when no provider is set and when the provider rejects the index, so the
	 * result alone does not tell these cases apart. Both providers build a new Frame on every
	 * call, so a caller may change the returned frame without affecting later calls.
	 */
	public static final Frame getFrame(int index) {
		if (provider != null) {
			return provider.getFrame(index);
		}
		return null;
	}

	// Replaces the alpha byte of every colour, keeping the RGB part
	public static void setAlpha(Frame f, int alpha) {
		// A null frame is ignored, so callers can pass a getFrame result straight in without
		// checking it.
		if (f == null)
			return;
		for (int i = 0; i < 5; i++) {
			// The shift keeps only the low 8 bits of alpha in the top byte. For example, 0x56794C
			// with alpha 255 becomes 0xFF56794C, while the RGB bits pass through the 0xFFFFFF mask
			// unchanged.
			f.colors[i] = ((f.colors[i]&0xFFFFFF)|(alpha<<24));
		}
	}

	/**
	 * Works out one factor per axis as target size over current size, then lets scale do the work.
	 * f.width and f.height must be non-zero. The result lands close to w×h, with each side rounded
	 * down to an even number.
	 */
	public static void scaleToSize(Frame f, int w, int h) {
		if (f == null)
			return;
		// The 1.0f forces float division. With integers alone, 900 / 1036 would be 0 and the whole
		// frame would collapse.
		float scaleX = w * 1.0f / f.width;
		float scaleY = h * 1.0f / f.height;
		scale(f, scaleX, scaleY);
	}

	/**
	 * Changes the frame in place. Width and height truncate to even values, bounds left/top
	 * truncate while right/bottom round up, and slot positions and sizes round to the nearest
	 * value. kinds and colors are left as they are.
	 */
	public static void scale(Frame f, float scaleX, float scaleY) {
		if (f == null)
			return;
		// The cast applies before the division, so the value is truncated first and then made even
		// by integer division. For example, 1163.7 becomes 1163 and then 1162.
		f.width = (int) (f.width * scaleX) / 2 * 2;
		f.height = (int) (f.height * scaleY) / 2 * 2;

		// The compound assignment casts the product back to int, which truncates. For example,
		// left 40 with a factor of about 0.869 becomes 34.
		f.bounds.left *= scaleX;
		// Adding 0.9999 before truncating rounds any fractional part up. For example, 868.7
		// becomes 869, so the scaled bounds grow outward rather than shrink, and an exact whole
		// product such as 869.0 stays 869.
		f.bounds.right = (int) (f.bounds.right * scaleX + 0.9999);
		f.bounds.top *= scaleY;
		f.bounds.bottom = (int) (f.bounds.bottom * scaleY + 0.9999);

		for (int i = 0; i < 5; i++) {
			// Adding 0.5 and then truncating gives nearest rounding only for non-negative
			// products, because the int cast truncates toward zero.
			f.xs[i] = (int) (f.xs[i] * scaleX + 0.5);
			f.ys[i] = (int) (f.ys[i] * scaleY + 0.5);
			// Sizes follow only the horizontal factor, so a slot's size tracks scaleX even when
			// scaleX and scaleY differ.
			f.sizes[i] = (int) (f.sizes[i] * scaleX + 0.5);
		}
	}

	/**
	 * The strategy behind getFrame. An implementation returns a newly built Frame, or null for an
	 * index it does not handle.
	 */
	private interface FrameProvider {
		Frame getFrame(int index);
	}

	private static class FileFrameProvider implements FrameProvider {
		/**
		 * The length of this array sets the valid index range, 0–15, through getFrameCount.
		 */
		private static final String[] fileNames = new String[] {
			"frame_001.png","frame_002.png","frame_003.png","frame_004.png",
			"frame_005.png","frame_006.png","frame_007.png","frame_008.png",
			"frame_009.png","frame_010.png","frame_011.png","frame_012.png",
			"frame_013.png","frame_014.png","frame_015.png","frame_016.png",
		};

		public int getFrameCount() {
			return fileNames.length;
		}

		@Override
		public Frame getFrame(int index) {
			// Negative indexes and indexes past the last name give null rather than an exception.
			if (index < 0 || index >= getFrameCount()) {
				return null;
			}
			// Only the size and bounds are set here. The five slots keep the Frame constructor
			// values, and unlike the preset path no alpha is applied to the colours.
			Frame f = new Frame();
			String fileName = fileNames[index];
			f.width = 480;
			f.height = 640;
			f.bounds.left = 22;
			f.bounds.top = 22;
			// Right and bottom mirror the left/top inset: 480 − 22 = 458 and 640 − 22 = 618,
			// leaving a 22-pixel margin on every side.
			f.bounds.right = f.width - f.bounds.left;
			f.bounds.bottom = f.height - f.bounds.top;

			return f;
		}
	}

	/**
	 * Maps indexes 0–20 to hard-coded builders and finishes each result with setAlpha.
	 */
	private static class PresetFrameProvider implements FrameProvider {
		@Override
		public Frame getFrame(int index) {

			Frame f = null;
			// There is no default branch. An index outside 0–20, including a negative one, matches
			// no case, so f stays null and null is returned.
			switch (index) {
			case 0:
				f = buildFrame0();
				break;
			case 1:
				f = buildFrame1();
				 break;
			case 2:
				f = buildFrame2();
				break;
			case 3:
				f = buildFrame3();
				break;
			case 4:
				f = buildFrame4();
				break;
			case 5:
				f = buildFrame5();
				break;
			case 6:
				f = buildFrame6();
				break;
			case 7:
				f = buildFrame7();
				break;
			case 8:
				f = buildFrame8();
				break;
			case 9:
				f = buildFrame9();
				break;
			case 10:
				f = buildFrame10();
				break;
			case 11:
				f = buildFrame11();
				break;
			case 12:
				f = buildFrame12();
				break;
			case 13:
				f = buildFrame13();
				break;
			
			case 14:
				f = buildFrame14();
				break;
				
			case 15:
				f = buildFrame15();
				break;
				
			case 16:
				f = buildFrame16();
				break;
				
			case 17:
				f = buildFrame17();
				break;
				
			case 18:
				f = buildFrame18();
				break;
				
			case 19:
				f = buildFrame19();
				break;
				
			case 20:
				f = buildFrame20();
				break;
			}
			// The builders write bare 0xRRGGBB values whose top byte is 0, and scale never touches
			// colours. This step sets every slot's alpha to 255 after any scaling has happened.
			if (f != null) {
				setAlpha(f, 255);
			}
			
			return f;
		}

		/**
		 * Authored at 1036×1358 and scaled to 900×1180, giving factors of about 0.869 on both
		 * axes. Through scale, bounds 40..1000 become 34..869. Slot 0 becomes x 104, y 1147 and
		 * size 30.
		 */
		private static Frame buildFrame0() {
			Frame f = new Frame();
			f.width = 1036;
			f.height = 1358;
			f.bounds.left = 40;
			f.bounds.top = 40;
			f.bounds.right = 1000;
			f.bounds.bottom = 1000;
			
			f.xs[0] = 120;
			f.ys[0] = 1320;
			f.sizes[0] = 35;
			f.kinds[0] = 1;

			f.xs[1] = 310;
			f.ys[1] = 1320;
			f.sizes[1] = 35;
			f.kinds[1] = 1;

			f.xs[2] = 610;
			f.ys[2] = 1320;
			f.sizes[2] = 35;
			f.kinds[2] = 1;

			f.xs[3] = 110;
			f.ys[3] = 1048;
			f.sizes[3] = 35;
			f.kinds[3] = 1;

			f.xs[4] = 518;
			f.ys[4] = 1164;
			f.sizes[4] = 50;
			f.kinds[4] = 0;

			f.colors[0] = 0x56794C;
			f.colors[1] = 0x56794C;
			f.colors[2] = 0x56794C;
			f.colors[3] = 0x56794C;
			f.colors[4] = 0x56794C;

			scaleToSize(f, 900, 1180);

			return f;
		}

		/**
		 * Slot 4 uses a different colour from slots 0–3. The factors to 800×1164 are about 0.748
		 * on each axis.
		 */
		private static Frame buildFrame1() {
			Frame f = new Frame();
			f.width = 1070;
			f.height = 1556;
			f.bounds.left = 60;
			f.bounds.top = 336;
			f.bounds.right = 1020;
			f.bounds.bottom = 1298;

			f.xs[0] = 980;
			f.ys[0] = 220;
			f.sizes[0] = 100;
			f.kinds[0] = 2;

			f.xs[1] = 980;
			f.ys[1] = 280;
			f.sizes[1] = 40;
			f.kinds[1] = 2;

			f.xs[2] = 116;
			f.ys[2] = 1534;
			f.sizes[2] = 40;
			f.kinds[2] = 1;

			f.xs[3] = 976;
			f.ys[3] = 1374;
			f.sizes[3] = 40;
			f.kinds[3] = 2;

			f.xs[4] = 1014;
			f.ys[4] = 1440;
			f.sizes[4] = 40;
			f.kinds[4] = 2;

			f.colors[0] = 0xA4A766;
			f.colors[1] = 0xA4A766;
			f.colors[2] = 0xA4A766;
			f.colors[3] = 0xA4A766;
			f.colors[4] = 0xFFFFFF;

			// 800/1070 and 1164/1556 both come to about 0.748, so sizes and positions shrink
			// almost evenly.
			scaleToSize(f, 800, 1164);

			return f;
		}

		private static Frame buildFrame2() {
			Frame f = new Frame();
			f.width = 1080;
			f.height = 1633;
			f.bounds.left = 62;
			f.bounds.top = 65;
			f.bounds.right = 1022;
			f.bounds.bottom = 1025;

			f.xs[0] = 150;
			f.ys[0] = 1350;
			f.sizes[0] = 30;
			f.kinds[0] = 1;

			f.xs[1] = 870;
			f.ys[1] = 1520;
			f.sizes[1] = 50;
			f.kinds[1] = 1;

			f.xs[2] = 150;
			f.ys[2] = 1440;
			f.sizes[2] = 30;
			f.kinds[2] = 1;

			f.xs[3] = 150;
			f.ys[3] = 1525;
			f.sizes[3] = 30;
			f.kinds[3] = 1;

			f.xs[4] = 170;
			f.ys[4] = 1118;
			f.sizes[4] = 50;
			f.kinds[4] = 1;

			f.colors[0] = 0x848383;
			f.colors[1] = 0x848383;
			f.colors[2] = 0x848383;
			f.colors[3] = 0x848383;
			f.colors[4] = 0x848383;

			// The height factor, 1058/1633 ≈ 0.648, and the width factor, 700/1080 ≈ 0.648, nearly
			// match, so the bounds stay close to square.
			scaleToSize(f, 700, 1058);

			return f;
		}

		private static Frame buildFrame3() {
			Frame f = new Frame();
			f.width = 1168;
			f.height = 1440;
			f.bounds.left = 20;
			f.bounds.top = 300;
			f.bounds.right = 980;
			f.bounds.bottom = 1260;

			f.xs[0] = 690;
			f.ys[0] = 104;
			f.sizes[0] = 35;
			f.kinds[0] = 1;

			f.xs[1] = 890;
			f.ys[1] = 104;
			f.sizes[1] = 35;
			f.kinds[1] = 1;

			f.xs[2] = 940;
			f.ys[2] = 238;
			f.sizes[2] = 35;
			f.kinds[2] = 2;

			f.xs[3] = 60;
			f.ys[3] = 1336;
			f.sizes[3] = 35;
			f.kinds[3] = 1;

			f.xs[4] = 990;
			f.ys[4] = 186;
			f.sizes[4] = 50;
			f.kinds[4] = 2;

			f.colors[0] = 0xCBAC75;
			f.colors[1] = 0xCBAC75;
			f.colors[2] = 0xCBAC75;
			f.colors[3] = 0xCBAC75;
			f.colors[4] = 0xCBAC75;

			scaleToSize(f, 900, 1112);

			return f;
		}

		private static Frame buildFrame4() {
			Frame f = new Frame();
			f.width = 1030;
			f.height = 1566;
			f.bounds.left = 36;
			f.bounds.top = 482;
			f.bounds.right = 996;
			f.bounds.bottom = 1442;

			f.xs[0] = 30;
			f.ys[0] = 120;
			f.sizes[0] = 80;
			f.kinds[0] = 1;

			f.xs[1] = 90;
			f.ys[1] = 320;
			f.sizes[1] = 40;
			f.kinds[1] = 1;

			f.xs[2] = 90;
			f.ys[2] = 414;
			f.sizes[2] = 40;
			f.kinds[2] = 1;

			f.xs[3] = 90;
			f.ys[3] = 230;
			f.sizes[3] = 40;
			f.kinds[3] = 1;

			f.xs[4] = 125;
			f.ys[4] = 1530;
			f.sizes[4] = 50;
			f.kinds[4] = 1;

			f.colors[0] = 0x595147;
			f.colors[1] = 0x595147;
			f.colors[2] = 0x595147;
			f.colors[3] = 0x595147;
			f.colors[4] = 0x595147;

			scaleToSize(f, 700, 1064);

			return f;
		}

		private static Frame buildFrame5() {
			Frame f = new Frame();
			f.width = 1144;
			f.height = 1422;
			f.bounds.left = 90;
			f.bounds.top = 230;
			f.bounds.right = 1050;
			f.bounds.bottom = 1190;

			f.xs[0] = 980;
			f.ys[0] = 146;
			f.sizes[0] = 40;
			f.kinds[0] = 2;

			f.xs[1] = 1130;
			f.ys[1] = 146;
			f.sizes[1] = 40;
			f.kinds[1] = 2;

			f.xs[2] = 1130;
			f.ys[2] = 70;
			f.sizes[2] = 50;
			f.kinds[2] = 2;

			f.xs[3] = 116;
			f.ys[3] = 1370;
			f.sizes[3] = 30;
			f.kinds[3] = 1;

			f.xs[4] = 80;
			f.ys[4] = 1300;
			f.sizes[4] = 50;
			f.kinds[4] = 1;

			f.colors[0] = 0xFFFFFF;
			f.colors[1] = 0xFFFFFF;
			f.colors[2] = 0xFFFFFF;
			f.colors[3] = 0xFFFFFF;
			f.colors[4] = 0xFFFFFF;

			scaleToSize(f, 900, 1120);

			return f;
		}

		/**
		 * The bounds match buildFrame0's 40..1000 square, but a different target height gives a
		 * slightly different scaled result.
		 */
		private static Frame buildFrame6() {
			Frame f = new Frame();
			f.width = 1044;
			f.height = 1326;
			f.bounds.left = 40;
			f.bounds.top = 40;
			f.bounds.right = 1000;
			f.bounds.bottom = 1000;

			f.xs[0] = 100;
			f.ys[0] = 1060;
			f.sizes[0] = 35;
			f.kinds[0] = 1;

			f.xs[1] = 300;
			f.ys[1] = 1060;
			f.sizes[1] = 35;
			f.kinds[1] = 1;

			f.xs[2] = 630;
			f.ys[2] = 1060;
			f.sizes[2] = 35;
			f.kinds[2] = 1;

			f.xs[3] = 120;
			f.ys[3] = 1280;
			f.sizes[3] = 35;
			f.kinds[3] = 1;

			f.xs[4] = 120;
			f.ys[4] = 1200;
			f.sizes[4] = 45;
			f.kinds[4] = 1;

			f.colors[0] = 0xB9887C;
			f.colors[1] = 0xB9887C;
			f.colors[2] = 0xB9887C;
			f.colors[3] = 0xB9887C;
			f.colors[4] = 0xB9887C;

			scaleToSize(f, 900, 1142);

			return f;
		}

		private static Frame buildFrame7() {
			Frame f = new Frame();
			f.width = 1076;
			f.height = 1292;
			f.bounds.left = 56;
			f.bounds.top = 60;
			f.bounds.right = 1018;
			f.bounds.bottom = 1020;

			f.xs[0] = 870;
			f.ys[0] = 1190;
			f.sizes[0] = 35;
			f.kinds[0] = 1;

			f.xs[1] = 870;
			f.ys[1] = 1130;
			f.sizes[1] = 45;
			f.kinds[1] = 1;

			f.xs[2] = 830;
			f.ys[2] = 1190;
			f.sizes[2] = 35;
			f.kinds[2] = 2;

			f.xs[3] = 100;
			f.ys[3] = 1070;
			f.sizes[3] = 35;
			f.kinds[3] = 1;

			f.xs[4] = 830;
			f.ys[4] = 1130;
			f.sizes[4] = 45;
			f.kinds[4] = 2;

			// Slots 0–1 use one colour and slots 2–4 another. setAlpha later makes both opaque.
			f.colors[0] = 0x000000;
			f.colors[1] = 0x000000;
			f.colors[2] = 0xEFEFEF;
			f.colors[3] = 0xEFEFEF;
			f.colors[4] = 0xEFEFEF;

			scaleToSize(f, 950, 1142);

			return f;
		}

		private static Frame buildFrame8() {
			Frame f = new Frame();
			f.width = 1096;
			f.height = 1348;
			f.bounds.left = 38;
			f.bounds.top = 355;
			f.bounds.right = 1000;
			f.bounds.bottom = 1315;

			f.xs[0] = 120;
			f.ys[0] = 150;
			f.sizes[0] = 45;
			f.kinds[0] = 1;

			f.xs[1] = 380;
			f.ys[1] = 150;
			f.sizes[1] = 45;
			f.kinds[1] = 1;

			f.xs[2] = 510;
			f.ys[2] = 310;
			f.sizes[2] = 40;
			f.kinds[2] = 1;

			f.xs[3] = 510;
			f.ys[3] = 240;
			f.sizes[3] = 40;
			f.kinds[3] = 1;

			f.xs[4] = 110;
			f.ys[4] = 80;
			f.sizes[4] = 60;
			f.kinds[4] = 1;

			f.colors[0] = 0xC0A58E;
			f.colors[1] = 0xC0A58E;
			f.colors[2] = 0xC0A58E;
			f.colors[3] = 0xC0A58E;
			f.colors[4] = 0xC0A58E;

			scaleToSize(f, 850, 1044);

			return f;
		}

		private static Frame buildFrame9() {
			Frame f = new Frame();
			f.width = 1036;
			f.height = 1452;
			f.bounds.left = 38;
			f.bounds.top = 79;
			f.bounds.right = 998;
			f.bounds.bottom = 1039;

			f.xs[0] = 70;
			f.ys[0] = 1230;
			f.sizes[0] = 60;
			f.kinds[0] = 1;

			f.xs[1] = 800;
			f.ys[1] = 1230;
			f.sizes[1] = 60;
			f.kinds[1] = 1;

			f.xs[2] = 116;
			f.ys[2] = 1100;
			f.sizes[2] = 40;
			f.kinds[2] = 1;

			f.xs[3] = 90;
			f.ys[3] = 50;
			f.sizes[3] = 40;
			f.kinds[3] = 1;

			f.xs[4] = 518;
			f.ys[4] = 1380;
			f.sizes[4] = 55;
			f.kinds[4] = 0;

			f.colors[0] = 0x787878;
			f.colors[1] = 0x787878;
			f.colors[2] = 0x787878;
			f.colors[3] = 0x787878;
			f.colors[4] = 0x787878;

			scaleToSize(f, 850, 1190);

			return f;
		}

		/**
		 * Frames 10–12 share an authored size of 1264×1816 and a target of 800×1148. Their factors
		 * are therefore identical, about 0.633 across and 0.632 down.
		 */
		private static Frame buildFrame10() {
			Frame f = new Frame();
			f.width = 1264;
			f.height = 1816;
			f.bounds.left = 122;
			f.bounds.top = 336;
			f.bounds.right = 1096;
			f.bounds.bottom = 1310;

			f.xs[0] = 130;
			f.ys[0] = 260;
			f.sizes[0] = 60;
			f.kinds[0] = 1;

			f.xs[1] = 880;
			f.ys[1] = 260;
			f.sizes[1] = 60;
			f.kinds[1] = 1;

			f.xs[2] = 730;
			f.ys[2] = 146;
			f.sizes[2] = 35;
			f.kinds[2] = 1;

			f.xs[3] = 150;
			f.ys[3] = 146;
			f.sizes[3] = 35;
			f.kinds[3] = 1;

			f.xs[4] = 590;
			f.ys[4] = 1420;
			f.sizes[4] = 60;
			f.kinds[4] = 0;

			f.colors[0] = 0xFFFFFF;
			f.colors[1] = 0xFFFFFF;
			f.colors[2] = 0xFFFFFF;
			f.colors[3] = 0xFFFFFF;
			f.colors[4] = 0xFFFFFF;

			scaleToSize(f, 800, 1148);

			return f;
		}

		private static Frame buildFrame11() {
			Frame f = new Frame();
			f.width = 1264;
			f.height = 1816;
			f.bounds.left = 134;
			f.bounds.top = 542;
			f.bounds.right = 1118;
			f.bounds.bottom = 1518;

			f.xs[0] = 170;
			f.ys[0] = 470;
			f.sizes[0] = 60;
			f.kinds[0] = 1;

			f.xs[1] = 900;
			f.ys[1] = 470;
			f.sizes[1] = 60;
			f.kinds[1] = 1;

			f.xs[2] = 760;
			f.ys[2] = 334;
			f.sizes[2] = 35;
			f.kinds[2] = 1;

			f.xs[3] = 180;
			f.ys[3] = 334;
			f.sizes[3] = 35;
			f.kinds[3] = 1;

			f.xs[4] = 600;
			f.ys[4] = 1640;
			f.sizes[4] = 60;
			f.kinds[4] = 0;

			f.colors[0] = 0xFFFFFF;
			f.colors[1] = 0xFFFFFF;
			f.colors[2] = 0xFFFFFF;
			f.colors[3] = 0xFFFFFF;
			f.colors[4] = 0xFFFFFF;

			// Same factors as buildFrame10, so only the authored positions and bounds differ in
			// the result.
			scaleToSize(f, 800, 1148);

			return f;
		}

		private static Frame buildFrame12() {
			Frame f = new Frame();
			f.width = 1264;
			f.height = 1816;
			f.bounds.left = 197;
			f.bounds.top = 615;
			f.bounds.right = 1157;
			f.bounds.bottom = 1575;

			f.xs[0] = 220;
			f.ys[0] = 530;
			f.sizes[0] = 60;
			f.kinds[0] = 1;

			f.xs[1] = 910;
			f.ys[1] = 530;
			f.sizes[1] = 60;
			f.kinds[1] = 1;

			f.xs[2] = 800;
			f.ys[2] = 410;
			f.sizes[2] = 35;
			f.kinds[2] = 1;

			f.xs[3] = 230;
			f.ys[3] = 410;
			f.sizes[3] = 35;
			f.kinds[3] = 1;

			f.xs[4] = 650;
			f.ys[4] = 1700;
			f.sizes[4] = 60;
			f.kinds[4] = 0;

			f.colors[0] = 0xFFFFFF;
			f.colors[1] = 0xFFFFFF;
			f.colors[2] = 0xFFFFFF;
			f.colors[3] = 0xFFFFFF;
			f.colors[4] = 0xFFFFFF;

			scaleToSize(f, 800, 1148);

			return f;
		}

		/**
		 * From this builder on, scaleToSize is not called. The returned frame keeps its authored
		 * numbers, here 800×1048, and getFrame only adds alpha.
		 */
		private static Frame buildFrame13() {
			Frame f = new Frame();
			f.width = 800;
			f.height = 1048;
			f.bounds.left = 110;
			f.bounds.top = 170;
			f.bounds.right = 736;
			f.bounds.bottom = 782;

			f.xs[0] = 575;
			f.ys[0] = 818;
			f.sizes[0] = 28;
			f.kinds[0] = 1;

			f.xs[1] = 520;
			f.ys[1] = 818;
			f.sizes[1] = 28;
			f.kinds[1] = 2;

			f.xs[2] = 160;
			f.ys[2] = 122;
			f.sizes[2] = 26;
			f.kinds[2] = 1;

			f.xs[3] = 154;
			f.ys[3] = 912;
			f.sizes[3] = 26;
			f.kinds[3] = 1;

			f.xs[4] = 136;
			f.ys[4] = 870;
			f.sizes[4] = 32;
			f.kinds[4] = 1;

			f.colors[0] = 0x595147;
			f.colors[1] = 0x595147;
			f.colors[2] = 0x595147;
			f.colors[3] = 0x595147;
			f.colors[4] = 0x595147;

			return f;
		}

		private static Frame buildFrame14() {
			Frame f = new Frame();
			f.width = 574;
			f.height = 720;
			f.bounds.left = 26;
			f.bounds.top = 27;
			f.bounds.right = 548;
			f.bounds.bottom = 549;

			f.xs[0] = 55;
			f.ys[0] = 582;
			f.sizes[0] = 22;
			f.kinds[0] = 1;

			f.xs[1] = 170;
			f.ys[1] = 582;
			f.sizes[1] = 22;
			f.kinds[1] = 1;

			f.xs[2] = 279;
			f.ys[2] = 582;
			f.sizes[2] = 26;
			f.kinds[2] = 1;

			f.xs[3] = 55;
			f.ys[3] = 678;
			f.sizes[3] = 26;
			f.kinds[3] = 1;

			f.xs[4] = 56;
			f.ys[4] = 635;
			f.sizes[4] = 32;
			f.kinds[4] = 1;

			f.colors[0] = 0xFFFFFF;
			f.colors[1] = 0xFFFFFF;
			f.colors[2] = 0xFFFFFF;
			f.colors[3] = 0xFFFFFF;
			f.colors[4] = 0xFFFFFF;

			return f;
		}

		private static Frame buildFrame15() {
			Frame f = new Frame();
			f.width = 586;
			f.height = 720;
			f.bounds.left = 47;
			f.bounds.top = 39;
			f.bounds.right = 540;
			f.bounds.bottom = 532;

			f.xs[0] = 415;
			f.ys[0] = 600;
			f.sizes[0] = 22;
			f.kinds[0] = 1;

			f.xs[1] = 415;
			f.ys[1] = 575;
			f.sizes[1] = 22;
			f.kinds[1] = 1;

			f.xs[2] = 90;
			f.ys[2] = 600;
			f.sizes[2] = 26;
			f.kinds[2] = 1;

			f.xs[3] = 90;
			f.ys[3] = 565;
			f.sizes[3] = 26;
			f.kinds[3] = 1;

			f.xs[4] = 100;
			f.ys[4] = 670;
			f.sizes[4] = 32;
			f.kinds[4] = 1;

			f.colors[0] = 0xFFFFFF;
			f.colors[1] = 0xFFFFFF;
			f.colors[2] = 0xFFFFFF;
			f.colors[3] = 0xFFFFFF;
			f.colors[4] = 0xFFFFFF;

			return f;
		}

		/**
		 * The bounds sit low, from top 213 to 658, with all five slots placed above them near the
		 * top edge.
		 */
		private static Frame buildFrame16() {
			Frame f = new Frame();
			f.width = 513;
			f.height = 720;
			f.bounds.left = 31;
			f.bounds.top = 213;
			f.bounds.right = 476;
			f.bounds.bottom = 658;

			f.xs[0] = 46;
			f.ys[0] = 33;
			f.sizes[0] = 20;
			f.kinds[0] = 1;

			f.xs[1] = 148;
			f.ys[1] = 33;
			f.sizes[1] = 20;
			f.kinds[1] = 1;

			f.xs[2] = 255;
			f.ys[2] = 33;
			f.sizes[2] = 20;
			f.kinds[2] = 1;

			f.xs[3] = 50;
			f.ys[3] = 71;
			f.sizes[3] = 26;
			f.kinds[3] = 1;

			f.xs[4] = 51;
			f.ys[4] = 125;
			f.sizes[4] = 32;
			f.kinds[4] = 1;

			f.colors[0] = 0xB52D74;
			f.colors[1] = 0xB52D74;
			f.colors[2] = 0xB52D74;
			f.colors[3] = 0xB52D74;
			f.colors[4] = 0xB52D74;

			return f;
		}

		private static Frame buildFrame17() {
			Frame f = new Frame();
			f.width = 586;
			f.height = 720;
			f.bounds.left = 55;
			f.bounds.top = 39;
			f.bounds.right = 548;
			f.bounds.bottom = 532;

			f.xs[0] = 81;
			f.ys[0] = 648;
			f.sizes[0] = 28;
			f.kinds[0] = 1;

			f.xs[1] = 456;
			f.ys[1] = 645;
			f.sizes[1] = 28;
			f.kinds[1] = 1;

			f.xs[2] = 76;
			f.ys[2] = 615;
			f.sizes[2] = 26;
			f.kinds[2] = 1;

			f.xs[3] = 78;
			f.ys[3] = 579;
			f.sizes[3] = 26;
			f.kinds[3] = 1;

			f.xs[4] = 76;
			f.ys[4] = 690;
			f.sizes[4] = 32;
			f.kinds[4] = 1;

			f.colors[0] = 0xCDD0C5;
			f.colors[1] = 0xCDD0C5;
			f.colors[2] = 0xCDD0C5;
			f.colors[3] = 0xCDD0C5;
			f.colors[4] = 0xCDD0C5;

			return f;
		}

		private static Frame buildFrame18() {
			Frame f = new Frame();
			f.width = 473;
			f.height = 720;
			f.bounds.left = 25;
			f.bounds.top = 37;
			f.bounds.right = 452;
			f.bounds.bottom = 464;

			f.xs[0] = 55;
			f.ys[0] = 635;
			f.sizes[0] = 28;
			f.kinds[0] = 1;

			f.xs[1] = 210;
			f.ys[1] = 635;
			f.sizes[1] = 28;
			f.kinds[1] = 1;

			f.xs[2] = 49;
			f.ys[2] = 605;
			f.sizes[2] = 26;
			f.kinds[2] = 1;

			f.xs[3] = 50;
			f.ys[3] = 575;
			f.sizes[3] = 26;
			f.kinds[3] = 1;

			f.xs[4] = 51;
			f.ys[4] = 695;
			f.sizes[4] = 32;
			f.kinds[4] = 1;

			f.colors[0] = 0x493D25;
			f.colors[1] = 0x493D25;
			f.colors[2] = 0x493D25;
			f.colors[3] = 0x493D25;
			f.colors[4] = 0x493D25;

			return f;
		}

		private static Frame buildFrame19() {
			Frame f = new Frame();
			f.width = 473;
			f.height = 720;
			f.bounds.left = 18;
			f.bounds.top = 24;
			f.bounds.right = 464;
			f.bounds.bottom = 470;

			f.xs[0] = 371;
			f.ys[0] = 567;
			f.sizes[0] = 20;
			f.kinds[0] = 1;

			f.xs[1] = 371;
			f.ys[1] = 547;
			f.sizes[1] = 20;
			f.kinds[1] = 1;

			f.xs[2] = 46;
			f.ys[2] = 573;
			f.sizes[2] = 26;
			f.kinds[2] = 1;

			f.xs[3] = 47;
			f.ys[3] = 540;
			f.sizes[3] = 26;
			f.kinds[3] = 1;

			f.xs[4] = 80;
			f.ys[4] = 668;
			f.sizes[4] = 32;
			f.kinds[4] = 1;

			f.colors[0] = 0x1D4A2B;
			f.colors[1] = 0x1D4A2B;
			f.colors[2] = 0x1D4A2B;
			f.colors[3] = 0x1D4A2B;
			f.colors[4] = 0x1D4A2B;

			return f;
		}

		private static Frame buildFrame20() {
			Frame f = new Frame();
			f.width = 473;
			f.height = 720;
			f.bounds.left = 23;
			f.bounds.top = 38;
			f.bounds.right = 450;
			f.bounds.bottom = 465;

			f.xs[0] = 332;
			f.ys[0] = 565;
			f.sizes[0] = 28;
			f.kinds[0] = 1;

			f.xs[1] = 332;
			f.ys[1] = 534;
			f.sizes[1] = 28;
			f.kinds[1] = 1;

			f.xs[2] = 60;
			f.ys[2] = 538;
			f.sizes[2] = 24;
			f.kinds[2] = 1;

			f.xs[3] = 60;
			f.ys[3] = 566;
			f.sizes[3] = 26;
			f.kinds[3] = 1;

			f.xs[4] = 66;
			f.ys[4] = 630;
			f.sizes[4] = 27;
			f.kinds[4] = 1;

			//黑色部分
			f.colors[0] = 0x000000;
			// After getFrame applies setAlpha, these become 0xFF000000, which is opaque black.
			f.colors[1] = 0x000000;
			f.colors[2] = 0x000000;
			f.colors[3] = 0x000000;
			f.colors[4] = 0x000000;

			return f;
		}

	}

	/**
	 * A mutable holder whose public fields are changed in place by scale and setAlpha. The five
	 * arrays are parallel: index i in xs, ys, sizes, kinds and colors describes the same slot, and
	 * every loop in this class walks exactly those five.
	 */
	public static class Frame {
		public int width;
		public int height;
		/**
		 * Each Frame gets its own Rect, so scaling one frame's bounds never alters another's.
		 */
		public Rect bounds = new Rect();

		public int[] xs = new int[5];
		public int[] ys = new int[5];
		public int[] sizes = new int[5];
		public int[] kinds = new int[5];
		public int[] colors = new int[5];

		/**
		 * xs and ys start at −1 and sizes at 0 until a builder sets them, while kinds and colors
		 * keep Java's default of 0. Frames from FileFrameProvider return with these values
		 * untouched.
		 */
		public Frame() {
			for (int i = 0; i < 5; i++) {
				xs[i] = -1;
				ys[i] = -1;
				sizes[i] = 0;
			}
		}

		@Override
		public String toString() {
			// Shows only the size and bounds, for example "480,640==>" followed by the Rect's own
			// text. The slot arrays are left out.
			return width + "," + height + "==>" + bounds.toString();
		}
	}
}
