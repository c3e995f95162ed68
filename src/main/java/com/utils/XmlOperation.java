/*
 * Saves and loads lists as small XML documents through Android's pull parser and serializer. One
 * pair of methods handles plain strings, each an item element under a root named by the caller.
 * The other handles PicFolderInfo records, each a picFolderInfo element with four child elements
 * named by the constants here. Writers build the whole document in memory as a string, then write
 * it to the given stream and close it. Readers walk the parser events and fill a list, keeping
 * whatever was read before a parse or IO error.
 */
package com.utils;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlOperation {

	 /**
		 * 从FileInputStream 读取String数组
		 * @param fis
		 * @return ArrayList String
		 */
		public static ArrayList<String> readXml(FileInputStream fis,String fileroot){
			
			XmlPullParser parser = Xml.newPullParser();
			
			ArrayList<String> string_list = new ArrayList<String>();
			try {
				parser.setInput(fis, "UTF-8");
				 int eventType = parser.getEventType();  
				  while (eventType != XmlPullParser.END_DOCUMENT) {  
				  
				   switch (eventType) {  
				   case XmlPullParser.START_DOCUMENT:  
				  
				   break;  
				   case XmlPullParser.START_TAG: {  
				     String name = parser.getName();  
				     
				     // The root tag is skipped and any other tag is ignored, but their children
				     // are still visited, so item elements at any depth are collected in document
				     // order.
				     if (name.equals(fileroot)) {  
				     }else if (name.equals("item")) {  
				    	 // nextText returns the element's text and leaves the parser on its end
				    	 // tag, which the next() call below then steps past.
				    	 string_list.add(parser.nextText());
				     }
				   }  
				  
				   break;  
				  
				   case XmlPullParser.END_TAG: {    
				  
				   }  
				   break;  
				   default:  
				   break;  
				  }  
				  eventType = parser.next();  
				 }
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  
			// On an XmlPullParserException or IOException the loop stops and the items read so far
			// are returned.
			return string_list;
			
		}
		
		/**
		 * 将string list 写入 xml 字符串
		 * @return xml 文件字符串形式
		 */
	private static String writeXml2String(ArrayList<String> string_list,
			String fileRoot) {
		String xml = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// Passing true writes standalone="yes" in the declaration. For ["a","b"] and root
			// "list", the body is <list><item>a</item><item>b</item></list>.
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, fileRoot);
			for (String str : string_list) {
				serializer.startTag(null, "item");
				serializer.text(str);
				serializer.endTag(null, "item");
			}
			serializer.endTag(null, fileRoot);
			serializer.endDocument();
			xml = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null if serializing failed.
		return xml;
	}
	/**
	 * 将字符串数据写入文件
	 * @param fos 待写入的文件输出流
	 * @param string_list 待写入的string list
	 * @param fileRoot xml root
	 */
	public static boolean writeXml2File(FileOutputStream fos,
			ArrayList<String> string_list, String fileRoot) {
		OutputStreamWriter osw = null;
		try {
			// This uses the default charset, and closing this writer in finally also closes fos.
			osw = new OutputStreamWriter(fos);
			// If writeXml2String returned null, write throws NullPointerException and the method
			// returns false.
			osw.write(writeXml2String(string_list, fileRoot));
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}finally{
			if (null != osw){
				try {
					osw.flush();
					osw.close();
				} catch (Exception e) {
					e.printStackTrace();
					// A return here replaces the earlier true, so a failed flush or close yields
					// false.
					return false;
				}
			}
		}
	}
	/**
	 * Works like writeXml2File but serializes PicFolderInfo records, and its finally block behaves
	 * the same way.
	 */
	public static boolean writePicFolderInfos2File(FileOutputStream fos,
			List<PicFolderInfo> picFolderInfos, String fileRoot) {
		OutputStreamWriter osw = null;
		try {
			osw = new OutputStreamWriter(fos);
			osw.write(writePicFolderInfos2String(picFolderInfos, fileRoot));
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}finally{
			if (null != osw){
				try {
					osw.flush();
					osw.close();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
	}
	public static final String TPicFolderInfo = "picFolderInfo";

	public static final String TLogoSourcePath = "logoSourcePath";
	public static final String TFolderName = "folderName";
	public static final String TPicCount = "picCount";
	public static final String TBucketId = "bucket_id";
	
	private static String writePicFolderInfos2String(List<PicFolderInfo> picFolderInfos,
			String fileRoot) {
		String xml = null;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, fileRoot);
			for (PicFolderInfo pfi : picFolderInfos) {
				serializer.startTag(null, TPicFolderInfo);
				serializer.startTag(null, TLogoSourcePath);
				serializer.text(pfi.getLogoSourcePath());
				serializer.endTag(null, TLogoSourcePath);
				serializer.startTag(null, TFolderName);
				serializer.text(pfi.getFolderName());
				serializer.endTag(null, TFolderName);
				serializer.startTag(null, TPicCount);
				// The count is written as decimal text so that readXmlForPicInfos can parse it
				// back with Integer.valueOf.
				serializer.text(String.valueOf(pfi.getPicCount()));
				serializer.endTag(null, TPicCount);
				serializer.startTag(null, TBucketId);
				serializer.text(pfi.getBucket_id());
				serializer.endTag(null, TBucketId);
				serializer.endTag(null, TPicFolderInfo);
			}
			serializer.endTag(null, fileRoot);
			serializer.endDocument();
			xml = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xml;
	}
	
	@SuppressWarnings("resource")
	public static void readXmlForPicInfos(FileInputStream fis, String fileroot,
			List<PicFolderInfo> picFolderInfos) {

		XmlPullParser parser = Xml.newPullParser();

		// Holds the record being filled. Child tags are expected only inside a picFolderInfo
		// element, whose start tag creates the record.
		PicFolderInfo pfi = null;
		try {
			parser.setInput(fis, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tagName = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					tagName = parser.getName();

					if (tagName.equals(fileroot)) {

					} else if (tagName.equals(TPicFolderInfo)) {
						pfi = new PicFolderInfo();
					} else if (tagName.equals(TLogoSourcePath)) {
						pfi.setLogoSourcePath(parser.nextText());
					} else if (tagName.equals(TFolderName)) {
						pfi.setFolderName(parser.nextText());
					} else if (tagName.equals(TPicCount)) {
						// Non-numeric text throws NumberFormatException, which neither catch block
						// handles, so it propagates to the caller.
						pfi.setPicCount(Integer.valueOf(parser.nextText()));
					} else if (tagName.equals(TBucketId)) {
						pfi.setBucket_id(parser.nextText());
					}

					break;

				case XmlPullParser.END_TAG: {
					tagName = parser.getName();
					if (tagName.equals(fileroot)) {

					} else if (tagName.equals(TPicFolderInfo)) {
						// Records are added on their end tag, after their children are read. The
						// end tags of child elements are consumed by nextText and are never seen
						// here.
						picFolderInfos.add(pfi);
					} else if (tagName.equals(TLogoSourcePath)) {

					} else if (tagName.equals(TFolderName)) {

					} else if (tagName.equals(TPicCount)) {

					} else if (tagName.equals(TBucketId)) {

					}
				}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
