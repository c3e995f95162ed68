/*
 * Reads EXIF from a JPEG file or byte array into an editable output set, lets callers change tags,
 * capture time and GPS, then losslessly writes a JPEG with the updated EXIF to a given path. Use
 * it by constructing, setting values, then calling submit. If reading fails or the source is not a
 * JPEG, the output set stays null and every setter and submit return false. Library exceptions are
 * printed and reported only through the boolean results.
 */
package com.torvavio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldTypeASCII;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldTypeByte;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class SanselanExif {
	
	/**
	 * Null when metadata could not be read or the source is not a JPEG; every method checks it
	 * first.
	 */
	private TiffOutputSet mTiffOutputSet;
	/**
	 * Exactly one of the file and the byte array is set, depending on the constructor; the file is
	 * checked first everywhere.
	 */
	private File mJpegfile;
	private byte [] mJpegdata;
	
	public SanselanExif(String jpeg_path_filename)
	{
		mJpegfile = new File(jpeg_path_filename);
		init();
	}

	public SanselanExif(byte[] jpeg_data)
	{
		mJpegdata = jpeg_data;
		init();
	}
	
	private void init()
	{
		try
		{
			IImageMetadata metaData = null;
			if(mJpegfile != null)
				metaData = Sanselan.getMetadata(mJpegfile);
			else if(mJpegdata != null)
				metaData = Sanselan.getMetadata(mJpegdata);
			// A null result or a non-JPEG format fails this test and leaves the output set null.
			if(metaData instanceof JpegImageMetadata)
			{
				JpegImageMetadata jpegImageMetadata = (JpegImageMetadata) metaData;
				TiffImageMetadata exif = jpegImageMetadata.getExif();
				if (null != exif)
				{
					try
					{
						mTiffOutputSet = exif.getOutputSet(); 
					}
					catch (ImageWriteException e)
					{
						e.printStackTrace();
					}
				}
				// A JPEG without EXIF, or one whose EXIF cannot be converted, gets an empty set so
				// tags can still be added.
				if(mTiffOutputSet == null)
					mTiffOutputSet = new TiffOutputSet();
			}
		}
		catch (ImageReadException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rereads the original source and writes it with the edited EXIF to the given path; returns
	 * true only when no exception occurred.
	 */
	public boolean submit(String jpeg_path_filename)
	{
		boolean bRet = false;
		if(mTiffOutputSet != null)
		{
			try
			{
				// Creates or truncates the target file.
				OutputStream os = new FileOutputStream(jpeg_path_filename);
    			ExifRewriter er = new ExifRewriter();
    			if(mJpegfile != null)
    				er.updateExifMetadataLossless(mJpegfile, os, mTiffOutputSet);
    			else if(mJpegdata != null)
    				er.updateExifMetadataLossless(mJpegdata, os, mTiffOutputSet);
    			os.flush();
    			os.close();
    			bRet = true;
			}
			catch (ImageReadException e)
			{
				e.printStackTrace();
			}
			catch (ImageWriteException e)
			{
				e.printStackTrace();
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
    	return bRet;
	}
	
	/**
	 * Removes any existing field for the tag, then builds a new one by the tag's first data type:
	 * ASCII takes value.toString(), Byte takes the string's bytes, and anything else must be a
	 * Number. Returns true only if the tag is found in the set afterwards.
	 */
	public boolean setTag(TagInfo tag, Object value)
	{
		boolean bRet = false;
		if((mTiffOutputSet != null) && (value != null))
		{
			int byteOrder = mTiffOutputSet.byteOrder;
			TiffOutputDirectory exifDirectory = null;
			try
			{
				exifDirectory = mTiffOutputSet.getOrCreateExifDirectory();
			}
			catch (ImageWriteException e1)
			{
				e1.printStackTrace();
			}
			if(exifDirectory != null)
			{
				TiffOutputField outputField = mTiffOutputSet.findField(tag);
				if(outputField != null)
				{
					mTiffOutputSet.removeField(tag);
				}
				try
				{
					if(tag.dataTypes[0] instanceof FieldTypeASCII)
					{
						outputField = TiffOutputField.create(tag ,byteOrder, value.toString());
					}
					else if(tag.dataTypes[0] instanceof FieldTypeByte)
					{
						String desc = value.toString();
						// The count is the string's char length; for "abc" that is 3, with the
						// bytes from the platform default charset.
						outputField = new TiffOutputField(tag,tag.dataTypes[0],desc.length(),desc.getBytes());
					}
					else
					{
						// A value that is not a Number throws ClassCastException here, which this
						// method does not catch.
						outputField = TiffOutputField.create(tag ,byteOrder, (Number)value );
					}
				}
				catch (ImageWriteException e)
				{
					e.printStackTrace();
				}
				if(outputField != null)
				{
					exifDirectory.add(outputField);
				}
				
				outputField = mTiffOutputSet.findField(tag);
				if(outputField != null)
				{
					bRet = true;
				}
			}
		}
		return bRet;
	}

	/**
	 * Formats the current local time in EXIF style and writes it to both the create-date and
	 * original-date tags; only the second write's result is returned.
	 */
	public boolean setTime()
	{
		SimpleDateFormat   formatter   =   new   SimpleDateFormat   ("yyyy:MM:dd HH:mm:ss");     
		Date curDate = new   Date(System.currentTimeMillis());//获取当前时间     
		String   str   =   formatter.format(curDate);   
		
		setTag(TiffConstants.EXIF_TAG_CREATE_DATE, str);
		return setTag(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL, str);
	}

	/**
	 * Arguments are decimal degrees passed in longitude, latitude order; returns false if there is
	 * no output set or the library rejects them.
	 */
	public boolean setGPS(double longitude, double latitude)
	{
		boolean bRet = false;
		try
		{
			if(mTiffOutputSet != null)
			{
				mTiffOutputSet.setGPSInDegrees(longitude, latitude);
				bRet = true;
			}
		}
		catch (ImageWriteException e)
		{
			e.printStackTrace();
		}
		return bRet;
	}
}
