/*
 * Registers both custom plugins before super.onCreate, which starts the bridge that loads them.
 */
package com.quadelia.memo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(StudyStorePlugin.class);
        registerPlugin(LocalKeysPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
