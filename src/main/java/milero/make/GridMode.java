/*
 * Splits a target rectangle into collage cells. getGrid picks a layout object for one to seven
 * cells, and that object's getRect returns the bounds of one cell for a chosen layout variant.
 * Apart from the one-cell case, each cell is written as a fixed rectangle in a 960 by 960 design
 * square with 16-unit margins and gutters. The shared fillRect then scales that rectangle into the
 * caller's rectangle. A meaningful call pairs getGrid(n) with a grid_id below KGridCount[n] and an
 * index below getRectCount().
 */
package milero.make;

import android.graphics.Rect;

public class GridMode{
	
	/**
	 * Indexed by cell count. Slot 0 is 0 because getGrid has no zero-cell layout, slot 1 is the
	 * one-cell grid's single variant, and slots 2 to 7 each read 5, the number of grid_id cases
	 * that their getRect switches cover. The length of 8 makes KRectCount its last valid index.
	 */
	public static final int KGridCount[] = {0,Grid_1Rect.KCount,Grid_2Rect.KCount,Grid_3Rect.KCount,Grid_4Rect.KCount,Grid_5Rect.KCount,Grid_6Rect.KCount,Grid_7Rect.KCount};
	/**
	 * Largest cell count getGrid accepts.
	 */
	public static final int KRectCount = 7;
	public static final int KGridId = 1;
	
	public interface Grid{
		public int getRectCount();
		/**
		 * Each implementation here returns a newly built Rect and only reads the passed rect, so
		 * the caller's target is left unchanged.
		 */
		public Rect getRect(int index,Rect rect,int grid_id);
	}
	
	/**
	 * Builds a new instance on every call, so callers never share a layout object. Any count
	 * outside 1 to 7, including 0 and negatives, yields null, which callers must check before use.
	 */
	public static Grid getGrid(int rectCount) {
		switch(rectCount){
		case 1:
			return new Grid_1Rect();
		case 2:
			return new Grid_2Rect();
		case 3:
			return new Grid_3Rect();
		case 4:
			return new Grid_4Rect();
		case 5:
			return new Grid_5Rect();
		case 6:
			return new Grid_6Rect();
		case 7:
			return new Grid_7Rect();			
		default :
			return null;
		}
	}
	
	/**
	 * Base of all seven layouts. It holds the design-space size and gutter width that the
	 * coordinate tables below are written against, plus the scaling step that maps a table cell
	 * onto a real target.
	 */
	private static abstract class Grid_Rect implements Grid{
		/**
		 * Design-space width and height. Table coordinates use a 16-unit margin, so cells span
		 * from 16 to 944 on each axis.
		 */
		protected int grid_w = 960;
		protected int grid_h = 960;
		/**
		 * Gutter width in design units. It must match the 16-unit gaps built into the tables,
		 * because fillRect uses it to work out how far scaled gutters need to be narrowed.
		 */
		protected int line_s = 16;
		
		// Maps a rect from the grid_w x grid_h layout into dst_rect, widening it along
		// the longer side so the gaps between cells stay even.
		protected Rect fillRect(Rect rect,Rect dst_rect) {
			// If either argument is null, the first argument comes back unchanged, and that value
			// may itself be null.
			if(rect == null || dst_rect == null){
				return rect;
			}
			
			int dst_w = dst_rect.width();
			int dst_h = dst_rect.height();
			// Scales each edge linearly and shifts it by the target's origin, multiplying before
			// dividing so that truncation happens once. For example, in a 1920 by 960 target at
			// the origin, left 634 becomes 634*1920/960 = 1268 and the next cell's 650 becomes
			// 1300. The product must fit in an int.
			rect.top = rect.top * dst_h / grid_h + dst_rect.top; 
			rect.bottom = rect.bottom * dst_h / grid_h + dst_rect.top; 
			rect.left = rect.left * dst_w / grid_w + dst_rect.left; 
			rect.right = rect.right * dst_w / grid_w + dst_rect.left;
			
			int offset_w = 0;
			int offset_h = 0;
			// Compares aspect ratios by cross-multiplying instead of dividing. A target wider than
			// the design square is stretched more in x, so it gets horizontal padding; otherwise
			// it gets vertical padding. A square target takes the else branch and ends with
			// offset_h of 0. In the 1920 by 960 example, 960*1920 > 960*960, so offset_w = (32 -
			// 16) / 2 = 8.
			if (grid_h * dst_w > grid_w * dst_h) {
				offset_w = (line_s * dst_w / grid_w - line_s * dst_h / grid_h) / 2;
			} else {
				offset_h = (line_s * dst_h / grid_h - line_s * dst_w / grid_w) / 2;
			}

			// Growing every cell by the offset on both sides narrows each stretched gutter by
			// twice the offset. In the example, edges 1268 and 1300 become 1276 and 1292, leaving
			// 16 pixels, the same as the unstretched vertical gutter of 16*960/960.
			rect.top -= offset_h;
			rect.bottom += offset_h;
			rect.left -= offset_w;
			rect.right += offset_w;
			
			// Grown edges of border cells could pass the target's outer edge, so each side is
			// clamped back inside dst_rect.
			rect.top = Math.max(rect.top, dst_rect.top); 
			rect.left = Math.max(rect.left, dst_rect.left); 
			rect.bottom = Math.min(rect.bottom, dst_rect.bottom); 
			rect.right = Math.min(rect.right, dst_rect.right);
			
			return rect;
		}
	}
	
	/**
	 * Single cell covering the target with a fixed 8-pixel inset on every side. It never calls
	 * fillRect, ignores index and grid_id, and does not scale the inset with the target size.
	 */
	private static class Grid_1Rect extends Grid_Rect{
		public static final int KCount = 1;
		
		public int getRectCount() {
			return 1;
		}

		public Rect getRect(int index, Rect rect,int grid_id) {
			// There is no null check here, so a null rect throws NullPointerException. A target
			// under 16 pixels wide or tall yields a Rect whose right or bottom lies before its
			// left or top.
			return new Rect(rect.left+ 8,rect.top + 8,rect.right-8,rect.bottom-8);
		}
	}
	
	private static class Grid_2Rect extends Grid_Rect{
		/**
		 * Count of grid_id variants, 0 to 4, that getRect handles. The other multi-cell layouts
		 * declare the same value.
		 */
		public static final int KCount = 5;
		
		public int getRectCount() {
			return 2;
		}

		public Rect getRect(int index, Rect rect,int grid_id) {
			// Starts all zero. If index or grid_id matches no case, it stays that way, and
			// fillRect turns it into a sliver at the target's top-left corner, at most offset_w
			// wide or offset_h tall.
			Rect dst_rect = new Rect();
			// Variants: 0 is a wide left column beside a narrow right one, 1 is two equal columns,
			// 2 is two equal rows, 3 is a thin top row over a tall bottom row, and 4 is a narrow
			// left column beside a wide right one.
			switch (grid_id) {
			case 0:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 634; dst_rect.bottom = 944;
					break;
				case 1:
					dst_rect.left = 650; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 1: 
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 472; dst_rect.bottom = 944;
					break;
				case 1:
					dst_rect.left = 488; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 2:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 472;
					break;
				case 1:
					dst_rect.left = 16; dst_rect.top = 488; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 3:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 1:
					dst_rect.left = 16; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 4:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 314; dst_rect.bottom = 944;
					break;
				case 1:
					dst_rect.left = 330; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			}
			// The argument order matters. The design cell is scaled in place and returned, while
			// the caller's rect is only read as the target.
			return fillRect(dst_rect,rect);
		}
	}
		
	private static class Grid_3Rect extends Grid_Rect{
		public static final int KCount = 5;
		
		public int getRectCount() {
			return 3;
		}

		public Rect getRect(int index, Rect rect,int grid_id) {
			Rect dst_rect = new Rect();
			// Variants: 0 is a full-height left column beside a right column split unevenly, 1 is
			// the same with equal halves, 2 is three stacked rows, 3 is two squares over a
			// full-width strip, and 4 is a full-width strip over two squares.
			switch (grid_id) {
			case 0:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 468; dst_rect.bottom = 944;
					break;
				case 1:
					dst_rect.left = 484; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 632;
					break;
				case 2:
					dst_rect.left = 484; dst_rect.top = 648; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 1: 
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 472; dst_rect.bottom = 944;
					break;
				case 1:
					dst_rect.left = 488; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 472;
					break;
				case 2:
					dst_rect.left = 488; dst_rect.top = 488; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 2:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 1:
					dst_rect.left = 16; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 630;
					break;
				case 2:
					dst_rect.left = 16; dst_rect.top = 646; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 3:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 472; dst_rect.bottom = 472;
					break;
				case 1:
					dst_rect.left = 488; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 472;
					break;
				case 2:
					dst_rect.left = 16; dst_rect.top = 488; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 4:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 472;
					break;
				case 1:
					dst_rect.left = 16; dst_rect.top = 488; dst_rect.right = 472; dst_rect.bottom = 944;
					break;
				case 2:
					dst_rect.left = 488; dst_rect.top = 488; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;	
			}
			// Same scaling step as the two-cell layout, with the same all-zero fallback for
			// unmatched index or grid_id.
			return fillRect(dst_rect,rect);
		}

	}
	
	private static class Grid_4Rect extends Grid_Rect{
		public static final int KCount = 5;
		
		public int getRectCount() {
			return 4;
		}

		public Rect getRect(int index, Rect rect,int grid_id) {
			Rect dst_rect = new Rect();
			// Variants: 0 is a large top-left square wrapped by a short top-right cell, a tall
			// right cell and a wide bottom-left cell; 1 is a full-width top band over three bottom
			// cells; 2 is a tall left cell beside two stacked cells above a full-width strip; 3 is
			// a wide left column beside three stacked cells; 4 is an even two-by-two grid.
			switch (grid_id) {
			case 0:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 634; dst_rect.bottom = 634;
					break;
				case 1:
					dst_rect.left = 650; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 16; dst_rect.top = 650; dst_rect.right = 634; dst_rect.bottom = 944;
					break;
				case 3:
					dst_rect.left = 650; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 1: 
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 628;
					break;
				case 1:
					dst_rect.left = 16; dst_rect.top = 644; dst_rect.right = 314; dst_rect.bottom = 944;
					break;
				case 2:
					dst_rect.left = 330; dst_rect.top = 644; dst_rect.right = 628; dst_rect.bottom = 944;
					break;
				case 3:
					dst_rect.left = 644; dst_rect.top = 644; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 2:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 472; dst_rect.bottom = 628;
					break;
				case 1:
					dst_rect.left = 488; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 488; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 628;
					break;
				case 3:
					dst_rect.left = 16; dst_rect.top = 644; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 3:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 628; dst_rect.bottom = 944;
					break;
				case 1:
					dst_rect.left = 644; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 644; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 628;
					break;
				case 3:
					dst_rect.left = 644; dst_rect.top = 644; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 4:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 472; dst_rect.bottom = 472;
					break;
				case 1:
					dst_rect.left = 488; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 472;
					break;
				case 2:
					dst_rect.left = 16; dst_rect.top = 488; dst_rect.right = 472; dst_rect.bottom = 944;
					break;
				case 3:
					dst_rect.left = 488; dst_rect.top = 488; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;	
			}
			// Each variant assigns all four indexes 0 to 3, so any index of 4 or more falls back
			// to the corner sliver.
			return fillRect(dst_rect,rect);
		}

	}
	
	private static class Grid_5Rect extends Grid_Rect{
		public static final int KCount = 5;
		
		public int getRectCount() {
			return 5;
		}

		public Rect getRect(int index, Rect rect,int grid_id) {
			Rect dst_rect = new Rect();
			// Variants: 0 is a full-width top strip, then a row split two-thirds to one-third,
			// then two halves; 1 is a wide left column of two cells beside a narrow right column
			// of three; 2 is the reverse, with the left column of three numbered first; 3 is two
			// cells on top, a full-width middle band and two cells at the bottom; 4 is two cells
			// on top over three below.
			switch (grid_id) {
			case 0:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 1:
					dst_rect.left = 16; dst_rect.top = 330; dst_rect.right = 634; dst_rect.bottom = 634;
					break;
				case 2:
					dst_rect.left = 650; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 634;
					break;
				case 3:
					dst_rect.left = 16; dst_rect.top = 650; dst_rect.right = 474; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 490; dst_rect.top = 650; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 1: 
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 628; dst_rect.bottom = 472;
					break;
				case 1:
					dst_rect.left = 644; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 644; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 628;
					break;
				case 3:
					dst_rect.left = 16; dst_rect.top = 488; dst_rect.right = 628; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 644; dst_rect.top = 644; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 2:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 472; dst_rect.bottom = 314;
					break;
				case 1:
					dst_rect.left = 16; dst_rect.top = 330; dst_rect.right = 472; dst_rect.bottom = 628;
					break;
				case 2:
					dst_rect.left = 16; dst_rect.top = 644; dst_rect.right = 472; dst_rect.bottom = 944;
					break;
				case 3:
					dst_rect.left = 488; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 472;
					break;
				case 4:
					dst_rect.left = 488; dst_rect.top = 488; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 3:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 472; dst_rect.bottom = 314;
					break;
				case 1:
					dst_rect.left = 488; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 16; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 628;
					break;
				// In this variant the bottom row is numbered right to left: index 3 is the right
				// cell and index 4 the left one.
				case 3:
					dst_rect.left = 488; dst_rect.top = 644; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 16; dst_rect.top = 644; dst_rect.right = 472; dst_rect.bottom = 944;
					break;
				}				
				break;	
			case 4:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 472; dst_rect.bottom = 472;
					break;
				case 1:
					dst_rect.left = 488; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 472;
					break;
				case 2:
					dst_rect.left = 16; dst_rect.top = 488; dst_rect.right = 314; dst_rect.bottom = 944;
					break;
				case 3:
					dst_rect.left = 330; dst_rect.top = 488; dst_rect.right = 628; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 644; dst_rect.top = 488; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;	
			}
			return fillRect(dst_rect,rect);
		}

	}
	
	private static class Grid_6Rect extends Grid_Rect{
		public static final int KCount = 5;
		
		public int getRectCount() {
			return 6;
		}

		public Rect getRect(int index, Rect rect,int grid_id) {
			Rect dst_rect = new Rect();
			// Variants: 0 is an irregular mix around a large top-left cell; 1 is two narrow cells
			// and a half on top over a half and two narrow cells below; 2 is three rows, each with
			// one wide and one narrow cell; 3 is three cells on top over a half and two narrow
			// cells; 4 is an even three-by-two grid.
			switch (grid_id) {
			case 0:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 474; dst_rect.bottom = 634;
					break;
				case 1:
					dst_rect.left = 490; dst_rect.top = 16; dst_rect.right = 714; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 730; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 3:
					dst_rect.left = 490; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 634;
					break;
				case 4:
					dst_rect.left = 16; dst_rect.top = 650; dst_rect.right = 234; dst_rect.bottom = 944;
					break;
				case 5:
					dst_rect.left = 250; dst_rect.top = 650; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 1: 
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 236; dst_rect.bottom = 472;
					break;
				case 1:
					dst_rect.left = 252; dst_rect.top = 16; dst_rect.right = 472; dst_rect.bottom = 472;
					break;
				case 2:
					dst_rect.left = 488; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 472;
					break;
				case 3:
					dst_rect.left = 16; dst_rect.top = 488; dst_rect.right = 472; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 488; dst_rect.top = 488; dst_rect.right = 708; dst_rect.bottom = 944;
					break;
				case 5:
					dst_rect.left = 724; dst_rect.top = 488; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 2:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 628; dst_rect.bottom = 314;
					break;
				case 1:
					dst_rect.left = 644; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 16; dst_rect.top = 330; dst_rect.right = 236; dst_rect.bottom = 628;
					break;
				case 3:
					dst_rect.left = 252; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 628;
					break;
				case 4:
					dst_rect.left = 16; dst_rect.top = 644; dst_rect.right = 628; dst_rect.bottom = 944;
					break;
				case 5:
					dst_rect.left = 644; dst_rect.top = 644; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 3:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 236; dst_rect.bottom = 314;
					break;
				case 1:
					dst_rect.left = 252; dst_rect.top = 16; dst_rect.right = 708; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 724; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 3:
					dst_rect.left = 16; dst_rect.top = 330; dst_rect.right = 472; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 488; dst_rect.top = 330; dst_rect.right = 708; dst_rect.bottom = 944;
					break;
				case 5:
					dst_rect.left = 724; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;	
			case 4:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 314; dst_rect.bottom = 472;
					break;
				case 1:
					dst_rect.left = 330; dst_rect.top = 16; dst_rect.right = 628; dst_rect.bottom = 472;
					break;
				case 2:
					dst_rect.left = 644; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 472;
					break;
				case 3:
					dst_rect.left = 16; dst_rect.top = 488; dst_rect.right = 314; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 330; dst_rect.top = 488; dst_rect.right = 628; dst_rect.bottom = 944;
					break;
				case 5:
					dst_rect.left = 644; dst_rect.top = 488; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;	
			}
			// Each variant lists six indexes, matching getRectCount, and any other index yields
			// the corner sliver.
			return fillRect(dst_rect,rect);
		}

	}
	
	private static class Grid_7Rect extends Grid_Rect{
		public static final int KCount = 5;
		
		public int getRectCount() {
			return 7;
		}

		public Rect getRect(int index, Rect rect,int grid_id) {
			Rect dst_rect = new Rect();
			// Variants: 0 is three columns, each split at a different height; 1 is three cells on
			// top over four below; 2 is two halves on top, then a two-by-two block of small cells
			// at the lower left beside one tall cell; 3 is a two-by-two block of thirds beside a
			// column of three; 4 is a three-by-three grid whose middle and bottom rows each merge
			// their two right cells.
			switch (grid_id) {
			case 0:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 470; dst_rect.bottom = 634;
					break;
				case 1:
					dst_rect.left = 486; dst_rect.top = 16; dst_rect.right = 714; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 730; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 634;
					break;
				case 3:
					dst_rect.left = 16; dst_rect.top = 650; dst_rect.right = 232; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 248; dst_rect.top = 650; dst_rect.right = 470; dst_rect.bottom = 944;
					break;
				case 5:
					// Index order in this variant does not follow reading order. Index 5 is the
					// lower part of the middle column, listed after the two bottom-left cells, and
					// index 6 is the bottom of the right column.
					dst_rect.left = 486; dst_rect.top = 330; dst_rect.right = 714; dst_rect.bottom = 944;
					break;
				case 6:
					dst_rect.left = 730; dst_rect.top = 650; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 1: 
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 314; dst_rect.bottom = 472;
					break;
				case 1:
					dst_rect.left = 330; dst_rect.top = 16; dst_rect.right = 628; dst_rect.bottom = 472;
					break;
				case 2:
					dst_rect.left = 644; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 472;
					break;
				case 3:
					dst_rect.left = 16; dst_rect.top = 488; dst_rect.right = 236; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 252; dst_rect.top = 488; dst_rect.right = 472; dst_rect.bottom = 944;
					break;
				case 5:
					dst_rect.left = 488; dst_rect.top = 488; dst_rect.right = 708; dst_rect.bottom = 944;
					break;
				case 6:
					dst_rect.left = 724; dst_rect.top = 488; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 2:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 472; dst_rect.bottom = 314;
					break;
				case 1:
					dst_rect.left = 488; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 16; dst_rect.top = 330; dst_rect.right = 236; dst_rect.bottom = 628;
					break;
				// The four small cells are numbered down the first column and then down the
				// second, with the large cell taking index 5 between them. Code that maps images
				// to cells in order will see that ordering.
				case 3:
					dst_rect.left = 16; dst_rect.top = 644; dst_rect.right = 236; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 252; dst_rect.top = 330; dst_rect.right = 472; dst_rect.bottom = 628;
					break;
				case 5:
					dst_rect.left = 488; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				case 6:
					dst_rect.left = 252; dst_rect.top = 644; dst_rect.right = 472; dst_rect.bottom = 944;
					break;
				}				
				break;
			case 3:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 314; dst_rect.bottom = 472;
					break;
				case 1:
					dst_rect.left = 330; dst_rect.top = 16; dst_rect.right = 628; dst_rect.bottom = 472;
					break;
				case 2:
					dst_rect.left = 644; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 3:
					dst_rect.left = 16; dst_rect.top = 488; dst_rect.right = 314; dst_rect.bottom = 944;
					break;
				case 4:
					dst_rect.left = 330; dst_rect.top = 488; dst_rect.right = 628; dst_rect.bottom = 944;
					break;
				case 5:
					dst_rect.left = 644; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 628;
					break;
				case 6:
					dst_rect.left = 644; dst_rect.top = 644; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;	
			case 4:
				switch(index){
				case 0:
					dst_rect.left = 16; dst_rect.top = 16; dst_rect.right = 314; dst_rect.bottom = 314;
					break;
				case 1:
					dst_rect.left = 330; dst_rect.top = 16; dst_rect.right = 628; dst_rect.bottom = 314;
					break;
				case 2:
					dst_rect.left = 644; dst_rect.top = 16; dst_rect.right = 944; dst_rect.bottom = 314;
					break;
				case 3:
					dst_rect.left = 16; dst_rect.top = 330; dst_rect.right = 314; dst_rect.bottom = 628;
					break;
				case 4:
					dst_rect.left = 330; dst_rect.top = 330; dst_rect.right = 944; dst_rect.bottom = 628;
					break;
				case 5:
					dst_rect.left = 16; dst_rect.top = 644; dst_rect.right = 314; dst_rect.bottom = 944;
					break;
				case 6:
					dst_rect.left = 330; dst_rect.top = 644; dst_rect.right = 944; dst_rect.bottom = 944;
					break;
				}				
				break;	
			}
			// Every design cell in these tables stays within 16 to 944. That keeps all edges
			// inside the target before the gutter offset is applied, so only that offset can reach
			// the clamps in fillRect.
			return fillRect(dst_rect,rect);
		}

	}
}
