/*
 * Hooks that MainActivity forwards to each of its responses implementing this interface, in the
 * order of its response list. A true result from onKeyDown means the key was consumed; the
 * activity's own handling runs only if every callback returns false.
 */
package com.lanbero.gamesdk.common.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * A response that follows the start activity's lifecycle.
 */
public interface ActivityCallback {
    void onCreate(Bundle savedInstanceState);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onDestroy();
}
