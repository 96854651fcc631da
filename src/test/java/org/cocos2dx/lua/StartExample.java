/*
 * Prints version, resource, channel, device and language strings from JniHelper, then starts an
 * Alipay payment and prints what Lua function 7 is given.
 */
package org.cocos2dx.lua;

import PelnoFen.JniHelper;

import org.junit.Test;

/**
 * The README's start command: Robolectric starts MyAppActivity, then this does the Lua side's
 * part and prints what a few JniHelper calls return. Not part of the default test run.
 */
public class StartExample extends LuaTestBase {

    @Test
    public void printWhatLuaGets() throws Exception {
        System.out.println("version: " + JniHelper.get_ver_name() + " (" + JniHelper.get_ver_code() + ")");
        System.out.println("resources: " + JniHelper.get_res_version());
        System.out.println("channel: " + JniHelper.get_channel_code() + " / " + JniHelper.get_ument_channel());
        System.out.println("device: " + JniHelper.get_phone_type() + ", " + JniHelper.get_sys_ver()
                + ", language " + JniHelper.get_locate_lang());
        // The PayTask stub answers every payV2 with resultStatus 6001, so no real payment happens
        // here.
        JniHelper.Alipay_pay("subject=example", 7);
        System.out.println("Alipay answered Lua: " + luaGot(7));
    }
}
