package org.cocos2dx.lua;

/**
 * Receives a permission outcome; is_callback is true only when the answer came from the system
 * dialog.
 */
public interface MyPermissionsListener {
    void requestPermissionsResult(Integer request_code, boolean permissions_granted, boolean is_callback);
}
