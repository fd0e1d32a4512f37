/*
 * Starts the Capacitor bridge activity with two plugins registered for the script.
 */
package gn.schoolonline.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ApkUpdaterPlugin.class);
        // Enregistrement des exports et sauvegardes : passe par l'explorateur du téléphone.
        registerPlugin(FileSaverPlugin.class);
        // Plugins are registered before super.onCreate, which builds the bridge.
        super.onCreate(savedInstanceState);
    }
}
