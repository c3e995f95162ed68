/*
 * Holds a photo-frame description as a map from a fixed set of string keys to values parsed from
 * XML. The private constructor registers every known key with a null value. The static factories
 * then run a pull parser over a stream, and the parser can only overwrite registered keys, so
 * unknown tags and attributes are ignored. Callers read values as strings or ints. getRect builds
 * a Rect from four of the values, and getFrameBitmap decodes a frame image and scales it to the
 * stored width and height.
 */
package milero.make;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FrameModel {
	/**
	 * Keys are fixed by init(); their values stay null until the XML supplies them.
	 */
	protected HashMap<String, String> parameters = new HashMap<String, String>();
	

	/**
	 * Modify parameter value specified in param_key
	 * @param param_key
	 * @param param_value
	 * @return true if the param_key are valid, otherwise false
	 */
	public boolean setParameters(String param_key, String param_value) {
		// Rejects keys that init() did not register, so a name in the XML outside the key set
		// cannot add entries; a repeated key keeps the last value written.
		boolean result = false;
		if (parameters.containsKey(param_key)) {
			parameters.put(param_key, param_value);
			result = true;
		}
		return result;
	}

	/**
	 * Get the parameter specified in param_key
	 * @param param_key
	 * @return parameter value
	 */
	public String getStringParameters(String param_key) {
		return parameters.get(param_key);
	}


	/**
	 * Get the int parameter specified in param_key
	 * @param param_key
	 * @return -1 if param_key do not exist, otherwise int value of the parameter
	 */
	public int getIntParameters(String param_key) {
		// A key that is absent or still null yields -1, so a stored -1 can't be told apart from a
		// missing value; non-numeric text makes parseInt throw NumberFormatException.
		int i = -1;
		String str_value = parameters.get(param_key);
		if (str_value != null) {
			i = Integer.parseInt(str_value);
		}
		return i;
	}

	/**
	 * Private so that models come only from the factories, which start from the full registered
	 * key set.
	 */
	private FrameModel(){
		init();	
	}
	/**
	 * 把从输入流中获取的xml文档转化为相框模型的参数
	 * @param is xml文档的输入流
	 * @return 转换好的实例模型对象，其各类参数信息就是xml表示的
	 */
	public static FrameModel createModelFromInputStream(InputStream is){
		// Parse errors are caught inside the reader, so the model is returned even when only some
		// keys were filled.
		FrameModel model = new FrameModel();
		ReadXmlOperation.setModelParamsFromXml(model, is);
		return model;
	}
	
	/**
	 * 加载指定路径上的相框描述xml文档，并从该xml文档中解析出相框特征值
	 * @param filePath 相框描述xml文档的路径
	 * @return 转换好的实例模型对象，其各类参数信息就是xml表示的，如果失败返回null.
	 */
	static public FrameModel createModelFromFile(String filePath) {
		FrameModel res = new FrameModel();
		// Only a failure to open the file gives null; a malformed document still returns a partly
		// filled model.
		try {
			File conf_file = new File(filePath);
			FileInputStream conf_fis = new FileInputStream(conf_file);
			ReadXmlOperation.setModelParamsFromXml(res, conf_fis);
		} catch (IOException e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}

	private void init() {
		// Each key must be registered here for setParameters to accept it; a key left out would be
		// dropped silently during parsing.
		parameters.put(ROOT, null);
		parameters.put(RES_PATH, null);
		parameters.put(FRAME_WIDTH, null);
		parameters.put(FRAME_HEIGHT, null);
		parameters.put(ROOT_RECT, null);
		parameters.put(RECT_LEFT, null);
		parameters.put(RECT_TOP, null);
		parameters.put(RECT_RIGHT, null);
		parameters.put(RECT_BOTTOM, null);
		parameters.put(ROOT_DATA, null);
		parameters.put(DATA_POS_X, null);
		parameters.put(DATA_POS_Y, null);
		parameters.put(DATA_SIZE, null);
		parameters.put(DATA_DIRE, null);
		parameters.put(DATA_COLOR, null);
		parameters.put(ROOT_TIME, null);
		parameters.put(TIME_POS_X, null);
		parameters.put(TIME_POS_Y, null);
		parameters.put(TIME_SIZE, null);
		parameters.put(TIME_DIRE, null);
		parameters.put(TIME_COLOR, null);
		parameters.put(ROOT_DEVICE, null);
		parameters.put(DEVICE_POS_X, null);
		parameters.put(DEVICE_POS_Y, null);
		parameters.put(DEVICE_SIZE, null);
		parameters.put(DEVICE_DIRE, null);
		parameters.put(DEVICE_COLOR, null);
		parameters.put(ROOT_LOCA, null);
		parameters.put(LOCA_POS_X, null);
		parameters.put(LOCA_POS_Y, null);
		parameters.put(LOCA_SIZE, null);
		parameters.put(LOCA_DIRE, null);
		parameters.put(LOCA_COLOR, null);
		parameters.put(ROOT_DESC, null);
		parameters.put(DESC_POS_X, null);
		parameters.put(DESC_POS_Y, null);
		parameters.put(DESC_SIZE, null);
		parameters.put(DESC_DIRE, null);
		parameters.put(DESC_COLOR, null);
	}


	/**
	 * 解析相框描述xml文档，把xml文档中的各种属性值提取出来，保存到内存中的对象
	 *
	 */
	private static class ReadXmlOperation {
		/**
		 * xml文档的值设置到model实例中
		 * 
		 * @param model FrameModel实例，其属性值为这个xml描述的属性值
		 * @param is 输入流，FrameModel的参数描述
		 */
		public static void setModelParamsFromXml(FrameModel model, InputStream is) {
			// Each start tag that has attributes records its tag name under ROOT and stores every
			// attribute by its name, so ROOT ends up holding the last such tag; a tag without
			// attributes stores its text under its own tag name.
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(is, "utf-8");
				int eventType = parser.getEventType();

				String name = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {
					case XmlPullParser.START_TAG:
						int count = parser.getAttributeCount();

						if (count != 0) {
							model.setParameters(ROOT, parser.getName());
					        for (int i = 0; i < count; i++) {
					        	//get the attribute name and value
					        	model.setParameters(parser.getAttributeName(i), 
					        			parser.getAttributeValue(i));
					        }
					    }
						else {
							name = parser.getName();
							String value = parser.nextText();
							// When the text is exactly a newline followed by two tabs, the tag's
							// own name is stored as the value, so an element rect holding only
							// that indentation maps rect to rect.
							if (value.equals("\n\t\t"))
								model.setParameters(name, name);
							else
								model.setParameters(name, value);
						}
						break;
					} // end switch

					// Other event types are skipped; after nextText the parser sits on the
					// END_TAG, and this advances past it.
					eventType = parser.next();
				} // end while
			} catch (XmlPullParserException e) {
				// Parsing stops at the first error and keeps whatever values were already set.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * These key strings are also the XML tag and attribute names the parser matches exactly.
	 */
	public static final String ROOT = "root";
    public static final String RES_PATH = "res_path";
    public static final String FRAME_WIDTH="width";
    public static final String FRAME_HEIGHT="height";
    public static final String ROOT_RECT="rect";
    public static final String ROOT_DATA="data";
    public static final String ROOT_TIME="time";
    public static final String ROOT_DEVICE="device";
    public static final String ROOT_DESC="description";
    public static final String ROOT_LOCA="location";
    
    public static final String RECT_LEFT="rect_left";
    public static final String RECT_TOP="rect_top";
    public static final String RECT_RIGHT="rect_right";
    public static final String RECT_BOTTOM="rect_bottom";
    
    public static final String DATA_POS_X="data_pos_x";
    public static final String DATA_POS_Y="data_pos_y";
    public static final String DATA_SIZE="data_size";
    public static final String DATA_DIRE="data_direction";
    public static final String DATA_COLOR="data_color";
    
    public static final String TIME_POS_X="time_pos_x";
    public static final String TIME_POS_Y="time_pos_y";
    public static final String TIME_SIZE="time_size";
    public static final String TIME_DIRE="time_direction";
    public static final String TIME_COLOR="time_color";

    public static final String DEVICE_POS_X="device_pos_x";
    public static final String DEVICE_POS_Y="device_pos_y";
    public static final String DEVICE_SIZE="device_size";
    public static final String DEVICE_DIRE="device_direction";
    public static final String DEVICE_COLOR="device_color";
    
    public static final String DESC_POS_X="desc_pos_x";
    public static final String DESC_POS_Y="desc_pos_y";
    public static final String DESC_SIZE="desc_size";
    public static final String DESC_DIRE="desc_direction";
    public static final String DESC_COLOR="desc_color";
 
    public static final String LOCA_POS_X="location_pos_x";
    public static final String LOCA_POS_Y="location_pos_y";
    public static final String LOCA_SIZE="location_size";
    public static final String LOCA_DIRE="location_direction";
    public static final String LOCA_COLOR="location_color";
    
    // 其他选项的静态常量
    public static final int KFrameId = 0;
    /**
     * KDate through KDesc number five items 0 to 4, and the KDir values run 0 to 2; KFrameId
     * shares the value 0 with KDate.
     */
    public static final int KDate = 0;
    public static final int KTime = 1;
    public static final int KDevi = 2;
    public static final int KLoca = 3;
    public static final int KDesc = 4;
    public static final int KDirCenter = 0;
    public static final int KDirLeft = 1;
    public static final int KDirRight = 2;
    
    public Rect getRect(){
    	int l=getIntParameters(RECT_LEFT);
    	int t=getIntParameters(RECT_TOP);
    	int r=getIntParameters(RECT_RIGHT);
    	int b=getIntParameters(RECT_BOTTOM);
    	Rect rect = null;
    	// Any missing edge gives null; for example, rect_left 10, rect_top 20, rect_right 110 and
    	// rect_bottom 220 give a Rect 100 wide and 200 tall.
    	if((l!=-1)&&(r!=-1)&&(t!=-1)&&(b!=-1)){
    		rect=new Rect(l, t, r, b);
    	}
    	return rect;
    }


	@Override
	public String toString() {
		return "FrameModel [" + "parameters=" + parameters.toString() + "]";
	}
	
	
	/**
	 * 获得相框位图，缩放到width/height参数指定的大小
	 * 
	 * @param is 相框输入流
	 * @return 缩放后的相框位图，解码失败返回null
	 */
	public Bitmap getFrameBitmap(InputStream is) {
		Bitmap bit = null;
		BitmapFactory.Options og = new BitmapFactory.Options();
		// ARGB_4444 uses two bytes per pixel instead of four for ARGB_8888, trading colour depth
		// for memory.
		og.inPreferredConfig = Bitmap.Config.ARGB_4444;
		og.inPurgeable = true;
		og.inInputShareable = true;

		Bitmap src_bitmap = BitmapFactory.decodeStream(is, null, og);
		if (src_bitmap != null) {
			// Width and height must have been parsed as positive ints; a missing value gives -1,
			// which createScaledBitmap rejects with IllegalArgumentException.
			bit = Bitmap.createScaledBitmap(src_bitmap,
					getIntParameters(FrameModel.FRAME_WIDTH),
					getIntParameters(FrameModel.FRAME_HEIGHT), true);
			// createScaledBitmap can return the source itself when the size already matches, so
			// recycling is skipped in that case to keep the returned bitmap usable.
			if (bit != src_bitmap) {
				src_bitmap.recycle();
			}
		}
		return bit;
	}
			
}
