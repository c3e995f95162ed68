/*
 * Supplies freeform collage layouts measured on a fixed 240 by 320 base canvas and maps them onto
 * a view of any size. getLocations picks a list of layout variants by image count, 1 to 7. Each
 * variant is a FreedomTemplate that holds one Location per image: a rect that carries only a
 * width, plus a center point and an angle. updateRect resizes such a rect in place from an image's
 * proportions. getShowRect scales a rect and its center by the ratio of view size to base size,
 * then centers the rect on the scaled point.
 */
package milero.activity.collage;

import android.graphics.Point;
import android.graphics.Rect;

import com.utils.BitmapHelper;

import java.util.ArrayList;

public class FreedomInfo {

	/**
	 * Base canvas width and height that every template coordinate is measured in. getShowRect
	 * divides by these on each call, so changing them changes later scaling but not the tables.
	 */
	public int width = 240;
	public int height = 320;

	/**
	 * 修正位置,主要修正高度
	 */
	public void updateRect(Rect location,String url) {
		// When no size comes back, the method returns and location is left exactly as it was.
		BitmapHelper.Size originalSize = BitmapHelper.getImageSize(url);
		if(originalSize == null) return;
		// The size goes through PuzzleBitmapHelper.getNewSize and then PuzzleCommon.getRealSize.
		// Below, only the ratio of the final width to height matters, because location's own width
		// sets the scale.
		BitmapHelper.Size originalNewSize = PuzzleBitmapHelper.getNewSize(url, originalSize);
		
		originalNewSize = PuzzleCommon.getRealSize(originalNewSize);
		int imageWidth = originalNewSize.width;
		int imageHeight = originalNewSize.height;

		if(originalNewSize != null){
			//图片宽大于高度
			if (imageWidth > imageHeight) {			
				// Landscape case: the width is kept and the height follows the ratio. A 120-wide
				// rect with a 400x300 image gets bottom = top + 120*300/400 = top + 90.
				int bottom = location.width() * imageHeight / imageWidth;			
				location.bottom = location.top + bottom;		
			}		
			else {	
				// Square and portrait images land here, since equal sides fail the > test. The
				// height is first fixed at 4/3 of the current width, multiplying before dividing:
				// a width of 80 gives 320/3 = 106 after truncation.
				int bottom =  location.width() * 4/3;
				// The width is then recomputed from that height and the image ratio. A 300x400
				// image with width 120 gives height 160 and keeps width 120. A square image gives
				// 160x160, so the rect grows wider. Only right and bottom move; left and top stay
				// put.
				int right = bottom * imageWidth/imageHeight;
				location.right = location.left + right;
				location.bottom = location.top + bottom;
			}						
		}
	}

	/**
	 * 通过控件的比例去计算照片应该在的位置
	 * @param center 图片中点（基准坐标）
	 * @param rc 图片位置（基准坐标）
	 * @param newWidth 控件宽度
	 * @param newHeight 控件高度
	 * @return 控件中的显示区域
	 */
	public Rect getShowRect(Point center, Rect rc, int newWidth, int newHeight) {
		// Works on a copy, so the caller's rc is not modified.
		Rect rect = new Rect(rc); 
		
		// Scale factors from base to view, e.g. a 480x640 view gives 2.0 for both. A view with
		// another aspect gives different x and y factors, so the rect stretches unevenly.
		float rateW = 1.0f * newWidth / width;
		float rateH = 1.0f * newHeight / height;
		
		// Each edge is scaled and truncated on its own. Only the resulting width and height are
		// used below; rc's position is discarded in favour of the center. A rect that still has
		// zero height, as the templates start out, yields a zero-height result.
		rect.left = (int) (rect.left * rateW);
		rect.right = (int) (rect.right * rateW);
		rect.top = (int) (rect.top * rateH);
		rect.bottom = (int) (rect.bottom * rateH);
		
		
		// Integer halving drops a pixel on odd sizes: a scaled width of 121 gives deltaX 60, so
		// the final rect is 120 wide.
		int deltaX = rect.width()/2;
		int deltaY = rect.height()/2;		
		
		
		// The center is scaled with the same factors and the halves are laid around it; the int
		// casts truncate toward zero.
		int left =   (int) (center.x * rateW - deltaX);
		int right =  (int) (center.x * rateW + deltaX);
		int top =    (int) (center.y * rateH - deltaY);
		int bottom = (int) (center.y * rateH + deltaY);
		
		// Trace: rc (0,0,120,90), center (124,152), a 480x640 view and the default base give rect
		// 240x180, deltas 120 and 90, and a target of (128,214,368,394).
		Rect target = new Rect(left,top,right,bottom);
		
		return target;
	}


	/**
	 * 根据图片数量获取布局模板列表
	 * @param TemplateNo 图片数量
	 * @return 模板列表，数量不支持时为null
	 */
	public ArrayList<FreedomTemplate> getLocations(int TemplateNo){
		// Stays null for any count without a case below.
		ArrayList<FreedomTemplate> freedomTemplates = null;
		switch (TemplateNo) {
			case 1:
				freedomTemplates = getTemplate1();
				break;
			case 2:
				freedomTemplates = getTemplate2();
				break;
			case 3:
				freedomTemplates = getTemplate3();
				break;
			case 4:
				freedomTemplates = getTemplate4();
				break;
			case 5:
				freedomTemplates = getTemplate5();
				break;
			case 6:
				freedomTemplates = getTemplate6();
				break;
			case 7:
				freedomTemplates = getTemplate7();
				break;
			// Counts outside 1 to 7, including 0 and negatives, return null, so callers must check
			// before using the list.
			default:
				break;
		}

		// Every call builds new lists, Points and Rects. Changes a caller makes to them, such as
		// updateRect resizing a rect, do not reach later calls.
		return freedomTemplates;
	}

	/**
	 * 1张时候的模板
	 */
	private ArrayList<FreedomTemplate> getTemplate1(){

		// Every Location in these tables uses Rect(0,0,w,0): left, top and height are zero and
		// right holds the intended width. Placement comes only from the center, and every center
		// in the tables lies inside the 240x320 base.
		ArrayList<FreedomTemplate> templates = new ArrayList<FreedomTemplate>();

		//basic 模板是基准，基准是宽240 高320，这里从左上角到右下角求得图片位置为基准。	

		//location 为图片位置，讲图片中点的对照裁剪规范的映射为， center，图片的角度为angle

		//标准模板1
		FreedomTemplate t1 = new FreedomTemplate();
		// The single layout: a 120-wide image centered at (124,152), with angle -15.
		Location l1 = new Location(new Rect(0,0,120,0),new Point(124,152),-15);
		t1.add(l1);
		templates.add(t1);

		return templates;
	}


	/**
	 * 2张图的布局模板
	 */
	private ArrayList<FreedomTemplate> getTemplate2(){
		
		// Three variants, each with two locations. In every builder, each variant holds exactly as
		// many locations as the image count it serves, in insertion order.
		ArrayList<FreedomTemplate> templates = new ArrayList<FreedomTemplate>();
		
		//模板1
		FreedomTemplate t1 = new FreedomTemplate();
		
		Location l1 = new Location(new Rect(0,0,90,0),new Point(134,110),-15);
		t1.add(l1);
		
		Location l2 = new Location(new Rect(0,0,90,0),new Point(102,218),15);
		t1.add(l2);
		
		templates.add(t1);
		
		//模板2
		FreedomTemplate t2 = new FreedomTemplate();
		
		// Second variant: a wider image above a narrower one, with opposite angles of -5 and 5.
		Location l3 = new Location(new Rect(0,0,120,0),new Point(118,122),-5);
		t2.add(l3);
		
		Location l4 = new Location(new Rect(0,0,80,0),new Point(123,225),5);
		t2.add(l4);
		
		templates.add(t2);
		
		//模板3
		FreedomTemplate t3 = new FreedomTemplate();
		// Third variant: the wider image is placed lower (y 203) and the narrower one near the top
		// (y 74).
		Location l5 = new Location(new Rect(0,0,120,0),new Point(120,203),10);
		t3.add(l5);
		
		Location l6 = new Location(new Rect(0,0,80,0),new Point(120,74),-10);
		t3.add(l6);
		
		templates.add(t3);		
		
		
		return templates;
		
	}

	/**
	 * 3张图片的布局列表
	 */
	private ArrayList<FreedomTemplate> getTemplate3(){
		// Five variants of three locations each.
		ArrayList<FreedomTemplate> templates = new ArrayList<FreedomTemplate>();

		//模板1
		FreedomTemplate t1 = new FreedomTemplate();

		Location l1 = new Location(new Rect(0,0,80,0),new Point(90,87),15);
		t1.add(l1);

		Location l2 = new Location(new Rect(0,0,80,0),new Point(157,168),-15);
		t1.add(l2);

		Location l3 = new Location(new Rect(0,0,80,0),new Point(98,242),-5);
		t1.add(l3);

		templates.add(t1);

		FreedomTemplate t2 = new FreedomTemplate();

		// Angle 0 leaves this 120-wide image unrotated, at the horizontal middle of the base
		// canvas (x 120).
		Location l4 = new Location(new Rect(0,0,120,0),new Point(120,123),0);
		t2.add(l4);

		Location l5 = new Location(new Rect(0,0,90,0),new Point(58,229),-5);
		t2.add(l5);

		Location l6 = new Location(new Rect(0,0,90,0),new Point(181,229),5);
		t2.add(l6);

		templates.add(t2);

		FreedomTemplate t3 = new FreedomTemplate();

		Location l7 = new Location(new Rect(0,0,120,0),new Point(96,156),0);
		t3.add(l7);

		Location l8 = new Location(new Rect(0,0,90,0),new Point(181,72),-5);
		t3.add(l8);

		Location l9 = new Location(new Rect(0,0,90,0),new Point(181,224),5);
		t3.add(l9);

		templates.add(t3);

		FreedomTemplate t4 = new FreedomTemplate();

		Location l10 = new Location(new Rect(0,0,120,0),new Point(120,206),0);
		t4.add(l10);

		Location l11 = new Location(new Rect(0,0,90,0),new Point(59,96),-5);
		t4.add(l11);

		Location l12 = new Location(new Rect(0,0,90,0),new Point(181,96),5);
		t4.add(l12);

		templates.add(t4);

		FreedomTemplate t5 = new FreedomTemplate();

		Location l13 = new Location(new Rect(0,0,120,0),new Point(141,160),0);
		t5.add(l13);

		Location l14 = new Location(new Rect(0,0,90,0),new Point(59,96),-5);
		t5.add(l14);

		Location l15 = new Location(new Rect(0,0,90,0),new Point(62,250),5);
		t5.add(l15);

		templates.add(t5);


		return templates;
	}

	/**
	 * 4张图片的布局模板
	 */
	private ArrayList<FreedomTemplate> getTemplate4(){

		// Five variants of four locations each. The widths used here run from 80 to 140.
		ArrayList<FreedomTemplate> templates = new ArrayList<FreedomTemplate>();

		FreedomTemplate t1 = new FreedomTemplate();

		Location l1 = new Location(new Rect(0,0,114,0),new Point(120,69),0);
		t1.add(l1);

		Location l2 = new Location(new Rect(0,0,114,0),new Point(120,254),0);
		t1.add(l2);

		Location l3 = new Location(new Rect(0,0,90,0),new Point(58,162),0);
		t1.add(l3);

		Location l4 = new Location(new Rect(0,0,90,0),new Point(182,162),0);
		t1.add(l4);

		templates.add(t1);

		FreedomTemplate t2 = new FreedomTemplate();

		Location l5 = new Location(new Rect(0,0,80,0),new Point(182,114),0);
		t2.add(l5);

		Location l6 = new Location(new Rect(0,0,80,0),new Point(61,233),-15);
		t2.add(l6);

		Location l7 = new Location(new Rect(0,0,100,0),new Point(80,98),-15);
		t2.add(l7);

		Location l8 = new Location(new Rect(0,0,110,0),new Point(162,233),5);
		t2.add(l8);

		templates.add(t2);

		FreedomTemplate t3 = new FreedomTemplate();

		Location l9 = new Location(new Rect(0,0,140,0),new Point(120,112),0);
		t3.add(l9);

		Location l10 = new Location(new Rect(0,0,80,0),new Point(120,229),5);
		t3.add(l10);

		Location l11 = new Location(new Rect(0,0,80,0),new Point(54,260),-15);
		t3.add(l11);

		Location l12 = new Location(new Rect(0,0,80,0),new Point(182,265),20);
		t3.add(l12);

		templates.add(t3);

		//模板4
		FreedomTemplate t4 = new FreedomTemplate();

		Location l13 = new Location(new Rect(0,0,140,0),new Point(121,208),0);
		t4.add(l13);

		Location l14 = new Location(new Rect(0,0,80,0),new Point(53,76),-20);
		t4.add(l14);

		Location l15 = new Location(new Rect(0,0,80,0),new Point(190,70),-5);
		t4.add(l15);

		Location l16 = new Location(new Rect(0,0,80,0),new Point(121,92),15);
		t4.add(l16);

		templates.add(t4);

		FreedomTemplate t5 = new FreedomTemplate();

		Location l17 = new Location(new Rect(0,0,90,0),new Point(73,79),-15);
		t5.add(l17);

		Location l18 = new Location(new Rect(0,0,90,0),new Point(167,95),15);
		t5.add(l18);

		Location l19 = new Location(new Rect(0,0,90,0),new Point(73,220),-15);
		t5.add(l19);

		Location l20 = new Location(new Rect(0,0,90,0),new Point(167,244),15);
		t5.add(l20);

		templates.add(t5);

		return templates;
	}

	/**
	 * 5张图片的模板
	 */
	private ArrayList<FreedomTemplate> getTemplate5(){

		// Five variants of five locations each.
		ArrayList<FreedomTemplate> templates = new ArrayList<FreedomTemplate>();

		FreedomTemplate t1 = new FreedomTemplate();

		Location l1 = new Location(new Rect(0,0,120,0),new Point(118,151),0);
		t1.add(l1);

		Location l2 = new Location(new Rect(0,0,80,0),new Point(55,60),-15);
		t1.add(l2);

		Location l3 = new Location(new Rect(0,0,80,0),new Point(181,61),15);
		t1.add(l3);

		Location l4 = new Location(new Rect(0,0,80,0),new Point(54,248),15);
		t1.add(l4);

		Location l5 = new Location(new Rect(0,0,80,0),new Point(179,245),-15);
		t1.add(l5);

		templates.add(t1);

		FreedomTemplate t2 = new FreedomTemplate();

		Location l6 = new Location(new Rect(0,0,100,0),new Point(85,85),0);
		t2.add(l6);

		Location l7 = new Location(new Rect(0,0,100,0),new Point(85,236),0);
		t2.add(l7);

		Location l8 = new Location(new Rect(0,0,90,0),new Point(173,60),-15);
		t2.add(l8);

		Location l9 = new Location(new Rect(0,0,90,0),new Point(178,161),-15);
		t2.add(l9);

		Location l10 = new Location(new Rect(0,0,90,0),new Point(173,260),30);
		t2.add(l10);

		templates.add(t2);

		FreedomTemplate t3 = new FreedomTemplate();

		Location l11 = new Location(new Rect(0,0,100,0),new Point(157,85),0);
		t3.add(l11);

		Location l12 = new Location(new Rect(0,0,100,0),new Point(157,236),0);
		t3.add(l12);

		Location l13 = new Location(new Rect(0,0,90,0),new Point(66,60),15);
		t3.add(l13);

		Location l14 = new Location(new Rect(0,0,90,0),new Point(66,261),15);
		t3.add(l14);

		Location l15 = new Location(new Rect(0,0,90,0),new Point(66,162),-30);
		t3.add(l15);

		templates.add(t3);

		FreedomTemplate t4 = new FreedomTemplate();

		Location l16 = new Location(new Rect(0,0,120,0),new Point(120,92),0);
		t4.add(l16);

		Location l17 = new Location(new Rect(0,0,80,0),new Point(59,256),-15);
		t4.add(l17);

		Location l18 = new Location(new Rect(0,0,80,0),new Point(178,258),15);
		t4.add(l18);

		Location l19 = new Location(new Rect(0,0,80,0),new Point(56,165),15);
		t4.add(l19);

		Location l20 = new Location(new Rect(0,0,80,0),new Point(181,160),-15);
		t4.add(l20);

		templates.add(t4);

		FreedomTemplate t5 = new FreedomTemplate();

		Location l21 = new Location(new Rect(0,0,80,0),new Point(77,69),-15);
		t5.add(l21);

		Location l22 = new Location(new Rect(0,0,70,0),new Point(55,147),15);
		t5.add(l22);

		Location l23 = new Location(new Rect(0,0,100,0),new Point(167,81),15);
		t5.add(l23);

		Location l24 = new Location(new Rect(0,0,80,0),new Point(59,257),-15);
		t5.add(l24);

		Location l25 = new Location(new Rect(0,0,100,0),new Point(166,244),-15);
		t5.add(l25);

		templates.add(t5);

		return templates;
	}

	/**
	 * 6张图片的模板
	 */
	private ArrayList<FreedomTemplate> getTemplate6(){
		// Five variants of six locations each. Widths as small as 60 appear here so that six
		// images fit.
		ArrayList<FreedomTemplate> templates = new ArrayList<FreedomTemplate>();

		FreedomTemplate t1 = new FreedomTemplate();

		Location l1 = new Location(new Rect(0,0,114,0),new Point(80,90),-15);
		t1.add(l1);

		Location l2 = new Location(new Rect(0,0,70,0),new Point(185,63),25);
		t1.add(l2);

		Location l3 = new Location(new Rect(0,0,70,0),new Point(180,137),-5);
		t1.add(l3);

		Location l4 = new Location(new Rect(0,0,70,0),new Point(182,206),25);
		t1.add(l4);

		Location l5 = new Location(new Rect(0,0,114,0),new Point(77,234),25);
		t1.add(l5);

		Location l6 = new Location(new Rect(0,0,70,0),new Point(160,273),-20);
		t1.add(l6);

		templates.add(t1);

		FreedomTemplate t2 = new FreedomTemplate();

		Location l7 = new Location(new Rect(0,0,114,0),new Point(165,77),0);
		t2.add(l7);

		Location l8 = new Location(new Rect(0,0,114,0),new Point(165,222),0);
		t2.add(l8);

		Location l9 = new Location(new Rect(0,0,70,0),new Point(52,59),15);
		t2.add(l9);

		Location l10 = new Location(new Rect(0,0,70,0),new Point(76,123),-15);
		t2.add(l10);

		Location l11 = new Location(new Rect(0,0,70,0),new Point(43,182),0);
		t2.add(l11);

		Location l12 = new Location(new Rect(0,0,70,0),new Point(57,251),-30);
		t2.add(l12);

		templates.add(t2);

		FreedomTemplate t3 = new FreedomTemplate();

		Location l13 = new Location(new Rect(0,0,130,0),new Point(120,160),0);
		t3.add(l13);

		Location l14 = new Location(new Rect(0,0,70,0),new Point(58,74),-15);
		t3.add(l14);

		Location l15 = new Location(new Rect(0,0,70,0),new Point(181,74),15);
		t3.add(l15);

		Location l16 = new Location(new Rect(0,0,60,0),new Point(45,265),-15);
		t3.add(l16);

		Location l17 = new Location(new Rect(0,0,60,0),new Point(120,260),0);
		t3.add(l17);

		Location l18 = new Location(new Rect(0,0,60,0),new Point(200,263),-30);
		t3.add(l18);

		templates.add(t3);

		FreedomTemplate t4 = new FreedomTemplate();

		Location l19 = new Location(new Rect(0,0,120,0),new Point(120,152),0);
		t4.add(l19);

		Location l20 = new Location(new Rect(0,0,60,0),new Point(45,68),-15);
		t4.add(l20);

		Location l21 = new Location(new Rect(0,0,60,0),new Point(120,57),0);
		t4.add(l21);

		Location l22 = new Location(new Rect(0,0,60,0),new Point(199,72),15);
		t4.add(l22);

		Location l23 = new Location(new Rect(0,0,70,0),new Point(58,260),-15);
		t4.add(l23);

		Location l24 = new Location(new Rect(0,0,70,0),new Point(181,260),15);
		t4.add(l24);

		templates.add(t4);

		FreedomTemplate t5 = new FreedomTemplate();

		Location l25 = new Location(new Rect(0,0,70,0),new Point(52,245),-15);
		t5.add(l25);

		Location l26 = new Location(new Rect(0,0,70,0),new Point(181,247),25);
		t5.add(l26);

		Location l27 = new Location(new Rect(0,0,70,0),new Point(119,263),20);
		t5.add(l27);

		Location l28 = new Location(new Rect(0,0,70,0),new Point(114,177),0);
		t5.add(l28);

		Location l29 = new Location(new Rect(0,0,100,0),new Point(74,95),-15);
		t5.add(l29);

		Location l30 = new Location(new Rect(0,0,100,0),new Point(170,99),15);
		t5.add(l30);

		templates.add(t5);

		return templates;
	}

	/**
	 * 7张图片的模板
	 */
	private ArrayList<FreedomTemplate> getTemplate7(){

		// Five variants of seven locations each. The tables for all counts use angles from -30 to
		// 30.
		ArrayList<FreedomTemplate> templates = new ArrayList<FreedomTemplate>();

		FreedomTemplate t1 = new FreedomTemplate();
		Location l1 = new Location(new Rect(0,0,120,0),new Point(120,159),0);
		t1.add(l1);

		Location l2 = new Location(new Rect(0,0,70,0),new Point(46,70),-15);
		t1.add(l2);

		Location l3 = new Location(new Rect(0,0,70,0),new Point(121,58),5);
		t1.add(l3);

		Location l4 = new Location(new Rect(0,0,70,0),new Point(195,68),15);
		t1.add(l4);

		Location l5 = new Location(new Rect(0,0,70,0),new Point(46,257),-5);
		t1.add(l5);

		Location l6 = new Location(new Rect(0,0,70,0),new Point(118,257),15);
		t1.add(l6);

		Location l7 = new Location(new Rect(0,0,70,0),new Point(188,257),-15);
		t1.add(l7);

		templates.add(t1);

		FreedomTemplate t2 = new FreedomTemplate();

		Location l8 = new Location(new Rect(0,0,80,0),new Point(55,151),-15);
		t2.add(l8);

		Location l9 = new Location(new Rect(0,0,80,0),new Point(109,171),0);
		t2.add(l9);

		Location l10 = new Location(new Rect(0,0,80,0),new Point(178,153),15);
		t2.add(l10);

		Location l11 = new Location(new Rect(0,0,80,0),new Point(65,256),-15);
		t2.add(l11);

		Location l12 = new Location(new Rect(0,0,80,0),new Point(173,256),30);
		t2.add(l12);

		Location l13 = new Location(new Rect(0,0,80,0),new Point(65,70),-15);
		t2.add(l13);

		Location l14 = new Location(new Rect(0,0,80,0),new Point(173,70),30);
		t2.add(l14);

		templates.add(t2);

		FreedomTemplate t3 = new FreedomTemplate();

		Location l15 = new Location(new Rect(0,0,110,0),new Point(121,164),0);
		t3.add(l15);

		Location l16 = new Location(new Rect(0,0,70,0),new Point(59,68),-15);
		t3.add(l16);

		Location l17 = new Location(new Rect(0,0,70,0),new Point(57,258),-15);
		t3.add(l17);

		Location l18 = new Location(new Rect(0,0,70,0),new Point(49,165),15);
		t3.add(l18);

		Location l19 = new Location(new Rect(0,0,70,0),new Point(185,62),15);
		t3.add(l19);

		Location l20 = new Location(new Rect(0,0,70,0),new Point(191,162),-15);
		t3.add(l20);

		Location l21 = new Location(new Rect(0,0,70,0),new Point(187,262),15);
		t3.add(l21);

		templates.add(t3);

		FreedomTemplate t4 = new FreedomTemplate();

		Location l22 = new Location(new Rect(0,0,70,0),new Point(59,51),0);
		t4.add(l22);

		Location l23 = new Location(new Rect(0,0,70,0),new Point(58,124),15);
		t4.add(l23);

		Location l24 = new Location(new Rect(0,0,70,0),new Point(58,197),-15);
		t4.add(l24);

		Location l25 = new Location(new Rect(0,0,70,0),new Point(59,268),15);
		t4.add(l25);

		Location l26 = new Location(new Rect(0,0,80,0),new Point(176,75),15);
		t4.add(l26);

		Location l27 = new Location(new Rect(0,0,80,0),new Point(165,169),-15);
		t4.add(l27);

		Location l28 = new Location(new Rect(0,0,80,0),new Point(166,257),15);
		t4.add(l28);

		templates.add(t4);

		FreedomTemplate t5 = new FreedomTemplate();

		Location l29 = new Location(new Rect(0,0,80,0),new Point(69,75),-15);
		t5.add(l29);

		Location l30 = new Location(new Rect(0,0,80,0),new Point(80,169),15);
		t5.add(l30);

		Location l31 = new Location(new Rect(0,0,80,0),new Point(79,257),-15);
		t5.add(l31);

		Location l32 = new Location(new Rect(0,0,70,0),new Point(186,51),0);
		t5.add(l32);

		Location l33 = new Location(new Rect(0,0,70,0),new Point(187,124),-15);
		t5.add(l33);

		Location l34 = new Location(new Rect(0,0,70,0),new Point(187,197),15);
		t5.add(l34);

		Location l35 = new Location(new Rect(0,0,70,0),new Point(186,268),-15);
		t5.add(l35);

		templates.add(t5);

		return templates;
	}

	//模版中每张图片的位置、中点和角度

	public class FreedomTemplate{
		/**
		 * Locations for one layout variant. add appends without checking for duplicates or size,
		 * and the list is public, so callers can also change it directly.
		 */
		public ArrayList<Location> locations;

		/**
		 * This is an inner, non-static class, so each instance needs an enclosing FreedomInfo.
		 * Inside FreedomInfo's own methods the implicit this supplies it.
		 */
		public FreedomTemplate(){
			locations = new ArrayList<Location>();
		}

		public void add(Location l){
			locations.add(l);
		}
	}
	
	/**
	 * A static nested class, so it can be built without a FreedomInfo instance.
	 */
	public static class Location {
		/**
		 * Holds the caller's Rect by reference, so updateRect on this field changes the Location
		 * itself.
		 */
		public Rect loction;
		public Point center;
		/**
		 * A signed angle copied straight from the tables.
		 */
		public int angle;
		
		public Location(Rect loction, Point center, int angle) {
			this.loction = loction;
			this.center = center;
			this.angle = angle;
		}
		
		@Override
		public String toString() {
			// Joins the center, the angle and the rect with " # ". It throws NullPointerException
			// if center or loction is null.
			return center.toString() + " # " + angle + " # " + loction.toString();
		}
	}
}
