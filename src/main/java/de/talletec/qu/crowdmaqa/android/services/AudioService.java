/*
 * Bound service that owns a single MediaPlayer, created in onCreate for the music stream with a
 * partial wake lock, and registers itself as that player's prepared, completion and error
 * listener. Binding hands back an AudioBinder, and unbinding stops and releases the player. Errors
 * reset the player, and completion resets it only when playback position is past zero.
 */
package de.talletec.qu.crowdmaqa.android.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    private MediaPlayer mp;
    private final IBinder binder = new AudioBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (mp.getCurrentPosition() > 0) {
            player.reset();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mp = new MediaPlayer();
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion as well.
        player.reset();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {}

    @Override
    public boolean onUnbind(Intent intent) {
        mp.stop();
        mp.release();
        // Returning false means onRebind is not called when a client later binds again.
        return false;
    }

    public final class AudioBinder extends Binder {}
}
