/*
 * Supplies photo frame templates. A static mode selector picks one of two BaseMode tables, and
 * callers ask that table for a frame count and for Frame objects by index. ModeA builds each Frame
 * from hard-coded pixel geometry, text anchors, sizes, alignments and RGB colors, scales most of
 * them to a target size with resizeFrame, and then forces the colors fully opaque with
 * addFrameAlpha. ModeB returns a fixed-size Frame that names a PNG in the assets frame folder, and
 * getFrameBitmap decodes that image at the Frame's size. createMode must run first; until then
 * getFrameCount returns 0 and getFrame returns null.
 */
package milero.make;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.utils.BitmapHelper;

import java.io.File;
import java.io.InputStream;

/**
 * A static facade whose only state is baseMode, so every caller in the process shares the same
 * selected mode.
 */
public class FrameMode {

	public static final int KFrameId = 0;

	/**
	 * Mode codes accepted by createMode; any other value clears the current mode.
	 */
	public static final int KModeA = 1;
	public static final int KModeB = 2;

	/**
	 * Current frame table, set by createMode. It is null before the first call and after an
	 * unknown mode, which makes getFrameCount return 0 and getFrame return null.
	 */
	private static BaseMode baseMode;

	/**
	 * Replaces the table on every call. Neither mode class holds fields, so nothing carries over
	 * from the previous mode and calling this again with the same code changes nothing observable.
	 */
	public static final void createMode(int mode) {
		if (mode == KModeA) {
			baseMode = new ModeA();
		} else if (mode == KModeB) {
			baseMode = new ModeB();
		} else {
			baseMode = null;
		}
	}

	/**
	 * Number of ids getFrame accepts under the current mode: 21 for KModeA, 16 for KModeB and 0
	 * with no mode.
	 */
	public static final int getFrameCount() {
		return baseMode != null ? baseMode.getCount() : 0;
	}

	/**
	 * Each call builds a new Frame, so callers may resize or edit the result without affecting
	 * later calls. Ids outside 0..getFrameCount()-1 give null.
	 */
	public static final Frame getFrame(int id) {
		return baseMode != null ? baseMode.getFrame(id) : null;
	}

	/**
	 * Mutable template data: the frame image size, the rectangle that holds the photo inside it,
	 * and five text slots indexed KDate..KDesc. The text arrays are parallel and each has KCount
	 * entries.
	 */
	public static class Frame {
		/** 文字类型 */
		public static final int KDate = 0;
		public static final int KTime = 1;
		public static final int KDevi = 2;
		public static final int KLoca = 3;
		public static final int KDesc = 4;

		/**
		 * Alignment codes stored in text_dire. KDirCenter is 0, so a slot that no builder assigns
		 * keeps Java's default and counts as centered.
		 */
		public static final int KDirCenter = 0;
		public static final int KDirLeft = 1;
		public static final int KDirRight = 2;

		/**
		 * Length of every text_* array and the loop bound in the constructor, addFrameAlpha and
		 * resizeFrame; it matches slot indices 0..4.
		 */
		public static final int KCount = 5;

		/** 对应frame size */
		public int width;
		public int height;
		/** resize 后的位置 */
		public Rect drawRect = new Rect();
		/** 各文字的位置、大小、对齐方向和颜色 */
		public int[] text_posX = new int[KCount];
		public int[] text_posY = new int[KCount];
		public int[] text_size = new int[KCount];
		public int[] text_dire = new int[KCount];
		/**
		 * Builders store plain 0xRRGGBB values here, and addFrameAlpha later puts an alpha byte
		 * into the top 8 bits.
		 */
		public int[] text_colo = new int[KCount];

		/** 资源id */
		public int resid;
		/** assets/frame 下的文件名 */
		public String path;

		/**
		 * Positions start at -1 and sizes at 0, so a slot no builder fills can be told apart from
		 * a real anchor. text_dire and text_colo stay at 0.
		 */
		public Frame() {
			for (int i = 0; i < KCount; ++i) {
				text_posX[i] = -1;
				text_posY[i] = -1;
				text_size[i] = 0;
			}
		}

		@Override
		public String toString() {
			// Debug form: width and height, then the Rect's own string, e.g. 900,1180==> followed
			// by the drawRect text.
			return width + "," + height + "==>" + drawRect.toString();
		}
	}

	/**
	 * One frame set. Implementations here return null from getFrame for ids they do not cover.
	 */
	private static interface BaseMode {
		public int getCount();

		public Frame getFrame(int id);
	}

	/** Mode A */
	private static class ModeA implements BaseMode {

		@Override
		public int getCount() {
			// Must match the cases in getFrame (0..20). If this count is raised without a matching
			// case, the extra ids return null.
			return 21;
		}

		/**
		 * Maps ids to builders. Ids 0..13 call the builders with the same suffix, and ids 14..20
		 * call the _22.._28 builders, so an id is a position in this switch and not a builder
		 * suffix. Any other id leaves frame null.
		 */
		@Override
		public Frame getFrame(int id) {
			Frame frame = null;

			switch (id) {
			case 0:
				frame = createFrame_201201_00();
				break;
			case 1:
				frame = createFrame_201201_01();
				break;
			case 2:
				frame = createFrame_201201_02();
				break;
			case 3:
				frame = createFrame_201201_03();
				break;
			case 4:
				frame = createFrame_201201_04();
				break;
			case 5:
				frame = createFrame_201201_05();
				break;
			case 6:
				frame = createFrame_201201_06();
				break;
			case 7:
				frame = createFrame_201201_07();
				break;
			case 8:
				frame = createFrame_201201_08();
				break;
			case 9:
				frame = createFrame_201201_09();
				break;
			case 10:
				frame = createFrame_201201_10();
				break;
			case 11:
				frame = createFrame_201201_11();
				break;
			case 12:
				frame = createFrame_201201_12();
				break;
			case 13:
				frame = createFrame_201201_13();
				break;
			case 14:
				frame = createFrame_201201_22();
				break;
			case 15:
				frame = createFrame_201201_23();
				break;
			case 16:
				frame = createFrame_201201_24();
				break;
			case 17:
				frame = createFrame_201201_25();
				break;
			case 18:
				frame = createFrame_201201_26();
				break;
			case 19:
				frame = createFrame_201201_27();
				break;
			case 20:
				frame = createFrame_201201_28();
				break;
			}

			// Builders fill only RGB, which leaves the alpha byte 0. Forcing 255 here makes every
			// ModeA text color opaque; for example, 0x56794C becomes 0xFF56794C. A null from an
			// unknown id skips this step.
			if (frame != null) {
				addFrameAlpha(frame, 255);
			}
			return frame;
		}

		/**
		 * Geometry is written in the source image's pixels (1036x1358) and then scaled to 900x1180
		 * at the end.
		 */
		private static Frame createFrame_201201_00() {
			Frame frame = new Frame();

			frame.width = 1036;
			frame.height = 1358;
			// Before scaling, the photo area is a 960x960 square at (40,40).
			frame.drawRect.left = 40;
			frame.drawRect.top = 40;
			frame.drawRect.right = 1000;
			frame.drawRect.bottom = 1000;
			// Date, time and device share baseline y=1320 and are left-aligned from their x
			// values. The description is centered on x=518, half of the 1036 width.
			frame.text_posX[Frame.KDate] = 120;
			frame.text_posY[Frame.KDate] = 1320;
			frame.text_size[Frame.KDate] = 35;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 310;
			frame.text_posY[Frame.KTime] = 1320;
			frame.text_size[Frame.KTime] = 35;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 610;
			frame.text_posY[Frame.KDevi] = 1320;
			frame.text_size[Frame.KDevi] = 35;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 110;
			frame.text_posY[Frame.KLoca] = 1048;
			frame.text_size[Frame.KLoca] = 35;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 518;
			frame.text_posY[Frame.KDesc] = 1164;
			frame.text_size[Frame.KDesc] = 50;
			frame.text_dire[Frame.KDesc] = Frame.KDirCenter;
			frame.text_colo[Frame.KDate] = 0x56794C;
			frame.text_colo[Frame.KTime] = 0x56794C;
			frame.text_colo[Frame.KDevi] = 0x56794C;
			frame.text_colo[Frame.KLoca] = 0x56794C;
			frame.text_colo[Frame.KDesc] = 0x56794C;

			// With path null and resid left at 0, getFrameBitmap finds no image source and returns
			// null, so ModeA Frames carry layout only.
			frame.path = null;
			// The ratios are 900/1036 ≈ 0.8687 across and 1180/1358 ≈ 0.8689 down. For example,
			// the date x 120 becomes 104 (104.25 + 0.5, truncated) and its size 35 becomes 30.
			resizeFrame(frame, 900, 1180);
			return frame;
		}

		/**
		 * Source 1070x1556, scaled to 800x1164. The photo area is 960x962 at (60,336). Date and
		 * time share x=980 with KDirRight and stack at y=220 and y=280 above the photo.
		 */
		private static Frame createFrame_201201_01() {
			Frame frame = new Frame();

			frame.width = 1070;
			frame.height = 1556;
			frame.drawRect.left = 60;
			frame.drawRect.top = 336;
			frame.drawRect.right = 1020;
			frame.drawRect.bottom = 1298;
			frame.text_posX[Frame.KDate] = 980;
			frame.text_posY[Frame.KDate] = 220;
			frame.text_size[Frame.KDate] = 100;
			frame.text_dire[Frame.KDate] = Frame.KDirRight;
			frame.text_posX[Frame.KTime] = 980;
			frame.text_posY[Frame.KTime] = 280;
			frame.text_size[Frame.KTime] = 40;
			frame.text_dire[Frame.KTime] = Frame.KDirRight;
			frame.text_posX[Frame.KDevi] = 116;
			frame.text_posY[Frame.KDevi] = 1534;
			frame.text_size[Frame.KDevi] = 40;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 976;
			frame.text_posY[Frame.KLoca] = 1374;
			frame.text_size[Frame.KLoca] = 40;
			frame.text_dire[Frame.KLoca] = Frame.KDirRight;
			frame.text_posX[Frame.KDesc] = 1014;
			frame.text_posY[Frame.KDesc] = 1440;
			frame.text_size[Frame.KDesc] = 40;
			frame.text_dire[Frame.KDesc] = Frame.KDirRight;
			frame.text_colo[Frame.KDate] = 0xA4A766;
			frame.text_colo[Frame.KTime] = 0xA4A766;
			frame.text_colo[Frame.KDevi] = 0xA4A766;
			frame.text_colo[Frame.KLoca] = 0xA4A766;
			// The description uses a different color from the other four slots in this frame.
			frame.text_colo[Frame.KDesc] = 0xFFFFFF;

			frame.path = null;
			// The horizontal ratio is 800/1070 ≈ 0.7477, so the date size 100 becomes 75.
			resizeFrame(frame, 800, 1164);
			return frame;
		}

		/**
		 * Source 1080x1633, with a 960x960 photo square at (62,65). All text sits below the photo,
		 * from the description at y=1118 down to the location at y=1525.
		 */
		private static Frame createFrame_201201_02() {
			Frame frame = new Frame();

			frame.width = 1080;
			frame.height = 1633;
			frame.drawRect.left = 62;
			frame.drawRect.top = 65;
			frame.drawRect.right = 1022;
			frame.drawRect.bottom = 1025;
			frame.text_posX[Frame.KDate] = 150;
			frame.text_posY[Frame.KDate] = 1350;
			frame.text_size[Frame.KDate] = 30;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 870;
			frame.text_posY[Frame.KTime] = 1520;
			frame.text_size[Frame.KTime] = 50;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 150;
			frame.text_posY[Frame.KDevi] = 1440;
			frame.text_size[Frame.KDevi] = 30;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 150;
			frame.text_posY[Frame.KLoca] = 1525;
			frame.text_size[Frame.KLoca] = 30;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 170;
			frame.text_posY[Frame.KDesc] = 1118;
			frame.text_size[Frame.KDesc] = 50;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0x848383;
			frame.text_colo[Frame.KTime] = 0x848383;
			frame.text_colo[Frame.KDevi] = 0x848383;
			frame.text_colo[Frame.KLoca] = 0x848383;
			frame.text_colo[Frame.KDesc] = 0x848383;

			frame.path = null;
			// The ratios 700/1080 and 1058/1633 are both ≈ 0.648, so the aspect ratio barely
			// changes.
			resizeFrame(frame, 700, 1058);
			return frame;
		}

		/**
		 * Source 1168x1440, scaled to 900x1112. The 960x960 photo square sits at (20,300); every
		 * slot except the location (y=1336) lies above it.
		 */
		private static Frame createFrame_201201_03() {
			Frame frame = new Frame();

			frame.width = 1168;
			frame.height = 1440;
			frame.drawRect.left = 20;
			frame.drawRect.top = 300;
			frame.drawRect.right = 980;
			frame.drawRect.bottom = 1260;
			frame.text_posX[Frame.KDate] = 690;
			frame.text_posY[Frame.KDate] = 104;
			frame.text_size[Frame.KDate] = 35;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 890;
			frame.text_posY[Frame.KTime] = 104;
			frame.text_size[Frame.KTime] = 35;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 940;
			frame.text_posY[Frame.KDevi] = 238;
			frame.text_size[Frame.KDevi] = 35;
			frame.text_dire[Frame.KDevi] = Frame.KDirRight;
			frame.text_posX[Frame.KLoca] = 60;
			frame.text_posY[Frame.KLoca] = 1336;
			frame.text_size[Frame.KLoca] = 35;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 990;
			frame.text_posY[Frame.KDesc] = 186;
			frame.text_size[Frame.KDesc] = 50;
			frame.text_dire[Frame.KDesc] = Frame.KDirRight;
			frame.text_colo[Frame.KDate] = 0xCBAC75;
			frame.text_colo[Frame.KTime] = 0xCBAC75;
			frame.text_colo[Frame.KDevi] = 0xCBAC75;
			frame.text_colo[Frame.KLoca] = 0xCBAC75;
			frame.text_colo[Frame.KDesc] = 0xCBAC75;

			frame.path = null;
			resizeFrame(frame, 900, 1112);
			return frame;
		}

		/**
		 * Source 1030x1566, scaled to 700x1064. The 960x960 photo square starts at (36,482). Date,
		 * time, device and location are stacked above it, and the description is below at y=1530.
		 */
		private static Frame createFrame_201201_04() {
			Frame frame = new Frame();

			frame.width = 1030;
			frame.height = 1566;
			frame.drawRect.left = 36;
			frame.drawRect.top = 482;
			frame.drawRect.right = 996;
			frame.drawRect.bottom = 1442;
			frame.text_posX[Frame.KDate] = 30;
			frame.text_posY[Frame.KDate] = 120;
			frame.text_size[Frame.KDate] = 80;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 90;
			frame.text_posY[Frame.KTime] = 320;
			frame.text_size[Frame.KTime] = 40;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 90;
			frame.text_posY[Frame.KDevi] = 414;
			frame.text_size[Frame.KDevi] = 40;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 90;
			frame.text_posY[Frame.KLoca] = 230;
			frame.text_size[Frame.KLoca] = 40;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 125;
			frame.text_posY[Frame.KDesc] = 1530;
			frame.text_size[Frame.KDesc] = 50;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0x595147;
			frame.text_colo[Frame.KTime] = 0x595147;
			frame.text_colo[Frame.KDevi] = 0x595147;
			frame.text_colo[Frame.KLoca] = 0x595147;
			frame.text_colo[Frame.KDesc] = 0x595147;

			frame.path = null;
			resizeFrame(frame, 700, 1064);
			return frame;
		}

		/**
		 * Source 1144x1422, scaled to 900x1120. Date, time and device are right-aligned in the
		 * band above the photo (y 230..1190), and location and description are left-aligned below
		 * it. All five slots share one color.
		 */
		private static Frame createFrame_201201_05() {
			Frame frame = new Frame();

			frame.width = 1144;
			frame.height = 1422;
			frame.drawRect.left = 90;
			frame.drawRect.top = 230;
			frame.drawRect.right = 1050;
			frame.drawRect.bottom = 1190;
			frame.text_posX[Frame.KDate] = 980;
			frame.text_posY[Frame.KDate] = 146;
			frame.text_size[Frame.KDate] = 40;
			frame.text_dire[Frame.KDate] = Frame.KDirRight;
			frame.text_posX[Frame.KTime] = 1130;
			frame.text_posY[Frame.KTime] = 146;
			frame.text_size[Frame.KTime] = 40;
			frame.text_dire[Frame.KTime] = Frame.KDirRight;
			frame.text_posX[Frame.KDevi] = 1130;
			frame.text_posY[Frame.KDevi] = 70;
			frame.text_size[Frame.KDevi] = 50;
			frame.text_dire[Frame.KDevi] = Frame.KDirRight;
			frame.text_posX[Frame.KLoca] = 116;
			frame.text_posY[Frame.KLoca] = 1370;
			frame.text_size[Frame.KLoca] = 30;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 80;
			frame.text_posY[Frame.KDesc] = 1300;
			frame.text_size[Frame.KDesc] = 50;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0xFFFFFF;
			frame.text_colo[Frame.KTime] = 0xFFFFFF;
			frame.text_colo[Frame.KDevi] = 0xFFFFFF;
			frame.text_colo[Frame.KLoca] = 0xFFFFFF;
			frame.text_colo[Frame.KDesc] = 0xFFFFFF;

			frame.path = null;
			resizeFrame(frame, 900, 1120);
			return frame;
		}

		/**
		 * Source 1044x1326, scaled to 900x1142. Date, time and device form one row at y=1060 under
		 * the 960x960 photo at (40,40), followed by the description at y=1200 and the location at
		 * y=1280.
		 */
		private static Frame createFrame_201201_06() {
			Frame frame = new Frame();

			frame.width = 1044;
			frame.height = 1326;
			frame.drawRect.left = 40;
			frame.drawRect.top = 40;
			frame.drawRect.right = 1000;
			frame.drawRect.bottom = 1000;
			frame.text_posX[Frame.KDate] = 100;
			frame.text_posY[Frame.KDate] = 1060;
			frame.text_size[Frame.KDate] = 35;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 300;
			frame.text_posY[Frame.KTime] = 1060;
			frame.text_size[Frame.KTime] = 35;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 630;
			frame.text_posY[Frame.KDevi] = 1060;
			frame.text_size[Frame.KDevi] = 35;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 120;
			frame.text_posY[Frame.KLoca] = 1280;
			frame.text_size[Frame.KLoca] = 35;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 120;
			frame.text_posY[Frame.KDesc] = 1200;
			frame.text_size[Frame.KDesc] = 45;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0xB9887C;
			frame.text_colo[Frame.KTime] = 0xB9887C;
			frame.text_colo[Frame.KDevi] = 0xB9887C;
			frame.text_colo[Frame.KLoca] = 0xB9887C;
			frame.text_colo[Frame.KDesc] = 0xB9887C;

			frame.path = null;
			resizeFrame(frame, 900, 1142);
			return frame;
		}

		/**
		 * Time and description share y=1130, and date and device share y=1190. Time and date are
		 * left-aligned from x=870, while description and device are right-aligned at x=830, so
		 * each pair sits on either side of that gap.
		 */
		private static Frame createFrame_201201_07() {
			Frame frame = new Frame();

			frame.width = 1076;
			frame.height = 1292;
			frame.drawRect.left = 56;
			frame.drawRect.top = 60;
			frame.drawRect.right = 1018;
			frame.drawRect.bottom = 1020;
			frame.text_posX[Frame.KDate] = 870;
			frame.text_posY[Frame.KDate] = 1190;
			frame.text_size[Frame.KDate] = 35;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 870;
			frame.text_posY[Frame.KTime] = 1130;
			frame.text_size[Frame.KTime] = 45;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 830;
			frame.text_posY[Frame.KDevi] = 1190;
			frame.text_size[Frame.KDevi] = 35;
			frame.text_dire[Frame.KDevi] = Frame.KDirRight;
			frame.text_posX[Frame.KLoca] = 100;
			frame.text_posY[Frame.KLoca] = 1070;
			frame.text_size[Frame.KLoca] = 35;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 830;
			frame.text_posY[Frame.KDesc] = 1130;
			frame.text_size[Frame.KDesc] = 45;
			frame.text_dire[Frame.KDesc] = Frame.KDirRight;
			// Date and time use one color, and device, location and description use another.
			frame.text_colo[Frame.KDate] = 0x000000;
			frame.text_colo[Frame.KTime] = 0x000000;
			frame.text_colo[Frame.KDevi] = 0xEFEFEF;
			frame.text_colo[Frame.KLoca] = 0xEFEFEF;
			frame.text_colo[Frame.KDesc] = 0xEFEFEF;

			frame.path = null;
			// The ratios are 950/1076 ≈ 0.8829 across and 1142/1292 ≈ 0.8839 down.
			resizeFrame(frame, 950, 1142);
			return frame;
		}

		/**
		 * Source 1096x1348, scaled to 850x1044. The photo area is 962x960 at (38,355), and all
		 * five slots sit above it.
		 */
		private static Frame createFrame_201201_08() {
			Frame frame = new Frame();

			frame.width = 1096;
			frame.height = 1348;
			frame.drawRect.left = 38;
			frame.drawRect.top = 355;
			frame.drawRect.right = 1000;
			frame.drawRect.bottom = 1315;
			frame.text_posX[Frame.KDate] = 120;
			frame.text_posY[Frame.KDate] = 150;
			frame.text_size[Frame.KDate] = 45;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 380;
			frame.text_posY[Frame.KTime] = 150;
			frame.text_size[Frame.KTime] = 45;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 510;
			frame.text_posY[Frame.KDevi] = 310;
			frame.text_size[Frame.KDevi] = 40;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 510;
			frame.text_posY[Frame.KLoca] = 240;
			frame.text_size[Frame.KLoca] = 40;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 110;
			frame.text_posY[Frame.KDesc] = 80;
			frame.text_size[Frame.KDesc] = 60;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0xC0A58E;
			frame.text_colo[Frame.KTime] = 0xC0A58E;
			frame.text_colo[Frame.KDevi] = 0xC0A58E;
			frame.text_colo[Frame.KLoca] = 0xC0A58E;
			frame.text_colo[Frame.KDesc] = 0xC0A58E;

			frame.path = null;
			resizeFrame(frame, 850, 1044);
			return frame;
		}

		/**
		 * Source 1036x1452, scaled to 850x1190. The location sits above the 960x960 photo at y=50,
		 * and the rest sit below it. The description is centered on x=518, half of 1036.
		 */
		private static Frame createFrame_201201_09() {
			Frame frame = new Frame();

			frame.width = 1036;
			frame.height = 1452;
			frame.drawRect.left = 38;
			frame.drawRect.top = 79;
			frame.drawRect.right = 998;
			frame.drawRect.bottom = 1039;
			frame.text_posX[Frame.KDate] = 70;
			frame.text_posY[Frame.KDate] = 1230;
			frame.text_size[Frame.KDate] = 60;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 800;
			frame.text_posY[Frame.KTime] = 1230;
			frame.text_size[Frame.KTime] = 60;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 116;
			frame.text_posY[Frame.KDevi] = 1100;
			frame.text_size[Frame.KDevi] = 40;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 90;
			frame.text_posY[Frame.KLoca] = 50;
			frame.text_size[Frame.KLoca] = 40;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 518;
			frame.text_posY[Frame.KDesc] = 1380;
			frame.text_size[Frame.KDesc] = 55;
			frame.text_dire[Frame.KDesc] = Frame.KDirCenter;
			frame.text_colo[Frame.KDate] = 0x787878;
			frame.text_colo[Frame.KTime] = 0x787878;
			frame.text_colo[Frame.KDevi] = 0x787878;
			frame.text_colo[Frame.KLoca] = 0x787878;
			frame.text_colo[Frame.KDesc] = 0x787878;

			frame.path = null;
			resizeFrame(frame, 850, 1190);
			return frame;
		}

		/**
		 * Builders 10, 11 and 12 share the 1264x1816 source and the 800x1148 target, so all three
		 * get ratios 800/1264 ≈ 0.6329 and 1148/1816 ≈ 0.6322. Only the photo area and text
		 * anchors differ; here the photo area is 974x974 at (122,336).
		 */
		private static Frame createFrame_201201_10() {
			Frame frame = new Frame();

			frame.width = 1264;
			frame.height = 1816;
			frame.drawRect.left = 122;
			frame.drawRect.top = 336;
			frame.drawRect.right = 1096;
			frame.drawRect.bottom = 1310;
			frame.text_posX[Frame.KDate] = 130;
			frame.text_posY[Frame.KDate] = 260;
			frame.text_size[Frame.KDate] = 60;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 880;
			frame.text_posY[Frame.KTime] = 260;
			frame.text_size[Frame.KTime] = 60;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 730;
			frame.text_posY[Frame.KDevi] = 146;
			frame.text_size[Frame.KDevi] = 35;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 150;
			frame.text_posY[Frame.KLoca] = 146;
			frame.text_size[Frame.KLoca] = 35;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 590;
			frame.text_posY[Frame.KDesc] = 1420;
			frame.text_size[Frame.KDesc] = 60;
			frame.text_dire[Frame.KDesc] = Frame.KDirCenter;
			frame.text_colo[Frame.KDate] = 0xFFFFFF;
			frame.text_colo[Frame.KTime] = 0xFFFFFF;
			frame.text_colo[Frame.KDevi] = 0xFFFFFF;
			frame.text_colo[Frame.KLoca] = 0xFFFFFF;
			frame.text_colo[Frame.KDesc] = 0xFFFFFF;

			frame.path = null;
			resizeFrame(frame, 800, 1148);
			return frame;
		}

		/**
		 * The photo area is 984x976 at (134,542), so unlike most builders it is not square.
		 */
		private static Frame createFrame_201201_11() {
			Frame frame = new Frame();

			frame.width = 1264;
			frame.height = 1816;
			frame.drawRect.left = 134;
			frame.drawRect.top = 542;
			frame.drawRect.right = 1118;
			frame.drawRect.bottom = 1518;
			frame.text_posX[Frame.KDate] = 170;
			frame.text_posY[Frame.KDate] = 470;
			frame.text_size[Frame.KDate] = 60;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 900;
			frame.text_posY[Frame.KTime] = 470;
			frame.text_size[Frame.KTime] = 60;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 760;
			frame.text_posY[Frame.KDevi] = 334;
			frame.text_size[Frame.KDevi] = 35;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 180;
			frame.text_posY[Frame.KLoca] = 334;
			frame.text_size[Frame.KLoca] = 35;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 600;
			frame.text_posY[Frame.KDesc] = 1640;
			frame.text_size[Frame.KDesc] = 60;
			frame.text_dire[Frame.KDesc] = Frame.KDirCenter;
			frame.text_colo[Frame.KDate] = 0xFFFFFF;
			frame.text_colo[Frame.KTime] = 0xFFFFFF;
			frame.text_colo[Frame.KDevi] = 0xFFFFFF;
			frame.text_colo[Frame.KLoca] = 0xFFFFFF;
			frame.text_colo[Frame.KDesc] = 0xFFFFFF;

			frame.path = null;
			resizeFrame(frame, 800, 1148);
			return frame;
		}

		/**
		 * The photo area is 960x960 at (197,615). Location and device sit above it at y=410, date
		 * and time at y=530, and the centered description below it at y=1700.
		 */
		private static Frame createFrame_201201_12() {
			Frame frame = new Frame();

			frame.width = 1264;
			frame.height = 1816;
			frame.drawRect.left = 197;
			frame.drawRect.top = 615;
			frame.drawRect.right = 1157;
			frame.drawRect.bottom = 1575;
			frame.text_posX[Frame.KDate] = 220;
			frame.text_posY[Frame.KDate] = 530;
			frame.text_size[Frame.KDate] = 60;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 910;
			frame.text_posY[Frame.KTime] = 530;
			frame.text_size[Frame.KTime] = 60;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 800;
			frame.text_posY[Frame.KDevi] = 410;
			frame.text_size[Frame.KDevi] = 35;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 230;
			frame.text_posY[Frame.KLoca] = 410;
			frame.text_size[Frame.KLoca] = 35;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 650;
			frame.text_posY[Frame.KDesc] = 1700;
			frame.text_size[Frame.KDesc] = 60;
			frame.text_dire[Frame.KDesc] = Frame.KDirCenter;
			frame.text_colo[Frame.KDate] = 0xFFFFFF;
			frame.text_colo[Frame.KTime] = 0xFFFFFF;
			frame.text_colo[Frame.KDevi] = 0xFFFFFF;
			frame.text_colo[Frame.KLoca] = 0xFFFFFF;
			frame.text_colo[Frame.KDesc] = 0xFFFFFF;

			frame.path = null;
			resizeFrame(frame, 800, 1148);
			return frame;
		}

		/**
		 * Declared directly at 800x1048 with no resizeFrame call, so these pixel values are final.
		 * Time is right-aligned at x=520 and date left-aligned at x=575 on the same y=818, placing
		 * them side by side.
		 */
		private static Frame createFrame_201201_13() {
			Frame frame = new Frame();

			frame.width = 800;
			frame.height = 1048;
			frame.drawRect.left = 110;
			frame.drawRect.top = 170;
			frame.drawRect.right = 736;
			frame.drawRect.bottom = 782;
			frame.text_posX[Frame.KDate] = 575;
			frame.text_posY[Frame.KDate] = 818;
			frame.text_size[Frame.KDate] = 28;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 520;
			frame.text_posY[Frame.KTime] = 818;
			frame.text_size[Frame.KTime] = 28;
			frame.text_dire[Frame.KTime] = Frame.KDirRight;
			frame.text_posX[Frame.KDevi] = 160;
			frame.text_posY[Frame.KDevi] = 122;
			frame.text_size[Frame.KDevi] = 26;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 154;
			frame.text_posY[Frame.KLoca] = 912;
			frame.text_size[Frame.KLoca] = 26;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 136;
			frame.text_posY[Frame.KDesc] = 870;
			frame.text_size[Frame.KDesc] = 32;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0x595147;
			frame.text_colo[Frame.KTime] = 0x595147;
			frame.text_colo[Frame.KDevi] = 0x595147;
			frame.text_colo[Frame.KLoca] = 0x595147;
			frame.text_colo[Frame.KDesc] = 0x595147;

			frame.path = null;
			return frame;
		}

		/**
		 * This builder and the six after it (ids 14..20) use sources 720 pixels tall and skip
		 * resizeFrame, so the values are used as written. The photo area here is 522x522 at
		 * (26,27).
		 */
		private static Frame createFrame_201201_22() {
			Frame frame = new Frame();

			frame.width = 574;
			frame.height = 720;
			frame.drawRect.left = 26;
			frame.drawRect.top = 27;
			frame.drawRect.right = 548;
			frame.drawRect.bottom = 549;
			frame.text_posX[Frame.KDate] = 55;
			frame.text_posY[Frame.KDate] = 582;
			frame.text_size[Frame.KDate] = 22;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 170;
			frame.text_posY[Frame.KTime] = 582;
			frame.text_size[Frame.KTime] = 22;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 279;
			frame.text_posY[Frame.KDevi] = 582;
			frame.text_size[Frame.KDevi] = 26;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 55;
			frame.text_posY[Frame.KLoca] = 678;
			frame.text_size[Frame.KLoca] = 26;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 56;
			frame.text_posY[Frame.KDesc] = 635;
			frame.text_size[Frame.KDesc] = 32;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0xFFFFFF;
			frame.text_colo[Frame.KTime] = 0xFFFFFF;
			frame.text_colo[Frame.KDevi] = 0xFFFFFF;
			frame.text_colo[Frame.KLoca] = 0xFFFFFF;
			frame.text_colo[Frame.KDesc] = 0xFFFFFF;

			frame.path = null;
			return frame;
		}

		/**
		 * Time at y=575 sits just above date at y=600 on the same x=415. The photo area is 493x493
		 * at (47,39).
		 */
		private static Frame createFrame_201201_23() {
			Frame frame = new Frame();

			frame.width = 586;
			frame.height = 720;
			frame.drawRect.left = 47;
			frame.drawRect.top = 39;
			frame.drawRect.right = 540;
			frame.drawRect.bottom = 532;
			frame.text_posX[Frame.KDate] = 415;
			frame.text_posY[Frame.KDate] = 600;
			frame.text_size[Frame.KDate] = 22;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 415;
			frame.text_posY[Frame.KTime] = 575;
			frame.text_size[Frame.KTime] = 22;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 90;
			frame.text_posY[Frame.KDevi] = 600;
			frame.text_size[Frame.KDevi] = 26;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 90;
			frame.text_posY[Frame.KLoca] = 565;
			frame.text_size[Frame.KLoca] = 26;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 100;
			frame.text_posY[Frame.KDesc] = 670;
			frame.text_size[Frame.KDesc] = 32;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0xFFFFFF;
			frame.text_colo[Frame.KTime] = 0xFFFFFF;
			frame.text_colo[Frame.KDevi] = 0xFFFFFF;
			frame.text_colo[Frame.KLoca] = 0xFFFFFF;
			frame.text_colo[Frame.KDesc] = 0xFFFFFF;

			frame.path = null;
			return frame;
		}

		/**
		 * The 445x445 photo area sits low (y 213..658), so all five slots are placed above it,
		 * with date, time and device in one row at y=33.
		 */
		private static Frame createFrame_201201_24() {
			Frame frame = new Frame();

			frame.width = 513;
			frame.height = 720;
			frame.drawRect.left = 31;
			frame.drawRect.top = 213;
			frame.drawRect.right = 476;
			frame.drawRect.bottom = 658;
			frame.text_posX[Frame.KDate] = 46;
			frame.text_posY[Frame.KDate] = 33;
			frame.text_size[Frame.KDate] = 20;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 148;
			frame.text_posY[Frame.KTime] = 33;
			frame.text_size[Frame.KTime] = 20;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 255;
			frame.text_posY[Frame.KDevi] = 33;
			frame.text_size[Frame.KDevi] = 20;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 50;
			frame.text_posY[Frame.KLoca] = 71;
			frame.text_size[Frame.KLoca] = 26;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 51;
			frame.text_posY[Frame.KDesc] = 125;
			frame.text_size[Frame.KDesc] = 32;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0xB52D74;
			frame.text_colo[Frame.KTime] = 0xB52D74;
			frame.text_colo[Frame.KDevi] = 0xB52D74;
			frame.text_colo[Frame.KLoca] = 0xB52D74;
			frame.text_colo[Frame.KDesc] = 0xB52D74;

			frame.path = null;
			return frame;
		}

		/**
		 * The photo area is 493x493 at (55,39). Date and time are both 28 in size and sit near
		 * y=645 at opposite sides.
		 */
		private static Frame createFrame_201201_25() {
			Frame frame = new Frame();

			frame.width = 586;
			frame.height = 720;
			frame.drawRect.left = 55;
			frame.drawRect.top = 39;
			frame.drawRect.right = 548;
			frame.drawRect.bottom = 532;
			frame.text_posX[Frame.KDate] = 81;
			frame.text_posY[Frame.KDate] = 648;
			frame.text_size[Frame.KDate] = 28;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 456;
			frame.text_posY[Frame.KTime] = 645;
			frame.text_size[Frame.KTime] = 28;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 76;
			frame.text_posY[Frame.KDevi] = 615;
			frame.text_size[Frame.KDevi] = 26;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 78;
			frame.text_posY[Frame.KLoca] = 579;
			frame.text_size[Frame.KLoca] = 26;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 76;
			frame.text_posY[Frame.KDesc] = 690;
			frame.text_size[Frame.KDesc] = 32;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0xCDD0C5;
			frame.text_colo[Frame.KTime] = 0xCDD0C5;
			frame.text_colo[Frame.KDevi] = 0xCDD0C5;
			frame.text_colo[Frame.KLoca] = 0xCDD0C5;
			frame.text_colo[Frame.KDesc] = 0xCDD0C5;

			frame.path = null;
			return frame;
		}

		/**
		 * The photo area is 427x427 at (25,37). Location, device, date and description step down
		 * from y=575 to y=695.
		 */
		private static Frame createFrame_201201_26() {
			Frame frame = new Frame();

			frame.width = 473;
			frame.height = 720;
			frame.drawRect.left = 25;
			frame.drawRect.top = 37;
			frame.drawRect.right = 452;
			frame.drawRect.bottom = 464;
			frame.text_posX[Frame.KDate] = 55;
			frame.text_posY[Frame.KDate] = 635;
			frame.text_size[Frame.KDate] = 28;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 210;
			frame.text_posY[Frame.KTime] = 635;
			frame.text_size[Frame.KTime] = 28;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 49;
			frame.text_posY[Frame.KDevi] = 605;
			frame.text_size[Frame.KDevi] = 26;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 50;
			frame.text_posY[Frame.KLoca] = 575;
			frame.text_size[Frame.KLoca] = 26;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 51;
			frame.text_posY[Frame.KDesc] = 695;
			frame.text_size[Frame.KDesc] = 32;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0x493D25;
			frame.text_colo[Frame.KTime] = 0x493D25;
			frame.text_colo[Frame.KDevi] = 0x493D25;
			frame.text_colo[Frame.KLoca] = 0x493D25;
			frame.text_colo[Frame.KDesc] = 0x493D25;

			frame.path = null;
			return frame;
		}

		/**
		 * The photo area is 446x446 at (18,24). Time at y=547 sits above date at y=567 on the same
		 * x=371.
		 */
		private static Frame createFrame_201201_27() {
			Frame frame = new Frame();

			frame.width = 473;
			frame.height = 720;
			frame.drawRect.left = 18;
			frame.drawRect.top = 24;
			frame.drawRect.right = 464;
			frame.drawRect.bottom = 470;
			frame.text_posX[Frame.KDate] = 371;
			frame.text_posY[Frame.KDate] = 567;
			frame.text_size[Frame.KDate] = 20;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 371;
			frame.text_posY[Frame.KTime] = 547;
			frame.text_size[Frame.KTime] = 20;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 46;
			frame.text_posY[Frame.KDevi] = 573;
			frame.text_size[Frame.KDevi] = 26;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 47;
			frame.text_posY[Frame.KLoca] = 540;
			frame.text_size[Frame.KLoca] = 26;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 80;
			frame.text_posY[Frame.KDesc] = 668;
			frame.text_size[Frame.KDesc] = 32;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0x1D4A2B;
			frame.text_colo[Frame.KTime] = 0x1D4A2B;
			frame.text_colo[Frame.KDevi] = 0x1D4A2B;
			frame.text_colo[Frame.KLoca] = 0x1D4A2B;
			frame.text_colo[Frame.KDesc] = 0x1D4A2B;

			frame.path = null;
			return frame;
		}

		/**
		 * The other six 720-tall builders all give the location size 26 and the description 32.
		 * Here the description is 27 and the device 24.
		 */
		private static Frame createFrame_201201_28() {
			Frame frame = new Frame();

			frame.width = 473;
			frame.height = 720;
			frame.drawRect.left = 23;
			frame.drawRect.top = 38;
			frame.drawRect.right = 450;
			frame.drawRect.bottom = 465;
			frame.text_posX[Frame.KDate] = 332;
			frame.text_posY[Frame.KDate] = 565;
			frame.text_size[Frame.KDate] = 28;
			frame.text_dire[Frame.KDate] = Frame.KDirLeft;
			frame.text_posX[Frame.KTime] = 332;
			frame.text_posY[Frame.KTime] = 534;
			frame.text_size[Frame.KTime] = 28;
			frame.text_dire[Frame.KTime] = Frame.KDirLeft;
			frame.text_posX[Frame.KDevi] = 60;
			frame.text_posY[Frame.KDevi] = 538;
			frame.text_size[Frame.KDevi] = 24;
			frame.text_dire[Frame.KDevi] = Frame.KDirLeft;
			frame.text_posX[Frame.KLoca] = 60;
			frame.text_posY[Frame.KLoca] = 566;
			frame.text_size[Frame.KLoca] = 26;
			frame.text_dire[Frame.KLoca] = Frame.KDirLeft;
			frame.text_posX[Frame.KDesc] = 66;
			frame.text_posY[Frame.KDesc] = 630;
			frame.text_size[Frame.KDesc] = 27;
			frame.text_dire[Frame.KDesc] = Frame.KDirLeft;
			frame.text_colo[Frame.KDate] = 0x000000;
			frame.text_colo[Frame.KTime] = 0x000000;
			frame.text_colo[Frame.KDevi] = 0x000000;
			frame.text_colo[Frame.KLoca] = 0x000000;
			frame.text_colo[Frame.KDesc] = 0x000000;

			frame.path = null;
			return frame;
		}
	}

	/** Mode B */
	private static class ModeB implements BaseMode {
		/**
		 * Asset file names under the frame folder. The array length sets getCount, so adding a
		 * name adds an id.
		 */
		private static final String[] frame_names = new String[] {
				"frame_001.png", "frame_002.png", "frame_003.png",
				"frame_004.png", "frame_005.png", "frame_006.png",
				"frame_007.png", "frame_008.png", "frame_009.png",
				"frame_010.png", "frame_011.png", "frame_012.png",
				"frame_013.png", "frame_014.png", "frame_015.png",
				"frame_016.png", };

		@Override
		public int getCount() {
			// 16 entries, so valid ids are 0..15.
			return frame_names.length;
		}

		@Override
		public Frame getFrame(int id) {
			Frame frame = null;
			// Checked before indexing frame_names, so invalid ids return null instead of throwing
			// ArrayIndexOutOfBoundsException.
			if (id < 0 || id >= getCount()) {
				return frame;
			}

			// Text slots keep the constructor's unset markers (position -1, size 0) and color 0,
			// because this mode sets no text and does not call addFrameAlpha.
			frame = new Frame();
			// Every ModeB frame is 480x640, and no resizeFrame call follows.
			frame.width = 480;
			frame.height = 640;
			frame.drawRect.left = 22;
			frame.drawRect.top = 22;
			// Right and bottom mirror the 22-pixel left and top margins: 480-22=458 and
			// 640-22=618, giving a 436x596 photo area.
			frame.drawRect.right = frame.width - frame.drawRect.left;
			frame.drawRect.bottom = frame.height - frame.drawRect.top;

			// A resid of 0 sends getFrameBitmap to the asset branch, which opens "frame" +
			// File.separator + this name.
			frame.resid = 0;
			frame.path = frame_names[id];
			return frame;
		}
	}

	/** 设置文字颜色的透明度 */
	public static void addFrameAlpha(Frame frame, int alphaOffset) {
		// Keeps the low 24 RGB bits and replaces the top byte with alphaOffset, so it overwrites
		// any earlier alpha rather than adding to it. For example, 255 turns 0x595147 into
		// 0xFF595147. Bits of alphaOffset above the eighth are shifted out, so 256 << 24 gives 0.
		// A null frame is ignored.
		if (frame != null) {
			for (int i = 0; i < Frame.KCount; ++i) {
				frame.text_colo[i] = (frame.text_colo[i] & 0xFFFFFF)
						| (alphaOffset << 24);
			}
		}
	}

	/** 按目标尺寸缩放 */
	public static void resizeFrame(Frame frame, int width, int height) {
		if (frame != null) {
			// Each ratio is target over current size. frame.width and frame.height must be
			// nonzero; otherwise the float division gives Infinity or NaN.
			float radioW = width * 1.0f / frame.width;
			float radioH = height * 1.0f / frame.height;
			// Delegates so both overloads share the rounding rules. Width and height get separate
			// ratios, so a small aspect change is applied as is.
			resizeFrame(frame, radioW, radioH);
		}
	}

	/** 按比例缩放 */
	public static void resizeFrame(Frame frame, float radioW, float radioH) {
		// Changes the frame in place and compounds on repeat calls: scaling by 0.5 twice leaves a
		// quarter of the original size.
		if (frame != null) {
			// Truncates and then clears the lowest bit, forcing an even size; a product of 901.7
			// becomes 901 and then 900.
			frame.width = ((int) (frame.width * radioW)) / 2 * 2;
			frame.height = ((int) (frame.height * radioH)) / 2 * 2;
			// 圆整会有失真问题
			frame.drawRect.left = (int) (frame.drawRect.left * radioW);
			// Left and top truncate, while right and bottom add 0.9999 first, which rounds them up
			// unless the product is within 0.0001 of an integer. The rectangle therefore never
			// shrinks inside the scaled area. For frame 00, 40*0.8687=34.75 gives left 34 and
			// 1000*0.8687=868.7 gives right 869.
			frame.drawRect.right = (int) (frame.drawRect.right * radioW + 0.9999);
			frame.drawRect.top = (int) (frame.drawRect.top * radioH);
			frame.drawRect.bottom = (int) (frame.drawRect.bottom * radioH + 0.9999);
			for (int i = 0; i < Frame.KCount; ++i) {
				// 圆整会有失真问题
				frame.text_posX[i] = (int) (frame.text_posX[i] * radioW + 0.5);
				// Anchors round to nearest by adding 0.5 before the cast. A -1 unset marker would
				// come out as 0 (-0.87+0.5 truncates to 0), but every ModeA builder fills all five
				// slots before calling this.
				frame.text_posY[i] = (int) (frame.text_posY[i] * radioH + 0.5);
				// Text size uses only the horizontal ratio, so for frame 01 a size of 40 becomes
				// 30 (29.9+0.5, truncated).
				frame.text_size[i] = (int) (frame.text_size[i] * radioW + 0.5);
			}
		}
	}

	/** 根据frame the resource获取bitmap */
	public static Bitmap getFrameBitmap(Frame frame, Resources res) {
		// resid takes priority over path when both are set. With neither set, or with a null
		// frame, the method returns null, and any exception while opening or decoding is printed
		// and also gives null.
		Bitmap temp = null;
		try {
			if (frame != null) {
				if (frame.resid != 0) {
					InputStream istream = res.openRawResource(frame.resid);
					// BitmapHelper.getFitInBitmap is given the Frame's current width and height as
					// its target, so any resizeFrame call must come before this one.
					temp = BitmapHelper.getFitInBitmap(istream, frame.width,
							frame.height, Bitmap.Config.ARGB_8888);
					istream.close();
				} else if (frame.path != null) {
					// Opens the asset at "frame" + File.separator + path; for example, ModeB id 0
					// opens frame/frame_001.png.
					InputStream istream = res.getAssets().open(
							"frame" + File.separator + frame.path);
					temp = BitmapHelper.getFitInBitmap(istream, frame.width,
							frame.height, Bitmap.Config.ARGB_8888);
					istream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}

	/** 根据frame the resource获取bitmap */
	public static Bitmap getFrameBitmap(Frame frame, Resources res, float radio) {
		// Uses the same source lookup as the two-argument version, but the target size is the
		// Frame's size times radio, truncated. For example, radio 0.5 on a 480x640 ModeB frame
		// asks for 240x320, and the Frame itself is left unchanged.
		Bitmap temp = null;
		if (frame != null) {
			int width = (int) (frame.width * radio);
			int height = (int) (frame.height * radio);
			try {
				// As in the other overload, a nonzero resid is tried before path, and a Frame with
				// neither returns null.
				if (frame.resid != 0) {
					InputStream istream = res.openRawResource(frame.resid);
					temp = BitmapHelper.getFitInBitmap(istream, width, height,
							Bitmap.Config.ARGB_8888);
					istream.close();
				} else if (frame.path != null) {
					InputStream istream = res.getAssets().open(
							"frame" + File.separator + frame.path);
					temp = BitmapHelper.getFitInBitmap(istream, width, height,
							Bitmap.Config.ARGB_8888);
					istream.close();
				}
			} catch (Exception e) {
				// Failures while opening or decoding are printed, and the method returns the null
				// it started with.
				e.printStackTrace();
			}
		}
		return temp;
	}
}
