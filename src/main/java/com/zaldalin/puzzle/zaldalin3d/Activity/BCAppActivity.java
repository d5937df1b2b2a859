package com.zaldalin.puzzle.zaldalin3d.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.zaldalin.puzzle.zaldalin3d.IAP.BCIAPManager;

/**
 * The game's activity that hosts the plug-ins. Unity's player activity is not rebuilt here; this
 * keeps only what the plug-ins call: the live instance and the lifecycle calls of the IAP manager.
 */
public class BCAppActivity extends Activity {

    /**
     * Null before the first onCreate and after the live activity is destroyed.
     */
    private static BCAppActivity _instance = null;

    public static BCAppActivity getInstance() {
        return _instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        BCIAPManager.staticResume();
    }

    @Override
    protected void onDestroy() {
        BCIAPManager.staticDestory(this);
        // A newer activity may already have set _instance; only this instance's own entry is
        // cleared.
        if (_instance == this) {
            _instance = null;
        }
        super.onDestroy();
    }
}
