/*
 * Gives Unity static entry points: doInit builds the single carrier frame on the activity's UI
 * thread, and purchaseItem and getItems forward to it. If initialization has not finished or has
 * failed, they only log.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.content.Context;

import com.pelnera.gaia.internals.Log;

public class GaiaUnity_GooglePlay extends GaiaUnityCF
{
	protected GaiaUnity_GooglePlay( Context p_context, int p_carrierId )
	{
		super(p_context,p_carrierId);
	}
	
	/**
	 * Returns at once; construction, including its network requests, runs later on the UI thread.
	 * Calling it again after success does nothing.
	 */
	public static void doInit(final Context p_context , final int p_carrierId)
	{ 
		((Activity)p_context).runOnUiThread( 
				new Runnable()
				{
					public void run()
					{
						try 
						{
							if( g_instance == null )
							{
								// If the constructor throws, the exception is logged and
								// g_instance stays null, so later doInit calls retry.
								g_instance = new GaiaUnity_GooglePlay(p_context,p_carrierId);
							}
						}
						catch(Exception e) { Log.e("Gaia", "GaiaInit failed", e); }
					}
				});
	}
	
	public static void purchaseItem(String p_itemId)
	{
		// Calls made before doInit's runnable has finished find g_instance null and only log.
		if( g_instance != null )
		{
			g_instance.buyItem(p_itemId);
		}
		else
		{
			Log.d("Gaia", "g_instance null");
		}
	}
	
	public static void getItems()
	{
		if( g_instance != null )
		{
			g_instance.getItemList();
		}
		else
		{
			Log.d("Gaia", "g_instance null");
		}
	}
}
