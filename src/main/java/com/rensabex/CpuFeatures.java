/*
 * Parses /proc/cpuinfo once, when the singleton is first built, into an architecture version, CPU
 * family, core count and VFPv3/NEON flags. getCpuName combines these into an ABI directory name. A
 * missing or malformed file leaves the defaults applied in loadCpuInfo.
 */
package com.rensabex;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CpuFeatures
{
	public final static int ANDROID_CPU_FAMILY_UNKNOWN = -1;
	public final static int ANDROID_CPU_FAMILY_ARM = 0;
	public final static int ANDROID_CPU_FAMILY_X86 = 1;
	public final static int ANDROID_CPU_FAMILY_MIPS = 2;
	
	public final static String ARM = "armeabi";
	public final static String ARMV7A = "armeabi-v7a";
	public final static String ARMV7ANEON = "armeabi-v7a-neon";
	public final static String X86 = "x86";
	
	private final static String Processor_Architecture = "CPU architecture";
	private final static String Processor_Count = "processor";
	private final static String System_Type = "system type";
	private final static String Processor_Features = "Features";
	private final static String Processor_Family = "Processor";
	private final static String Processor_Family_Intel = "cpu family";
	
	/**
	 * -1 means no matching line was found; loadCpuInfo replaces that with 5 by default.
	 */
	private int mArchitecture;
	private int mCpuFamily;
	private int mCpuFamilyNumber;
	private int mCpuCount;
	private boolean mHasVfpv3;
	private boolean mHasNeon;

	private static CpuFeatures instance = null; 
	
	private CpuFeatures()
	{
		mArchitecture = -1;
		mCpuFamily = -1;
		mCpuFamilyNumber = -1;
		mCpuCount = 0;
		mHasNeon = false;
		mHasVfpv3 = false;
		loadCpuInfo();
	}
	
	/**
	 * synchronized makes concurrent first calls share a single parse.
	 */
	static public synchronized CpuFeatures getInstance()   
	{   
		if (instance == null)   
		{   
			instance = new CpuFeatures();   
		}   
		return instance;   
	}
	
	private void loadCpuInfo()
	{
		try
		{
			// Open the CPU info file
			InputStream is = new FileInputStream("/proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(ir);

			try
			{
				String line;
				while ((line = br.readLine()) != null)
				{
					// Only lines with exactly one colon followed by a value are used.
					// "processor\t: 0" splits into two parts, while "Features\t:" splits into one
					// part because the trailing empty piece is dropped.
					String[] pair = line.split(":");
					if (pair.length != 2)
						continue;

					String key = pair[0].trim();
					String val = pair[1].trim();

					if ( 0 == key.compareToIgnoreCase(Processor_Architecture) )
					{
						// Only the first character is parsed, so "7" gives 7. A value such as
						// "AArch64" throws NumberFormatException, which stops the loop; the
						// finally block and the outer catch then still apply the defaults.
						String n = val.substring(0, 1);
						mArchitecture = Integer.parseInt(n);
					}
					else if ( 0 == key.compareTo(Processor_Family) )
					{
						// "ARMv7 Processor rev 10 (v7l)" starts with "ARMv" and sets the ARM
						// family. A value shorter than four characters throws and ends parsing the
						// same way.
						if (0 == val.substring(0, 4).compareToIgnoreCase("armv"))
							mCpuFamily = ANDROID_CPU_FAMILY_ARM;
						if (val.contains("v6l"))
							mArchitecture = 6;
					}
					else if ( 0 == key.compareTo(System_Type) )
					{
						if (0 == val.substring(0, 4).compareToIgnoreCase("mips"))
							mCpuFamily = ANDROID_CPU_FAMILY_MIPS;
					}
					else if ( 0 == key.compareTo(Processor_Features) )
					{
						if (val.contains("vfpv3"))
							mHasVfpv3 = true;
						// NEON support also sets VFPv3.
						if (val.contains("neon"))
						{
							mHasVfpv3 = true;
							mHasNeon = true;
						}
					}
					else if ( 0 == key.compareToIgnoreCase(Processor_Family_Intel) )
					{
						// The first digit of "cpu family", for example 6, is recorded; any value
						// above 0 selects x86 in the finally block when no other family was found.
						mCpuFamilyNumber = Integer.parseInt(val.substring(0, 1));
					}
					else if ( 0 == key.compareTo(Processor_Count) )
					{
						// One "processor" line appears per core, so each one increments the count.
						mCpuCount++;
					}					
				}
			}
			finally
			{
				br.close();
				ir.close();
				is.close();
				
				// Defaults run after the streams close, whether parsing finished or threw.
				if (mArchitecture == -1)
					mArchitecture = 5;
				if (mCpuFamily == -1)
				{
					if (mCpuFamilyNumber > 0)
						mCpuFamily = ANDROID_CPU_FAMILY_X86;
				}
			}
		}
		catch (Exception e)
		{
			// Also covers a failure to open the file, where the finally block above was never
			// entered.
			if (mArchitecture == -1)
				mArchitecture = 5;
			
			e.printStackTrace();
		}
	}

	public int getArchitecture()
	{
		return mArchitecture;
	}

	public boolean hasArmv7()
	{
		return mArchitecture >= 7;
	}

	public boolean hasVfpv3()
	{
		return mHasVfpv3;
	}

	public boolean hasNeon()
	{
		return mHasNeon;
	}

	public boolean hasLDREXSTREX()
	{
		return mArchitecture >= 6;
	}
	
	public int getCpuFamily()
	{
		return mCpuFamily;
	}
	
	public int getCpuCount()
	{
		// Reports at least 1 when no "processor" lines were counted.
		return mCpuCount <= 0 ? 1 : mCpuCount;
	}
	
	public static String getCpuName()
	{
		// The NEON name is the result for every case not replaced below, including unknown and
		// MIPS families.
		String cpuname = ARMV7ANEON;
		CpuFeatures features = CpuFeatures.getInstance();
		if (features.getCpuFamily() == CpuFeatures.ANDROID_CPU_FAMILY_ARM)
		{
			if (features.hasArmv7())
			{
				// Example: ARM family with architecture 7 and NEON gives "armeabi-v7a-neon";
				// without NEON it gives "armeabi-v7a". Architecture 6 gives "armeabi".
				cpuname = ARMV7A;
				if (features.hasNeon())
					cpuname = ARMV7ANEON;
			}
			else if (features.hasLDREXSTREX())
			{
				cpuname = ARM;
			}
		}
		else if (features.getCpuFamily() == CpuFeatures.ANDROID_CPU_FAMILY_X86)
		{
			cpuname = X86;
		}
		return cpuname;
	}
}
