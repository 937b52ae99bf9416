package com.pelnera.gaia;

import android.app.Activity;

import java.util.Arrays;

/**
 * A Gaia service: answers requests by id, mostly by asking the Gaia server.
 */

public abstract class ServiceProvider
{
	/**
	 * Receives what a service reports later than its answer.
	 */
	public interface ServiceListener
	{
		public void cloudMessage(String p_message);
		public void sendMessage(String p_message);
	}

	protected ServiceListener m_listener;
	private Activity m_activity;

	public ServiceProvider(Activity p_activity, Gaia p_gaia)
	{
		m_activity = p_activity;
	}

	public Activity getActivity()
	{
		return m_activity;
	}

	public void setListener(ServiceListener p_listener)
	{
		m_listener = p_listener;
	}

	public abstract String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4,
			String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10);

	/**
	 * The same request with fewer arguments; the rest are null.
	 */
	public String request_for(int p_request_id, String... p_args)
	{
		String[] args = Arrays.copyOf(p_args, 10);
		return request_for(p_request_id, args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9]);
	}
}
