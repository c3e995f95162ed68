package com.camera;

/**
 * A width and height, written and read back as "WIDTHxHEIGHT" (the form camera parameters and the
 * saved preferences use). A string that doesn't parse gives 0x0.
 */
public class Size
{
	public int width;
	public int height;

	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public Size(String str)
	{
		setSize(str);
	}

	public void setSize(Size size)
	{
		width = size.width;
		height = size.height;
	}

	public void setSize(String str)
	{
		width = 0;
		height = 0;
		if (str == null)
			return;
		int x = str.indexOf('x');
		if (x < 0)
			return;
		try
		{
			width = Integer.parseInt(str.substring(0, x).trim());
			height = Integer.parseInt(str.substring(x + 1).trim());
		}
		catch (NumberFormatException e)
		{
			width = 0;
			height = 0;
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Size && ((Size)obj).width == width && ((Size)obj).height == height;
	}

	@Override
	public int hashCode()
	{
		return width * 32713 + height;
	}

	@Override
	public String toString()
	{
		return width + "x" + height;
	}
}
