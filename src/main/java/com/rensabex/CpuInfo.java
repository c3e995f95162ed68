/*
 * Parses /proc/cpuinfo once, inside a lazily created singleton, into an architecture number, a CPU
 * type, a family, a processor count and a NEON flag. getAbiName turns these values into an ABI
 * string. It starts from "armeabi-v7a-neon" and narrows it only for ARM or for type 1.
 */
package com.rensabex;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CpuInfo {
	/* CPU architecture version */
	private int cpuArch = -1;
	/* number of "processor" entries */
	private int processorCount = 0;
	/* 0 = ARM, 1 = x86, 2 = MIPS, -1 = unknown */
	private int cpuType = -1;
	
	/**
	 * Taken from the first digit of a "cpu family" line. A value above 0 marks the CPU as type 1
	 * when no other line set the type.
	 */
	private int cpuFamily = -1;
	
	/* features */
	private boolean neonSupported = false;
	
	private static CpuInfo instance;
	
	private CpuInfo() {
		readCpuInfo();
	}
	
	/**
	 * ARM v7 without NEON gives "armeabi-v7a", ARM v6 gives "armeabi" and type 1 gives "x86".
	 * Every other case, MIPS included, keeps the default.
	 */
	public static String getAbiName()
	{
		CpuInfo info = CpuInfo.getInstance();
		
		String abi = "armeabi-v7a-neon";
		if (info.getCpuType() == 0) 
		{
			if (info.isArmV7())
			{
				if (!info.hasNeon())
				{
					abi = "armeabi-v7a";
				}
			}
			else if (info.isArmV6())
			{
				abi = "armeabi";
			}	
		}
		else if (info.getCpuType() == 1) 
		{
			abi = "x86";
		}
		return abi;
	}
	
	/**
	 * Synchronized so that concurrent first calls build and parse only one instance.
	 */
	public static synchronized CpuInfo getInstance() 
	{
		if (null == instance) 
		{
			instance = new CpuInfo();
		}
		return instance;
	}
	
	public int getCpuType()
	{
		return cpuType;
	}

	public boolean isArmV7()
	{
		return (cpuArch >= 7);
	}
	
	public boolean isArmV6()
	{
		return (cpuArch >= 6);
	}
	
	public boolean hasNeon() 
	{
		return neonSupported;
	}

	private void readCpuInfo() 
	{
		try 
		{
			String str, strtoks[];
			/* Read the CPU description. */
			InputStream is = new FileInputStream("/proc/cpuinfo");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			try {
				while ((str = br.readLine()) != null) 
				{
					strtoks = str.split(":");

					if (strtoks.length != 2)
						continue;
					
					strtoks[0] = strtoks[0].trim();
					strtoks[1] = strtoks[1].trim();

					if (strtoks[0].compareToIgnoreCase("CPU architecture") == 0) 
					{
						// Only the first character is parsed, so a value of "7" gives 7.
						cpuArch = Integer.parseInt(strtoks[1].substring(0, 1));
					} 
					else if (strtoks[0].compareTo("Processor") == 0) 
					{
						// Matched case-sensitively, unlike the lowercase "processor" lines counted
						// below. A value starting with "armv" sets type 0, and one containing
						// "v6l" forces arch 6.
						if (strtoks[1].substring(0, 4).compareToIgnoreCase("armv") == 0) 
						{
							cpuType = 0;
						}
						
						if (strtoks[1].contains("v6l"))
						{
							cpuArch = 6;
						}
					} 
					else if (strtoks[0].compareTo("system type") == 0) 
					{
						if (strtoks[1].substring(0, 4).compareToIgnoreCase(
								"mips") == 0) 
						{
							cpuType = 2;
						}
					} 
					else if (strtoks[0].compareTo("Features") == 0) 
					{
						/* result is not used */
						strtoks[1].contains("vfpv3");

						if (strtoks[1].contains("neon"))
						{
							neonSupported = true;
						}
					}
					else if (strtoks[0].compareToIgnoreCase("cpu family") == 0)
					{
						cpuFamily = Integer.parseInt(strtoks[1].substring(0, 1));
					}
					else if (strtoks[0].compareTo("processor") == 0)
					{
						processorCount++;
					}
				}
			} 
			finally 
			{
					br.close();
					isr.close();
					is.close();
					
					// These defaults apply whether or not reading finished. With no architecture
					// line the arch becomes 5, as in the catch block below.
					if (cpuArch == -1) 
					{
						cpuArch = 5;
					}
					
					if (cpuType == -1 && cpuFamily > 0) 
					{
						cpuType = 1;
					}
			}
		}
		catch (Exception e) 
		{
			if (cpuArch == -1) 
			{
				cpuArch = 5;
			}
			e.printStackTrace();
		}
	}
}
