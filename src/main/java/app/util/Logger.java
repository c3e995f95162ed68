/*
 * Appends formatted log lines to milero.log under a directory set at runtime, and writes nothing
 * until setLogDir has been called. Each level method drops null or empty messages, builds a line
 * with formatLine and passes it to writeToFile, which needs mounted external storage. A new, empty
 * file first gets a header with device build fields and the version given to setVersion.
 */
package app.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger
{

  private static String logDir;
  private static String appVersion;
  /**
   * Indexed by level: 0 verbose, 1 debug, 2 info, 3 warn, 4 error.
   */
  private static final String[] levels = { "V", "D", "I", "W", "E" };

  static
  {
    logDir = null;
  }

  public static void debug( String tag, String message )
  {
    // Every level method shares this guard, so empty text and an unset directory are silently
    // ignored.
    if( message == null || message.length() < 1 || logDir == null )
      return;

    message = formatLine( 1, tag, message );
    writeToFile( message );
  }

  /**
   * dirPath is used as a raw prefix ("milero.log" is appended directly), so it must end with a
   * separator.
   */
  /** The same as debug, under the name some callers use. */
  public static void log( String tag, String message )
  {
    debug( tag, message );
  }

  public static boolean setLogDir( String dirPath )
  {
    File f = new File( dirPath );
    if( !f.exists() )
      f.mkdirs();

    // logDir is set even when mkdirs fails; writeToFile later creates the parent folder itself.
    logDir = dirPath;
    if( logDir == null )
    {
      return false;
    }
    return true;
  }

  public static void setVersion( String version )
  {
    appVersion = version;
  }

  public static void verbose( String tag, String message )
  {
    if( message == null || message.length() < 1 || logDir == null )
      return;

    message = formatLine( 0, tag, message );
    writeToFile( message );
  }

  public static void warn( String tag, String message )
  {
    if( message == null || message.length() < 1 || logDir == null )
      return;

    message = formatLine( 3, tag, message );
    writeToFile( message );
  }

  public static void info( String tag, String message )
  {
    if( message == null || message.length() < 1 || logDir == null )
      return;

    message = formatLine( 2, tag, message );
    writeToFile( message );
  }

  private static String timestamp()
  {
    // Locale.US keeps the digits ASCII whatever the device locale.
    SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss",
        Locale.US );
    Date time = new Date( System.currentTimeMillis() );
    return format.format( time.getTime() );
  }

  public static void error( String tag, String message )
  {
    if( message == null || message.length() < 1 || logDir == null )
      return;

    message = formatLine( 4, tag, message );
    writeToFile( message );
  }

  private static String formatLine( int level, String tag, String message )
  {
    StringBuilder builder = new StringBuilder();
    // A warn call with tag Net and message timeout yields "W <timestamp> Net timeout" followed by
    // a newline.
    builder.append( levels[ level ] );
    builder.append( " " ).append( timestamp() );
    builder.append( " " ).append( tag );
    builder.append( " " ).append( message ).append( "\n" );
    return builder.toString();
  }

  private static void writeToFile( String message )
  {
    String state = Environment.getExternalStorageState();
    if( !Environment.MEDIA_MOUNTED.equals( state ) )
    {
      return;
    }
    try
    {
      File logFile = new File( logDir + "milero.log" );
      if( !logFile.exists() )
      {
        // Only the parent folder is made here; FileWriter in append mode creates the file.
        logFile.getParentFile().mkdirs();
      } else if( logFile.isDirectory() )
      {
        // File.delete removes a directory only when it is empty.
        logFile.delete();
      }
      FileWriter writer = new FileWriter( logFile, true );
      // Read after the writer opens, so a freshly created file reports 0 and gets the header.
      long file_length = logFile.length();
      if( file_length == 0 )
      {
        writer.write( "==============================================\n" );
        writer.write( "Device: " + Build.DEVICE + "\n" );
        writer.write( "Board: " + Build.BOARD + "\n" );
        writer.write( "Brand: " + Build.BRAND + "\n" );
        writer.write( "CPU_abi: " + Build.CPU_ABI + "\n" );
        writer.write( "Display: " + Build.DISPLAY + "\n" );
        writer.write( "Host: " + Build.HOST + "\n" );
        writer.write( "ID: " + Build.ID + "\n" );
        writer.write( "Model: " + Build.MODEL + "\n" );
        writer.write( "Product: " + Build.PRODUCT + "\n" );
        writer.write( "Tags: " + Build.TAGS + "\n" );
        writer.write( "Fingerprint: " + Build.FINGERPRINT + "\n" );
        writer.write( "SDK: " + Build.VERSION.SDK + "\n" );
        writer.write( "- - - - - - - - - - - - - - - - - -\n" );
        writer.write( "Version: " + appVersion + "\n" );
        writer.write( "================================================\n" );
        // The length is read again so that the size check below counts the header too.
        file_length = FileUtils.getFileLength( logDir + "milero.log" );
      }
      // Past 102400 bytes (100 KiB), the log moves to milero_last.log, replacing the old one.
      // The message that triggered rotation is not written.
      if( file_length > 102400L )
      {
        File old_ = new File( logDir + "milero_last.log" );
        if( old_.exists() )
        {
          FileUtils.deleteTree( old_ );
        }
        // The file is renamed while the writer is still open; the next call starts a new
        // milero.log.
        logFile.renameTo( old_ );
      } else
      {
        writer.write( message );
      }
      writer.close();
    } catch( IOException e )
    {
      e.printStackTrace();
    }
  }
}
