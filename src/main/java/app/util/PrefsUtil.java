/*
 * Gives static access to a single private SharedPreferences file named SharePrefs, opened once by
 * init with the Application. Before init, every getter returns its default and every setter does
 * nothing. Each put or remove commits at once through one shared Editor. A getter that finds a
 * value stored under another type removes that key, logs it and returns the default.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil
{
   private SharedPreferences prefs;
   private SharedPreferences.Editor editor;
   private static PrefsUtil instance;

   private PrefsUtil ( Application app )
   {
      openPrefs( app );
   }

   public static void init ( Application app )
   {
      // Later init calls are ignored, so the first Application passed in stays bound.
      if( instance == null )
      {
         instance = new PrefsUtil( app );
      }
   }

   private void openPrefs ( Application app )
   {
      prefs = app.getSharedPreferences( "SharePrefs", Context.MODE_PRIVATE );
      editor = prefs.edit();
   }

   public static boolean getBoolean ( String key, boolean defaultValue )
   {
      if( instance != null )
      {
         try
         {
            // On ClassCastException this assignment never happens, so the caller's default is
            // returned.
            defaultValue = instance.prefs.getBoolean( key, defaultValue );
         }
         catch( ClassCastException e )
         {
            instance.editor.remove( key );
            // commit writes synchronously on the calling thread.
            instance.editor.commit();
            Logger.verbose( "SharedPrefsUtil", e.getMessage() );
         }
      }

      return defaultValue;
   }

   public static void putBoolean ( String key, boolean value )
   {
      if( instance != null )
      {
         instance.editor.putBoolean( key, value );
         instance.editor.commit();
      }
   }

   public static void putString ( String key, String value )
   {
      if( instance != null )
      {
         instance.editor.putString( key, value );
         instance.editor.commit();
      }
   }

   public static String getString ( String key, String defaultValue )
   {
      if( instance != null )
      {
         try
         {
            defaultValue = instance.prefs.getString( key, defaultValue );
         }
         catch( ClassCastException e )
         {
            instance.editor.remove( key );
            instance.editor.commit();
            Logger.verbose( "SharedPrefsUtil", e.getMessage() );
         }
      }

      return defaultValue;
   }

   public static void putInt ( String key, int value )
   {
      if( instance != null )
      {
         instance.editor.putInt( key, value );
         instance.editor.commit();
      }
   }

   public static void putFloat ( String key, float value )
   {
      if( instance != null )
      {
         instance.editor.putFloat( key, value );
         instance.editor.commit();
      }
   }

   public static int getInt ( String key, int defaultValue )
   {
      if( instance != null )
      {
         try
         {
            // A key holding a non-int value, such as a string, lands in the catch and is deleted.
            defaultValue = instance.prefs.getInt( key, defaultValue );
         }
         catch( ClassCastException e )
         {
            instance.editor.remove( key );
            instance.editor.commit();
            Logger.verbose( "SharedPrefsUtil", e.getMessage() );
         }
      }

      return defaultValue;
   }

   public static void remove ( String key )
   {
      if( instance != null )
      {
         instance.editor.remove( key );
         instance.editor.commit();
      }
   }

   public static void clearPrefs ()
   {
      // is_new is read before the clear and written back afterwards, so it is the one key that
      // survives; before init it reads false and the write does nothing.
      boolean has_newer_version = getBoolean( "is_new", false );
      if( instance != null )
      {
         instance.editor.clear().commit();
      }
      putBoolean( "is_new", has_newer_version );
   }
}
