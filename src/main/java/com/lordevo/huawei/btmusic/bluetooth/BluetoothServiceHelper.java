/*
 * Resolves a display name for a Bluetooth device, preferring the alias from a reflective
 * getAliasName call over getName, and keeps a static remote service handle and context. The static
 * initializer builds a ServiceConnection whose connect callback turns the binder into a
 * RemoteService and then broadcasts the connector action through the stored context, so context
 * has to be set before that callback runs.
 */
package com.lordevo.huawei.btmusic.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import remote.connector.RemoteService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothServiceHelper {

    //远程连接服务的接口
    static RemoteService service;
    static Context context;

    static {
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface wraps the binder in a RemoteService proxy.
                service = RemoteService.Stub.asInterface(binder);
                sendConnectBroadcast();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    /**
     * 通过反射调用getAliasName获取设备别名，取不到时使用getName的结果
     */
    public static String getDeviceAlias(BluetoothDevice device){
        try{
            String name=device.getName();
            try {
                Method aliasMethod = device.getClass().getMethod("getAliasName", new Class[0]);
                if (aliasMethod != null) {
                    // If the alias call returns null, null is returned rather than the getName
                    // result.
                    name = (String) aliasMethod.invoke(device, new Object[0]);
                }
            } catch (NoSuchMethodException ignored) {
            } catch (InvocationTargetException ignored) {
            } catch (IllegalAccessException ignored) {
            }
            return name;
        }catch(Exception e){
            // Reached when getName itself throws, or when the alias result is not a String and the
            // cast fails.
            return "unknown";
        }
    }

    private static void sendConnectBroadcast() {
        Intent intent = new Intent();
        intent.setAction("a2dp.connect.Connector.INTERFACE");
        // Throws NullPointerException if context is still null.
        context.sendBroadcast(intent);
    }
}
