/*
 * Wraps the platform calls that check for, launch or install another app and open URLs, all
 * through one context stored by init. Every static method reads that context, so init must run
 * before any of them; DSManager.init does this.
 */
package cards.digitalstar.digitalstarcards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

class DSLauncher 
{
    private static DSLauncher m_instance = null;
    private DSLauncher(){}
    
    /**
     * Set only by init; every lookup and launch below goes through it.
     */
    private Context m_context;

    public static synchronized DSLauncher getInstance()
    {
        if(m_instance == null)
            m_instance = new DSLauncher();
        return m_instance;
    }
    
    public static void init(Context context)
    {
        getInstance().m_context = context;
    }
    
    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that exception is the
     * only path that returns false.
     */
    public static boolean isDSCardsInstalled(String packageName) 
    {
        PackageManager pm = getInstance().m_context.getPackageManager();
        boolean app_installed = false;
        try 
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) 
        {
            app_installed = false;
        }
        return app_installed;
    }
    
    /**
     * Does nothing when the package has no launch intent, as when it is absent or has no launcher
     * activity.
     */
    public static void openPackage(String packageName)
    {
        PackageManager pm = getInstance().m_context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if(launchIntent != null)
            getInstance().m_context.startActivity(launchIntent);
    }
    
    /**
     * Tries the market scheme first; if no activity can handle it, falls back to the store's https
     * page. A failure of the fallback start is not caught here.
     */
    public static void installPackage(String packageName)
    {
        try 
        {
            Uri startUrl = Uri.parse(DSConstants.MARKET_URL + packageName);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, startUrl);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getInstance().m_context.startActivity(launchIntent);
        }
        catch(ActivityNotFoundException ex)
        {
            Uri startUrl = Uri.parse(DSConstants.GOOGLE_PLAY_URL + packageName);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, startUrl);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getInstance().m_context.startActivity(launchIntent);
        }
    
    }
    
    /**
     * When no app can view the URL the ActivityNotFoundException is swallowed, so callers get no
     * sign that nothing opened.
     */
    public static void openURL(String url)
    {
        try
        {
            Uri startUrl = Uri.parse(url);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, startUrl);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getInstance().m_context.startActivity(launchIntent);
        }
        catch(ActivityNotFoundException ex)
        {

        }
    }
}
