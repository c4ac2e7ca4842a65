/*
 * Static helpers returning a fixed version string and the device's ANDROID_ID read from secure
 * system settings.
 */
package cards.digitalstar.digitalstarcards;

import android.content.Context;
import android.provider.Settings;

public class DSUtils {

    public static String getVersionCode(){
        return "3.0.1";
    }

    public static String generateDeviceID(Context context ){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
