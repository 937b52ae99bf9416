/*
 * Sends leaderboard and Facebook-linked requests to the endpoint formed by SERVER_URL plus
 * "hephaestus". request_for switches on a request id, passes positional arguments to one private
 * method per id, and returns its response text. Each method builds a WebQuery whose "r" parameter
 * equals the request id, packs several values into a "|"-joined "f" parameter, runs it with
 * runSynchronous and reads the response. Ids 0 and 1 return fixed text without any request, and
 * unknown ids return ERROR_REQUEST_INVALID.
 */
package com.pelnera.gaia;

import android.app.Activity;

import com.pelnera.gaia.internals.WebQuery;

public class Hephaestus extends ServiceProvider
{
	public static final String ERROR_NONE					= "0";
	/**
	 * Returned by request_for for any id outside 0 to 10.
	 */
	public static final String ERROR_REQUEST_INVALID		= "-101";
	
	// request id values
	public static final int REQUEST_FACEBOOK_CREATE = 0;
	/**
	 * Each id equals the "r" value its method sends; for example, REQUEST_FB_GLOBAL_SCORELIST (7)
	 * sends r=7.
	 */
	public static final int REQUEST_FACEBOOK_LINK = 1;
	public static final int REQUEST_FACEBOOK_LOGIN = 2;
	public static final int REQUEST_SCORELIST_FBFRIEND_GET = 3;
	public static final int REQUEST_FB_SCORES_RANK_GET = 4;
	public static final int REQUEST_FB_INVITABLE_FRIENDS = 5;
	public static final int REQUEST_FB_FRIENDLIST_GET = 6;
	public static final int REQUEST_FB_GLOBAL_SCORELIST = 7;
	public static final int REQUEST_FB_GLOBAL_SCORELIST_EX = 8;
	public static final int REQUEST_FB_GLOBAL_SCORELIST_TOP4WITHUSER = 9;
	public static final int REQUEST_FB_SOCIAL_SCORELIST_TOP4WITHUSER = 10;
	
	/**
	 * Computed once, when the class is first loaded. Later SERVER_URL changes are not picked up.
	 * Gaia.initInstance with URLs assigns SERVER_URL before creating the Gaia that builds this
	 * service.
	 */
	private static final String HEPHAESTUS_URL = Gaia.SERVER_URL + Gaia.HEPHAESTUS_SERVICE;

	public Hephaestus(Activity p_activity, Gaia p_gaia)
	{
		super(p_activity, p_gaia);
	}

	/**
	 * Sends only the Facebook id as f; the app id comes from Gaia.m_app_id as it stands at call
	 * time.
	 */
	private String get_gaia_user_by_facebook_id(String p_fbId )
	{
		WebQuery query = new WebQuery( HEPHAESTUS_URL);
		query.getQueryParameters().put("r", "2");
		query.getQueryParameters().put("f", p_fbId );
		query.getQueryParameters().put("a", Gaia.m_app_id );
		// The response is read right after runSynchronous, so the result depends on that call
		// finishing the request.
		query.runSynchronous();
		return query.getResponse();
	}

	private String get_scorelist_fbfriend(String p_fbId, String p_leaderboardId )
	{
		WebQuery query = new WebQuery( HEPHAESTUS_URL);
		query.getQueryParameters().put("r", "3");
		// Values are joined without escaping, e.g. fb id "123" and board "lb1" give "123|lb1". A
		// "|" inside either value would change the field count.
		query.getQueryParameters().put("f", p_fbId + "|" + p_leaderboardId );
		query.getQueryParameters().put("a", Gaia.m_app_id );
		query.runSynchronous();
		return query.getResponse();
	}
	private String get_rank(String p_fbid, String p_leaderboardID)
	{
		WebQuery query = new WebQuery( HEPHAESTUS_URL);
		query.getQueryParameters().put("r", "4");
		query.getQueryParameters().put("f", p_fbid + "|" + p_leaderboardID);
		query.getQueryParameters().put("a", Gaia.m_app_id );
		query.runSynchronous();
		return query.getResponse();
	}

	/**
	 * Unlike the Facebook-id lookups, this takes the user id, session key and app id from the
	 * caller instead of Gaia.m_app_id, and f carries only the limit.
	 */
	private String get_invitables(String p_gaia_id, String p_session_id, String p_app_id,String p_limitCount)
	{
		WebQuery query = new WebQuery( HEPHAESTUS_URL);
		query.getQueryParameters().put("r", "5");
		query.getQueryParameters().put("u", p_gaia_id);
		query.getQueryParameters().put("i", p_session_id);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("f", p_limitCount);
		query.runSynchronous();
		return query.getResponse();
	}

	private String get_friends(String p_fbid, String p_limitCount )
	{
		WebQuery query = new WebQuery( HEPHAESTUS_URL);
		query.getQueryParameters().put("r", "6");
		query.getQueryParameters().put("f", p_fbid + "|" + p_limitCount);
		query.getQueryParameters().put("a", Gaia.m_app_id );
		query.runSynchronous();
		return query.getResponse();
	}	
	
	/**
	 * The user, app and session go in separate parameters; f packs board, order flag and start,
	 * e.g. "lb1|1|0".
	 */
	private String get_globalscores(String p_uname, String p_session_key, String p_app_id,
			String p_leaderboard_id, String p_is_ascending, String p_start)
   {
		WebQuery query = new WebQuery( HEPHAESTUS_URL);
		query.getQueryParameters().put("r", "7");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_leaderboard_id + "|" + p_is_ascending + "|" + p_start);
		query.runSynchronous();
		return query.getResponse();
   }
	
	/**
	 * Builds the same query as get_globalscores; only r differs (8).
	 */
	private String get_globalscores_ex(String p_uname, String p_session_key, String p_app_id, 
			String p_leaderboard_id , String p_is_ascending, String p_start )
	{
		WebQuery query = new WebQuery( HEPHAESTUS_URL);
		query.getQueryParameters().put("r", "8");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key );
		query.getQueryParameters().put("f", p_leaderboard_id + "|" + p_is_ascending + "|" + p_start);
		query.runSynchronous();
		return query.getResponse();
	}
	
	/**
	 * Same shape again, with r set to 9.
	 */
	private String get_globalscores_top4withuser(String p_uname, String p_session_key, String p_app_id,
			String p_leaderboard_id , String p_is_ascending, String p_start )
	{
		WebQuery query = new WebQuery( HEPHAESTUS_URL);
		query.getQueryParameters().put("r", "9");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key );
		query.getQueryParameters().put("f", p_leaderboard_id + "|" + p_is_ascending + "|" + p_start);
		query.runSynchronous();
		return query.getResponse();
	}
	
	/**
	 * The f order here is board, limit, then the include flag, e.g. "lb1|4|1".
	 */
	private String get_socialscores_top4withuser(String p_uname, String p_session_key, String p_appId,
			String p_leaderboardId, String p_limit, String p_isPlayerIncluded)
	{
		WebQuery query = new WebQuery( HEPHAESTUS_URL);
		query.getQueryParameters().put("r", "10");
		query.getQueryParameters().put("u", p_uname);
		query.getQueryParameters().put("a", p_appId);
		query.getQueryParameters().put("i", p_session_key );
		query.getQueryParameters().put("f", p_leaderboardId + "|" + p_limit + "|" + p_isPlayerIncluded);
		query.runSynchronous();
		return query.getResponse();
	}
	
	/**
	 * Only p_arg1 to p_arg6 are read, by position, as the inline notes show. p_arg7 to p_arg10 are
	 * ignored by every case.
	 */
	@Override	
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, 
			String p_arg5, String p_arg6, String p_arg7, String p_arg8, String p_arg9, String p_arg10)
	{
		switch( p_request_id )
		{
			case REQUEST_FACEBOOK_CREATE:
				// Ids 0 and 1 return these fixed strings without any network call.
				return "no implementation yet for REQUEST_FACEBOOK_CREATE";
			case REQUEST_FACEBOOK_LINK: 
				return "no implementation yet for REQUEST_FACEBOOK_LINK";
			case REQUEST_FACEBOOK_LOGIN: //get facebook user info
				return get_gaia_user_by_facebook_id( p_arg1 /*facebook_id*/ );
				
			case REQUEST_SCORELIST_FBFRIEND_GET://Get ranked scorelist for User objects facebook friends that exists in gaia
				return get_scorelist_fbfriend( p_arg1 /* fb_id */, p_arg2 /*leaderboard_id*/);

			case REQUEST_FB_SCORES_RANK_GET:
				return get_rank( p_arg1 /* fb_id */, p_arg2 /*leaderboard_id*/ );
				
			case REQUEST_FB_INVITABLE_FRIENDS: //获取可邀请的好友列表
				return get_invitables(p_arg1 /* gaia_user_id */, p_arg2 /* session_key */, p_arg3 /* app_id */, p_arg4 /*count_limit*/);
			
			case REQUEST_FB_FRIENDLIST_GET:
				return get_friends(p_arg1 /* fb_id */, p_arg2 /*limit*/ );
				
			case REQUEST_FB_GLOBAL_SCORELIST:
				return get_globalscores(p_arg1 /*fb_id*/ , p_arg2 /*session_key*/, p_arg3 /* app_id */,p_arg4 /* leaderboard_id */,
						p_arg5 /*is_ascending*/, p_arg6 /* start */ ); //普通的读取全部玩家的rank
				
			case REQUEST_FB_GLOBAL_SCORELIST_EX:
				return get_globalscores_ex( p_arg1 /* fb_id */, p_arg2 /* session_key */, p_arg3 /* app_id */, p_arg4 /* leaderboard_id */ ,
						p_arg5 /* orderby */, p_arg6 /* start*/);
				
			case REQUEST_FB_GLOBAL_SCORELIST_TOP4WITHUSER:
				return get_globalscores_top4withuser( p_arg1 /* fb_id */, p_arg2 /* session_key */, p_arg3 /* app_id */, p_arg4 /* leaderboard_id */ ,
						p_arg5 /* orderby */, p_arg6 /* start*/);
			
			case REQUEST_FB_SOCIAL_SCORELIST_TOP4WITHUSER:
				return get_socialscores_top4withuser( p_arg1 /* fb_id */, p_arg2 /* session_key */, p_arg3 /* app_id */, p_arg4 /* leaderboard_id */ ,
						p_arg5 /* limit */, p_arg6 /* player_include */);
				
			// Unmatched ids break out to the error return below.
			default:
				break;
		}
		
		return ERROR_REQUEST_INVALID;		
		
	}
	
}
