package com.torvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExifHelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String jpeg() throws Exception {
		File file = folder.newFile("shot.jpg");
		// A 16 by 12 black RGB image, written as a real JPEG file for the tags to go into.
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file.getPath();
	}

	/** What the capture screen writes on a saved photo reads back from the file. */
	@Test
	public void tagsWrittenOnAJpegReadBack() throws Exception {
		String path = jpeg();
		ExifHelper exif = ExifHelper.createInstance(path);
		exif.setAttribute(ExifHelper.TAG_ORIENTATION, 6);
		// The checks show the first argument is used as longitude and the second as latitude. -3.5
		// gives ref W; 12.25 gives ref N and 12 degrees 15 minutes (0.25*60), written as the
		// rationals 12/1,15/1.
		exif.addGPS(-3.5, 12.25);
		exif.addCommon();

		ExifHelper read = ExifHelper.createInstance(path);
		assertEquals(6, read.getAttributeInt(ExifHelper.TAG_ORIENTATION, 0));
		assertEquals("Example Software", read.getAttribute(ExifHelper.TAG_COPYRIGHT, null));
		assertNotNull(read.getAttribute(ExifHelper.TAG_DATETIME, null));
		assertEquals("N", read.getAttribute(ExifHelper.TAG_GPS_LATITUDE_REF, null));
		assertEquals("W", read.getAttribute(ExifHelper.TAG_GPS_LONGITUDE_REF, null));
		assertTrue(read.getAttribute(ExifHelper.TAG_GPS_LATITUDE, "").startsWith("12/1,15/1,"));
	}

	/** A position of Double.MAX_VALUE means none: no GPS tag is written. */
	@Test
	public void noPositionWritesNoGps() throws Exception {
		String path = jpeg();
		ExifHelper exif = ExifHelper.createInstance(path);
		exif.addGPS(Double.MAX_VALUE, 10);
		exif.addCommon();
		assertEquals("none", ExifHelper.createInstance(path).getAttribute(ExifHelper.TAG_GPS_LATITUDE, "none"));
	}
}
