/*
 * Finds the device's Wi‑Fi MAC address and caches it in the "xsbusisdk_common" preferences.
 * getMacAddress returns a stored value first. Otherwise it picks a source by Android version: the
 * sysfs file before Nougat, or the network interface list from Nougat through Pie. Every method
 * swallows all errors and falls back to "".
 */
package app.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.valrera.android.sdk.utils.AesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceMacUtil {
    public static String getMacFromNetwork(){
        String mac = "";
        try{
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface networkInterface : networkInterfaces){
                // WLAN网卡是"wlan0"表示的网卡
                if(!networkInterface.getName().equalsIgnoreCase("wlan0")){
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if(address == null){
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for(byte aByte : address){
                    // For a negative byte %02X prints its unsigned value, so the bytes 0x0A and
                    // 0xAB become "0A:AB:" before the trailing colon is removed.
                    buf.append(String.format("%02X:", aByte));
                }
                if(buf.length() > 0){
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch(Throwable e){}
        return mac;
    }

    public static String readMacFromSysFile(){
        String mac = "";
        // An empty file makes readLine return null rather than "".
        try(BufferedReader reader = new BufferedReader(new FileReader(new File("/sys/class/net/wlan0/address")))){
            // Reads just the first line; any error leaves mac as "".
            mac = reader.readLine();
        } catch(Throwable e){}
        return mac;
    }

    public static String getMacAddress(Context context){
        String mac = "";
        try{
            SharedPreferences pref = context.getSharedPreferences("xsbusisdk_common", Context.MODE_PRIVATE);
            // The preference key is produced by AesUtils at runtime, and the same call is repeated
            // when the value is saved.
            mac = pref.getString(AesUtils.decrypt("7WtGipdZEsf4ocWP/rqW4Q","key_abu"), "");
            if(TextUtils.isEmpty(mac)){
                // Below Nougat the sysfs file is read, from Nougat through Pie (API 24–28) the
                // interface list is used, and on later versions mac stays "".
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                    mac = readMacFromSysFile();
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
                    mac = getMacFromNetwork();
                }
                // Only a non-empty address is cached, so an empty or null result is looked up
                // again on the next call; commit writes synchronously.
                if(!TextUtils.isEmpty(mac)){
                    pref.edit().putString(AesUtils.decrypt("7WtGipdZEsf4ocWP/rqW4Q","key_abu"), mac).commit();
                }
            }
        } catch(Throwable e){}
        return mac;
    }
}
