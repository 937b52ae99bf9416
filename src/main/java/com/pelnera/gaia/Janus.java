package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.WebQuery;

/**
 * Accounts: creates the Gaia account of a device and its session key.
 */

public class Janus extends ServiceProvider
{
	public static final String ERROR_REQUEST_INVALID		= "-101";

	// request id values
	public static final int REQUEST_ACCOUNT_CREATE = 7;
	public static final int REQUEST_SESSION_KEY = 8;

	private static final String JANUS_URL = Gaia.SERVER_URL + Gaia.JANUS_SERVICE;

	public Janus(Activity p_activity, Gaia p_gaia)
	{
		super(p_activity, p_gaia);
	}

	// answers the server's code for request 7, the session key or "-1" for request 8
	private String ask_account(String p_request_id, String p_device_id, String p_app_id)
	{
		WebQuery query = new WebQuery( JANUS_URL);
		query.getQueryParameters().put("r", p_request_id);
		query.getQueryParameters().put("u", p_device_id);
		query.getQueryParameters().put("a", p_app_id);
		query.runSynchronous();
		return query.getResponse();
	}

	@Override
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4,
			String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10)
	{
		switch( p_request_id )
		{
			case REQUEST_ACCOUNT_CREATE:
			case REQUEST_SESSION_KEY:
				return ask_account( String.valueOf(p_request_id), p_arg1 /* device_id */, p_arg2 /* app_id */ );

			default:
				break;
		}

		return ERROR_REQUEST_INVALID;
	}
}
