/*
 * Drives JniHelper's microphone and location calls the way Lua would and checks the string each
 * Lua function id receives. Each test calls a JniHelper entry with one or two Lua ids, plays the
 * user's reply to any permission dialog through answer(), and then reads luaGot or luaCalls for
 * those ids. Request code 10004 goes with RECORD_AUDIO and 10003 with ACCESS_FINE_LOCATION.
 * Location fixes come from the shadowed LocationManager, either as a last known location or as a
 * pushed update.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PelnoFen.JniHelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class PermissionLocationTest extends LuaTestBase {
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Stands in for the system dialog. It fails unless the activity last asked for the same
     * permission, though only the first entry is compared. On GRANTED it grants the permission in
     * the shadow application, so later checks see it, and then it delivers the result to the
     * activity.
     */
    private void answer(int requestCode, String[] permissions, int result) {
        assertEquals(permissions[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(requestCode, permissions, new int[]{result});
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void microphoneHeldGrantedOrDenied() throws Exception {
        assertFalse(JniHelper.checkPermissions(10004));
        JniHelper.is_audio_open_permission(101);
        answer(10004, AUDIO, PackageManager.PERMISSION_DENIED);
        // The first field tells whether the microphone is held and the second whether a dialog was
        // asked for. Denied after asking gives false,true, granted after asking gives true,true,
        // and already held with no dialog gives true,false.
        assertEquals("false,true", luaGot(101));

        JniHelper.is_audio_open_permission(102);
        answer(10004, AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals("true,true", luaGot(102));

        assertTrue(JniHelper.checkPermissions(10004));
        // Holding RECORD_AUDIO does not satisfy code 10003.
        assertFalse(JniHelper.checkPermissions(10003));
        JniHelper.is_audio_open_permission(103);
        assertEquals("true,false", luaGot(103));
    }

    @Test
    public void locationGrantedWithAKnownLocation() throws Exception {
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, location(30.5, 114.25));
        JniHelper.open_location(111, 112);
        answer(10003, LOCATION, PackageManager.PERMISSION_GRANTED);
        assertEquals("true", luaGot(112));
        // The fix is reported as latitude, then longitude.
        assertEquals("30.5,114.25", luaGot(111));
    }

    @Test
    public void locationWaitsForTheFirstUpdateWhenNoneIsKnown() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        JniHelper.open_location(121, 122);
        assertEquals("true", luaGot(122));
        // With no last known fix, the coordinates arrive only with the first update sent to the
        // registered listener, while the status is already true.
        assertTrue(luaCalls(121).isEmpty());
        locationManager().simulateLocation(location(1.5, 2.5));
        assertEquals("1.5,2.5", luaGot(121));
    }

    @Test
    public void locationServicesOffOrPermissionDenied() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        locationManager().setLocationEnabled(false);
        JniHelper.open_location(131, 132);
        assertEquals("false", luaGot(132));

        shadowOf(activity.getApplication()).denyPermissions(LOCATION);
        JniHelper.open_location(141, 142);
        answer(10003, LOCATION, PackageManager.PERMISSION_DENIED);
        assertEquals("false", luaGot(142));
        // With services off, no dialog is asked for and the status is false at once. In neither
        // failure does a coordinates id get any call.
        assertTrue(luaCalls(131).isEmpty() && luaCalls(141).isEmpty());
    }
}
