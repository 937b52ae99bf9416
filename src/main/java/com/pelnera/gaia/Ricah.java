/*
 * Sends the item-list and purchase requests to the Gaia server, one synchronous WebQuery per call,
 * and returns the response body as text. request_for maps its positional arguments onto each
 * query's parameters. Unknown ids answer ERROR_REQUEST_INVALID. A purchase's answer is also handed
 * to the listener that ServiceProvider holds before it is returned.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.WebQuery;

/**
 * Items and purchases.
 */

public class Ricah extends ServiceProvider
{
	public static final String ERROR_REQUEST_INVALID		= "-101";

	// request id values
	public static final int REQUEST_ITEMLIST_GET = 0;
	public static final int REQUEST_ITEM_PURCHASE = 1;

	/**
	 * Computed once, when the class is initialised, so Gaia.SERVER_URL must already be set before
	 * Ricah is first used; a later change to SERVER_URL never reaches this value.
	 */
	private static final String RICAH_URL = Gaia.SERVER_URL + Gaia.RICAH_SERVICE;

	public Ricah(Activity p_activity, Gaia p_gaia)
	{
		super(p_activity, p_gaia);
	}

	private String get_item_list(String p_device_id, String p_session_key, String p_app_id, String p_carrier_id)
	{
		WebQuery query = new WebQuery( RICAH_URL);
		query.getQueryParameters().put("r", "0");
		query.getQueryParameters().put("u", p_device_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("f", p_carrier_id);
		query.runSynchronous();
		return query.getResponse();
	}

	// the purchase status also goes to the listener
	private String purchase_item(String p_device_id, String p_session_key, String p_app_id,
			String p_item_id, String p_provider, String p_carrier_id)
	{
		WebQuery query = new WebQuery( RICAH_URL);
		query.getQueryParameters().put("r", "1");
		query.getQueryParameters().put("u", p_device_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("a", p_app_id);
		// Item, provider and carrier travel together in the single f parameter, joined by '|'; for
		// example "sword", "5" and "0" give "sword|5|0".
		query.getQueryParameters().put("f", p_item_id + "|" + p_provider + "|" + p_carrier_id);
		query.runSynchronous();

		String response = query.getResponse();
		// Only purchases reach the listener. With no listener set, the answer is simply returned.
		if( m_listener != null )
			m_listener.sendMessage(response);
		return response;
	}

	@Override
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4,
			String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10)
	{
		switch( p_request_id )
		{
			case REQUEST_ITEMLIST_GET:
				return get_item_list( p_arg1 /* device_id */, p_arg2 /* session_key */, p_arg3 /* app_id */, p_arg4 /* carrier_id */ );

			case REQUEST_ITEM_PURCHASE:
				return purchase_item( p_arg1 /* device_id */, p_arg2 /* session_key */, p_arg3 /* app_id */,
						p_arg4 /* item_id */, p_arg5 /* provider */, p_arg6 /* carrier_id */ );

			default:
				break;
		}

		return ERROR_REQUEST_INVALID;
	}
}
