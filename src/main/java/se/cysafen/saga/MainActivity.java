/*
 * Starts the Capacitor bridge activity with the audio player and APK installer plugins registered,
 * so the web layer can call them.
 */
package se.cysafen.saga;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import se.cysafen.saga.apkinstaller.ApkInstallerPlugin;
import se.cysafen.saga.audioplayer.AudioPlayerPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
      registerPlugin(AudioPlayerPlugin.class);
      registerPlugin(ApkInstallerPlugin.class);
      // Called after both registrations so the bridge it creates includes those plugins.
      super.onCreate(savedInstanceState);
    }
}
