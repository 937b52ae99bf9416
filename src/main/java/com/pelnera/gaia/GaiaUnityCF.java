/*
 * A Unity player activity that, when constructed, initializes Gaia, derives the device id and maps
 * a carrier id to a provider class name. It then makes three requests in a row: create an account,
 * get a session key, and fetch the item list, which is passed to the Unity object "UIManager". The
 * device id, session key and carrier fields are static, so every instance shares them and the last
 * constructor's values win. Purchases go through Ricah with this object as listener. The results
 * come back through sendMessage, which forwards status codes 0 to 2 to Unity.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.content.Context;

import com.pelnera.gaia.internals.Log;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity Carrier Frame
 */

public class GaiaUnityCF extends UnityPlayerActivity implements ServiceProvider.ServiceListener
{	
	/**
	 * Sent as the app id on every Janus and Ricah request here, and handed to the four-argument
	 * initInstance so Gaia.m_app_id matches.
	 */
	public static final String GAIA_APPID = "YOUR_GAIA_APP_ID";
	
	/**
	 * Provider names passed to Ricah with each purchase, chosen in the constructor from the
	 * carrier id.
	 */
	private static final String PROVIDERNAME_DUNIA = "com.pelnera.gaia.provider.DuniaProvider";
	private static final String PROVIDERNAME_PLAYPHONE = "com.pelnera.gaia.provider.PlayphoneProvider";
	private static final String PROVIDERNAME_GOOGLEPLAY = "com.pelnera.gaia.provider.GooglePlayProvider";
	private static final String PROVIDERNAME_AIS = "com.pelnera.gaia.provider.AisProvider";
	private static final String PROVIDERNAME_APPLE = "com.pelnera.gaia.provider.AppleProvider";
	
	/**
	 * Carrier ids accepted by the constructor; the chosen id is also sent as text with item and
	 * purchase requests.
	 */
	protected static final int PROVIDER_DUNIA = 2;
	protected static final int PROVIDER_PLAYPHONE_TELKOMSEL = 3;
	protected static final int PROVIDER_PLAYPHONE_SINGTEL = 4;
	protected static final int PROVIDER_GOOGLEPLAY = 5;
	protected static final int PROVIDER_AIS = 6;
	protected static final int PROVIDER_GOOGLEPLAY_JP = 7;
	
	/**
	 * Assigned by a subclass's doInit; the static Unity entry points act only on this instance.
	 */
	protected static GaiaUnityCF g_instance = null;

	public static boolean m_isNetworkAvailable = false;
	
	/**
	 * These fields are static, so they outlive and are shared by every instance of this class.
	 */
	private static  Activity m_activity = null;
	
	private static int m_carrierId = 0;
	private static String m_carrierProvider = "";
	private static String m_deviceID = "";
	private static String m_sessionKey = "";
	
	public GaiaUnityCF(Context p_context,int p_carrierId) 
	{
		super();
		Log.d("Gaia", "GaiaInit : " + p_carrierId);
		
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		m_activity = (Activity)p_context;
		m_carrierId = p_carrierId;
		// The first initialization makes getInstance non-null so that deviceUDID can be called.
		Gaia.initInstance(m_activity);
		String deviceId = Gaia.getInstance().deviceUDID(m_activity); 
		setDeviceID(deviceId);
		// Empty URLs keep the current SERVER_URL. The call also builds a new Gaia that replaces
		// the first one and sets the app id.
		Gaia.initInstance( m_activity , "" , "" , GAIA_APPID);
		
		// Id 4 leaves m_carrierProvider as it was, which is empty unless an earlier instance set
		// it. Any unlisted id clears it to "".
		switch (p_carrierId) 
		{
			case PROVIDER_DUNIA:
				m_carrierProvider = PROVIDERNAME_DUNIA;
				break;
				
			case PROVIDER_PLAYPHONE_TELKOMSEL:	
				m_carrierProvider = PROVIDERNAME_PLAYPHONE;
				break;
			
			case PROVIDER_PLAYPHONE_SINGTEL:	
				break;
			
			case PROVIDER_GOOGLEPLAY:	
				m_carrierProvider = PROVIDERNAME_GOOGLEPLAY;
				break;
			
			case PROVIDER_AIS:	
				m_carrierProvider = PROVIDERNAME_AIS;
				break;
				
			case PROVIDER_GOOGLEPLAY_JP:
				m_carrierProvider = PROVIDERNAME_APPLE;
				break;
				
			default:
				m_carrierProvider = "";
				break;
		}
		
		// The session key has to be stored before getItemList, which sends it.
		createGaiaAccount(deviceId);
		createSessionKey(deviceId);
		getItemList();
	}
	
	public void createGaiaAccount(String p_deviceid)
	{
		// The Janus response is only logged.
		String response = Gaia.getInstance().get_service(Gaia.JANUS_SERVICE).request_for(7,p_deviceid, GAIA_APPID);
		Log.d("Gaia", "createGaiaAccount : " + response);
	}
	
	public void createSessionKey(String p_deviceid)
	{
		String response = Gaia.getInstance().get_service(Gaia.JANUS_SERVICE).request_for(8,p_deviceid,GAIA_APPID);
		Log.d("Gaia", "createSessionKey : " + response);
		// A response of "-1" leaves the stored session key unchanged, so later Ricah requests send
		// the previous key, or "".
		if(!(response.equalsIgnoreCase("-1"))){setSessionKey(response);}
	}
	
	public void buyItem(String p_itemId)
	{
		ServiceProvider ricah = Gaia.getInstance().get_service(Gaia.RICAH_SERVICE);
		// Registering this object as listener routes purchase results into sendMessage;
		// getItemList registers no listener.
		ricah.setListener(this);

		String response = ricah.request_for(1,getDeviceID(),getSessionKey(),GAIA_APPID,p_itemId,m_carrierProvider,String.valueOf(m_carrierId));
		Log.d("Gaia", "buyItem : " + response);
	}
	
	public void getItemList()
	{
		Log.d("Gaia", "getItemList");
		ServiceProvider ricah = Gaia.getInstance().get_service(Gaia.RICAH_SERVICE);

		String response = ricah.request_for(0,getDeviceID(),getSessionKey(),GAIA_APPID,String.valueOf(m_carrierId));
		Log.d("Gaia", "getItemList : " + response);
		// The raw response is passed unchanged to the Unity method receiveItemList on object
		// "UIManager".
		UnityPlayer.UnitySendMessage("UIManager", "receiveItemList", response);
	}
	
	public void setSessionKey(String p_key)
	{
		m_sessionKey = p_key;
		Log.d("Gaia", "setSessionKey : " + m_sessionKey);
	}
	
	public String getSessionKey()
	{
		return m_sessionKey;
	}
	
	public void setDeviceID(String p_key)
	{
		m_deviceID = p_key;
		Log.d("Gaia", "setDeviceID : " + m_deviceID);
	}
	
	public String getDeviceID()
	{
		return m_deviceID;
	}
	
	@Override
	public void cloudMessage(String p_message) {}
	
	@Override
	public void sendMessage(String p_message) 
	{
		Log.d("Gaia", "sendMessage : " + p_message);
		
		// Expects "code:rest". Text with no leading integer makes parseInt throw
		// NumberFormatException. For "1:abc", the code is 1 and the whole string is forwarded.
		String[] parsed = p_message.split(":");
		int response_code = Integer.parseInt(parsed[0]);
		
		// the leading status code decides whether the purchase status goes to Unity
		switch (response_code) 
		{
			case 0:
				UnityPlayer.UnitySendMessage("UIManager", "receivePurchaseStatus", p_message);
				break;
				
			case 1:
				UnityPlayer.UnitySendMessage("UIManager", "receivePurchaseStatus", p_message);
				break;
	
			case 2:
				UnityPlayer.UnitySendMessage("UIManager", "receivePurchaseStatus", p_message);
				break;
				
			// Any other code is dropped without reaching Unity.
			default:
				break;
		}
	}
}
