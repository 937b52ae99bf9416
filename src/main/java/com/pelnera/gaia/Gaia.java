/*
 * Keeps one process-wide Gaia object that builds one of each of the eight service objects against
 * the current activity and hands them out by case-insensitive name. initInstance must run first:
 * it stores the activity before constructing the instance, because the service fields are
 * initialized from g_activity during construction, and getInstance returns null until then. The
 * same call turns debug logging on or off from a boolean in the application's manifest meta-data.
 * The class also derives a device identifier by mixing hashes of the telephony device id, the
 * Wi-Fi MAC address and ANDROID_ID, and shows or hides a blocking progress dialog on the UI
 * thread.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.pelnera.gaia.internals.Log;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Instance of Gaia library integrated with application.
 */

public class Gaia
{
	/**
	 * Names of services.
	 */
	public static final String JANUS_SERVICE = "janus";
	/**
	 * Like JANUS_SERVICE, these names are compared case-insensitively in get_service, and
	 * Hephaestus appends its name to SERVER_URL to build its endpoint.
	 */
	public static final String HESPERIA_SERVICE = "hesperia";
	public static final String RICAH_SERVICE = "ricah";
	public static final String AGON_SERVICE = "agon";
	public static final String ICHNAEA_SERVICE = "ichnaea";
	public static final String HESTIA_SERVICE = "hestia";
	public static final String IRIS_SERVICE = "iris";
	public static final String HEPHAESTUS_SERVICE = "hephaestus";


	/**
	 * Activity of application.
	 */
	public static Activity g_activity;
	
	/**
	 * Replaced by the four-argument initInstance; Hephaestus reads it on every request and sends
	 * it as the "a" parameter.
	 */
	public static String m_app_id = "gaia_app_default";
	/**
	 * Ends in a slash so that appending a service name gives a path below it, as Hephaestus does
	 * with "hephaestus".
	 */
	public static String SERVER_URL = "http://203.0.113.10/v6/";
	public static String SERVER_URL_DEBUG = "http://203.0.113.10/v6/";
    /**
     * Key of a boolean manifest meta-data entry that initInstance reads to set the debug mode.
     */
    private static final String META_GAIA_DEBUG = "debugMode";
	
    /**
     * Only read or written inside runnables posted to the UI thread, so showDialog and hideDialog
     * never touch it from two threads.
     */
    private ProgressDialog m_dialog;

    /**
     * These initializers run inside the private constructor and read g_activity, so it must be
     * assigned before new Gaia(); each service also gets this instance as its owner.
     */
    private Janus m_janus = new Janus(Gaia.g_activity, this);
	private Hesperia m_hesperia = new Hesperia(Gaia.g_activity, this);
	private Ricah m_ricah = new Ricah(Gaia.g_activity, this);
	private Agon m_agon = new Agon(Gaia.g_activity, this);
	private Hestia m_hestia = new Hestia(Gaia.g_activity, this);
	private Iris m_iris  = new Iris(Gaia.g_activity, this);
	private Ichnaea m_ichnaea  = new Ichnaea(Gaia.g_activity, this);
	private Hephaestus m_hephaestus  = new Hephaestus(Gaia.g_activity, this);
    

	/**
	 * Initializer + singleton constructor.
	 */
	public static void initInstance(Activity p_activity)
	{
		
		// Checked before any static field changes, so a rejected call leaves the previous activity
		// and instance in place.
		if( p_activity == null )
			throw new IllegalArgumentException("Gaia: No activity defined for initialization.");
		
		g_activity = p_activity;
		// Every call builds a fresh Gaia, with fresh services, and replaces the earlier singleton.
		g_instance = new Gaia();
        boolean isDebugEnabled = false;
		
        try 
        {
            // The GET_META_DATA flag is what makes metaData filled in; without it the debug flag
            // would always read false.
            ApplicationInfo ai = g_activity.getPackageManager().getApplicationInfo(g_activity.getPackageName(), PackageManager.GET_META_DATA);            
            // metaData is null when the manifest declares no meta-data, and getBoolean gives false
            // for a missing key, so both cases leave debug off.
            isDebugEnabled = ai.metaData != null && ai.metaData.getBoolean(META_GAIA_DEBUG);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
             // On failure isDebugEnabled keeps its false default.
             Log.e("gaia", "NameNotFoundException", e);
        }
        // Runs on every initialization, so a later initInstance overrides an earlier
        // setDebuggable.
        Log.setDebugMode(isDebugEnabled);
		
	}
	
	/**
	 * Takes the servers' addresses, in the form of SERVER_URL; an empty one keeps the built-in
	 * address. The services read SERVER_URL when Gaia first starts in the process.
	 */
	public static void initInstance(Activity p_activity, String p_releaseUrl, String p_debugUrl)
	{
		// length() is called on both URLs, so null is not accepted. SERVER_URL has to be set
		// before the instance is built, because the services are created there.
		if( p_releaseUrl.length() > 0 )
			SERVER_URL = p_releaseUrl;
		if( p_debugUrl.length() > 0 )
			SERVER_URL_DEBUG = p_debugUrl;
		Gaia.initInstance( p_activity );
	}
	
	/**
	 * The app id is assigned only after the instance and its services exist. Hephaestus still sees
	 * it because it reads Gaia.m_app_id at request time.
	 */
	public static void initInstance(Activity p_activity, String p_releaseUrl, String p_debugUrl, String p_app_id)
	{
		Gaia.initInstance(p_activity, p_releaseUrl, p_debugUrl );
		Gaia.m_app_id = p_app_id;		
	}
	/**
	 * Returns the release address, even when a debug address was configured.
	 */
	public String check_Gaia_Server_Url()
	{
		return SERVER_URL;
	}
	
	/**
	 * The single Gaia instance.
	 */
	private static Gaia g_instance;

	/**
	 * Returns null until initInstance has run.
	 */
	public static Gaia getInstance()
	{
		return g_instance;
	}
	
	/**
	 * Stays in effect only until the next initInstance reapplies the manifest flag.
	 */
	public static void setDebuggable()
	{
		Log.setDebugMode( true );
	}
	
	public static void setDebugServer()
	{
		Log.setDebugServer( true );
	}
	
	public static boolean isGaiaDebug()
	{
		return Log.isDebugMode();
	}
	
	/**
	 * Builds a 128-bit UUID. The high half is androidId's hash shifted into the upper 32 bits,
	 * ORed with the hash of the MAC's SHA-256 hex. The low half is the device id's hash shifted
	 * up, ORed with the raw MAC string's hash. Each int hash is sign-extended before the OR, so a
	 * negative low hash such as -1 sets all 64 bits and hides the shifted part.
	 */
	public String deviceUDID(Activity mainActivity) 
    {
		 TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		 // Prefixing "" turns a null result into the text "null", so the hashing steps below never
		 // receive null.
		 final String tmDevice = "" + tm.getDeviceId();
		 final String tmMACAddress = "" + getDeviceMacAddress(mainActivity);
		 final String androidId = "" + android.provider.Settings.Secure.getString(mainActivity.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
		
		 //use sha-256 hashing algorithm to generate UUID
		 String hexMACString = generateSHA256Hash(tmMACAddress);
		 
		 // No UUID version or variant bits are set; toString just prints the two longs as hex
		 // groups.
		 UUID deviceId = new UUID((long) androidId.hashCode() << 32 | hexMACString.hashCode(), (long) tmDevice.hashCode() << 32 | tmMACAddress.hashCode());
		 
		 return deviceId.toString();
    }
	
	/**
	 * Returns 64 lowercase hex characters for the bytes of strData in the platform default
	 * charset. If the digest fails, it returns whatever was built so far, possibly empty.
	 */
	private String generateSHA256Hash(String strData) 
    {
          StringBuffer hexString = new StringBuffer("");
           try
	       {
	        	MessageDigest digest = MessageDigest.getInstance("SHA-256");
	            byte[] hash = digest.digest(strData.getBytes());
	
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff stops sign extension: byte -1 gives "ff", not "ffffffff".
                String hex = Integer.toHexString(0xff & hash[i]);
                // Pads single-digit bytes so every byte takes two characters, e.g. 0x0a becomes
                // "0a".
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
        }
        catch (Exception e)	      
        {
        	Log.e("*Gaia generateSHA256Hash", "Error", e);
            return hexString.toString();
        }
        return hexString.toString();
    }
	
	private String getDeviceMacAddress(Activity main_activity)
	{
		WifiManager wifiManager = (WifiManager)main_activity.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}
	
	/**
	 * Private, so only initInstance creates instances.
	 */
	private Gaia(){}
	
	/**
	 * Each call creates a new dialog and overwrites m_dialog. Calls should pair one-to-one with
	 * hideDialog, which dismisses only the latest one.
	 */
	public void showDialog()
	{
		g_activity.runOnUiThread(new Runnable()
		{			
			public void run()
			{
				m_dialog = new ProgressDialog(g_activity);
				// Not cancelable by the user, so only hideDialog closes it.
				m_dialog.setCancelable(false);
				m_dialog.setIndeterminate(true);
				m_dialog.show();
			}
		});
	}
	
	public void hideDialog()
	{
		g_activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// Makes extra hideDialog calls harmless.
				if(m_dialog != null)
				{
					m_dialog.dismiss();
					m_dialog = null;		
				}
			}
		});
	}
	
	/**
	 * Get required service.
	 * 
	 * @param p_service - service name, e.g. {@link #JANUS_SERVICE}, {@link #RICAH_SERVICE}.
	 * @return Service, or null if the name is unknown.
	 */
	public ServiceProvider get_service(String p_service)
	{
		// Names are tested in order. An unknown name yields null, and a null name throws, because
		// equalsIgnoreCase is called on it.
		return 
			p_service.equalsIgnoreCase(JANUS_SERVICE)       ? m_janus:
			p_service.equalsIgnoreCase(HESPERIA_SERVICE)    ? m_hesperia:
			p_service.equalsIgnoreCase(RICAH_SERVICE)	    ? m_ricah:
			p_service.equalsIgnoreCase(HESTIA_SERVICE)	    ? m_hestia:
			p_service.equalsIgnoreCase(AGON_SERVICE)	    ? m_agon:
			p_service.equalsIgnoreCase(IRIS_SERVICE)	    ? m_iris:
			p_service.equalsIgnoreCase(ICHNAEA_SERVICE)	    ? m_ichnaea:
			p_service.equalsIgnoreCase(HEPHAESTUS_SERVICE)	? m_hephaestus:
			null;
	}
	
	
	
}
