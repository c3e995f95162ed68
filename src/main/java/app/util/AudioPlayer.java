/*
 * Wraps one Android MediaPlayer at a time to play a raw resource or a URI. Each playResource or
 * playUri call releases the previous player before building a new one, and play() then starts it,
 * but only when the ringer is in normal mode. Completion and errors both release the player, and
 * completion also notifies the OnCompleteListener if one is set.
 */
package app.util;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

public class AudioPlayer implements
    android.media.MediaPlayer.OnCompletionListener,
    android.media.MediaPlayer.OnErrorListener
{
  private OnCompleteListener listener;

  protected Context context = null;
  protected android.media.MediaPlayer player = null;
  protected int currentResId = 0;
  protected String currentPath;

  public AudioPlayer( Context context )
  {
    this.context = context;
  }

  public void playResource( int id )
  {
    release();

    // release() has just reset currentResId to 0, so a player is built for every nonzero id,
    // including a repeat of the last one.
    if( currentResId != id )
    {
      // MediaPlayer.create returns null when the resource cannot be opened, and play() then does
      // nothing.
      player = android.media.MediaPlayer.create( context, id );
      if( player != null )
      {
        player.setOnCompletionListener( this );
        player.setOnErrorListener( this );
      }
      currentResId = id;
    }
  }

  public void release()
  {
    currentResId = 0;
    currentPath = null;

    if( player != null )
    {
      player.release();
      player = null;
    }
  }

  public void onCompletion( android.media.MediaPlayer mp )
  {
    release();
    if( listener != null )
    {
      listener.onComplete();
    }
  }

  public boolean onError( android.media.MediaPlayer mp, int what, int extra )
  {
    release();
    return false;
  }

  public void playUri( String uri )
  {
    release();

    if( currentPath == null || !currentPath.equals( uri ) )
    {
      Uri uri_ = Uri.parse( uri );
      player = android.media.MediaPlayer.create( context, uri_ );
      if( player != null )
      {
        player.setOnCompletionListener( this );
        player.setOnErrorListener( this );
      }
      currentPath = uri;
    }
  }

  public void play()
  {
    if( player == null )
      return;

    try
    {
      if( player.isPlaying() )
      {
        player.stop();
      }
      player.prepare();
    }
    catch( Exception e )
    {
    }

    try
    {
      AudioManager audioManager = (AudioManager)context.getSystemService( Context.AUDIO_SERVICE );
      if( audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL )
      {
        player.start();
      }
    }
    catch( Exception e )
    {
    }
  }

  public interface OnCompleteListener
  {
    void onComplete();
  }
}
