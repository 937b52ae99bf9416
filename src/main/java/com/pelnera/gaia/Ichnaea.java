package com.pelnera.gaia;

import android.app.Activity;

/**
 * A service that knows no request yet: every id is answered with {@link #ERROR_REQUEST_INVALID}.
 */

public class Ichnaea extends ServiceProvider
{
	public static final String ERROR_REQUEST_INVALID		= "-101";

	public Ichnaea(Activity p_activity, Gaia p_gaia)
	{
		super(p_activity, p_gaia);
	}

	@Override
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4,
			String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10)
	{
		return ERROR_REQUEST_INVALID;
	}
}
