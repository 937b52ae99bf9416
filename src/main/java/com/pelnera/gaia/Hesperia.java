/*
 * Keeps a per-user save record in sync between app-private storage and a remote service, and
 * forwards several other service requests to the same endpoint. request_for is the entry point: it
 * maps a numeric request id to a private method. Most of these methods build a WebQuery with
 * parameters r, u, a, i and sometimes f, run it synchronously and return the raw response.
 * sync_down and sync_up share one local file, named by the MD5 hex of a user key and holding
 * "username|timestamp|signature|content". They pick between the local and cloud copies by
 * reachability, ownership and timestamps. On a conflict they show a dialog and deliver the chosen
 * content later through m_listener.cloudMessage, guarded by the static conflict_prompt_shown flag.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.pelnera.gaia.internals.Log;
import com.pelnera.gaia.internals.WebQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

public class Hesperia extends ServiceProvider {
	/**
	 * These two app ids select the user name as the record and file key in sync_down and sync_up,
	 * and make sync_up build its query with usePost false; any other app id uses the gaia key and
	 * POST.
	 */
	public static final String SKYMARBLE_APP_ID = "b924361d-dbc0-487b-a0ed-85936aa8a8b5";
	public static final String DOWNHILL_APP_ID = "23e74693-500d-47f2-a38a-903ba25074fb";
	private static final String HESPERIA_URL = Gaia.SERVER_URL + Gaia.HESPERIA_SERVICE;

	/**
	 * Indices of the four "|"-separated fields of a sync record; for example "u1|1500|<32 hex
	 * chars>|data" gives username u1, timestamp 1500, the signature and content data.
	 */
	private static final int DATAPART_USERNAME = 0;
	private static final int DATAPART_TIMESTAMP = 1;
	private static final int DATAPART_MD5SIG = 2;
	private static final int DATAPART_CONTENT = 3;

	/**
	 * Error codes are strings so they can share the String return value with record content and
	 * raw server responses.
	 */
	public static final String ERROR_INVALID_SESSION     = "-300";
	public static final String ERROR_REQUEST_INVALID     = "-101";
	public static final String ERROR_SYNC_GENERIC        = "-2";
	public static final String ERROR_CONFLICT            = "-2000";
	public static final String ERROR_FILENAME_INVALID    = "-2001";

	/**
	 * Shared by all instances. It is set before the dialog is posted and cleared only when the
	 * dialog is dismissed, so a conflict raised while a dialog is pending shows no second dialog
	 * and its listeners are never invoked.
	 */
	public static boolean conflict_prompt_shown = false;
	public static final String ERROR_NONE                = "0";

	/**
	 * Each request id equals the "r" parameter value its method sends; for example
	 * REQUEST_DLC_LIST is 7 and getDLCList puts r=7.
	 */
	public static final int REQUEST_SYNC_DOWN			= 0;
	public static final int REQUEST_SYNC_UP				= 1;
	public static final int REQUEST_ITEMLIST_GET 		= 2;
	public static final int REQUEST_ITEM_UPDATE	 		= 3;
	public static final int REQUEST_UPDATE_CHECK		= 4;
	public static final int REQUEST_UPDATE_DOWNLOAD		= 5;
	public static final int REQUEST_UPDATE_DESCRIPTION	= 6;
	public static final int REQUEST_DLC_LIST			= 7;
	public static final int REQUEST_DLC_DOWNLOAD		= 8;
	public static final int REQUEST_VERSION_CHECK		= 9;
	public static final int REQUEST_NEWS_CHECK			= 10;
	public static final int REQUEST_VERSION_LINK		= 11;

	private void log(String p_msg) {
		Log.d("*Hesperia", p_msg);
	}

	/**
	 * Only checks that the device reports a connected network; whether the internet answers is
	 * checked separately by hasActiveInternetConnection.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager =(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Returns true only when a network is up and a request to a public site answers HTTP 200
	 * within the 1500 ms connect and read timeouts. Any exception, including a timeout, is logged
	 * and yields false, which sync_down and sync_up treat as offline.
	 */
	private boolean hasActiveInternetConnection() {
		boolean internet_available = false;
		if (isNetworkAvailable()) {
			try {
				HttpURLConnection urlc = (HttpURLConnection) new URL("http://www.google.com").openConnection();
				urlc.setRequestProperty("User-Agent", "Test");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1500);
				urlc.setReadTimeout(1500);
				urlc.connect();
				internet_available = (urlc.getResponseCode() == 200);
				urlc.disconnect();
			}
			catch (Exception exc) {
				Log.e("*Hesperia hasActiveInternetConnection", "Error", exc);
			}
		}

		return internet_available;
	}

	/**
	 * Reads a file from the app's private files directory, joining its lines with no separator. It
	 * returns "" when the file is missing or reading fails; splitAndVerify turns "" (one empty
	 * part) into null, so callers see both cases as having no valid local record.
	 */
	private String getFile(String p_filename) {
		String totalText = "";
		log("opening file '" + p_filename + "'");
		File file = new File(getActivity().getFilesDir(), p_filename);
		
		if(!file.exists()){
			log("file does not exist.");
			return "";
		} else {
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));

				String text;
				while ((text = br.readLine()) != null) {
					totalText += text;
				}

				br.close();
				return totalText;
			} catch (Exception e) {
				totalText = "";
			}
		}
		return totalText;
	}

	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, 32
	 * characters on success; on failure it logs and returns "". It serves both for record
	 * signatures and for deriving the local file name from the user key.
	 */
	private String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();

			for (int i=0; i<messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0..255, and the padding loop keeps
				// two digits per byte; for example byte 0x0A gives "a", which becomes "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (Exception exc) {
			Log.e("*Hesperia md5", "Error", exc);
		}

		return "";
	}

	/**
	 * Splits a record on "|" and returns its parts, or null unless there are exactly four. Java's
	 * split drops trailing empty strings, so a record with empty content such as "u1|1|sig|"
	 * yields three parts and is rejected. Content containing "|" yields more than four parts and
	 * is rejected as well.
	 */
	private String[] splitAndVerify(String p_data) {

		log("data to verify: " + p_data);
		String[] data_parts = p_data.split("\\|");

		do {
			if(data_parts.length != 4) {
				data_parts = null;
				break;
			}

			// mapping array contents
			String username = data_parts[DATAPART_USERNAME];
			// A non-numeric timestamp part makes Long.parseLong throw NumberFormatException, which
			// is not caught here and reaches the caller.
			long timestamp = Long.parseLong(data_parts[DATAPART_TIMESTAMP]);
			String md5Sig = data_parts[DATAPART_MD5SIG];
			String data = data_parts[DATAPART_CONTENT];
			// The expected signature is recomputed over username, parsed timestamp and content, in
			// the same "a|b|c" layout sync_up uses when it builds and signs a record.
			String generated_md5 = md5(username + "|" + timestamp + "|" + data);

			log("username: '" + username + "' timestamp: '" + timestamp + "' md5Sig: '" + md5Sig + "' data: '" + data + "'");
			log("md5 sig: " + generated_md5);
			if (!generated_md5.equals(md5Sig))
				log("not equal!");

		} while (false);

		return data_parts;
	}

	/**
	 * Replaces the whole private file with the buffer, since MODE_PRIVATE overwrites existing
	 * content. Write errors are only logged, and the buffer is returned unchanged either way.
	 */
	private String write_to_local(String p_buffer, String p_filename) {
		log("writing data for p_user: " + p_filename);
		log("writing data '" + p_buffer + "' to file '" + p_filename + "'");

		FileOutputStream fos;
		try {
			fos = getActivity().openFileOutput(p_filename, Context.MODE_PRIVATE);
			fos.write(p_buffer.getBytes());
			fos.flush();
			fos.close();
		}
		catch (Exception exc) {
			Log.e("*Hesperia write_to_local", "Error", exc);
		}

		return p_buffer;
	}

	/**
	 * Request r=2, where f carries the user whose inventory is asked for; the raw response is
	 * returned as is.
	 */
	private String get_inventory_for_user(String p_user, String p_session_key, String p_app_id, String p_requested_user) {
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "2");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_requested_user);
		query.runSynchronous();

		return query.getResponse();
	}

	/**
	 * Request r=3. Any response other than exactly "0" is reported as ERROR_INVALID_SESSION, so
	 * callers see no other server error codes from it.
	 */
	private String set_item_tag(String p_user, String p_session_key, String p_app_id, String p_tag) {
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "3");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_tag);
		query.runSynchronous();

		return query.getResponse().contentEquals(ERROR_NONE) ? ERROR_NONE : ERROR_INVALID_SESSION;
	}

	/**
	 * Posts a non-cancelable two-button dialog to the UI thread unless one is already pending; the
	 * negative button runs localListener and the positive button runs cloudListener.
	 */
	private void prompt_conflict(final OnClickListener localListener, final OnClickListener cloudListener, final String p_lang) {
		if (conflict_prompt_shown == false) {
			conflict_prompt_shown = true;

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder conflictErrorPrompt = new AlertDialog.Builder(getActivity());
					
					String msg = null;
					String local = null;
					String cloud = null;
					
					try {
						// The texts are looked up by resource name at run time. If a lookup
						// throws, the exception is logged, the texts not yet read stay null, and
						// the dialog is still shown.
						msg = getActivity().getResources().getString(getActivity().getResources().getIdentifier("conflict_prompt_msg", "string", getActivity().getPackageName()));
						local = getActivity().getResources().getString(getActivity().getResources().getIdentifier("conflict_prompt_local", "string", getActivity().getPackageName()));
						cloud = getActivity().getResources().getString(getActivity().getResources().getIdentifier("conflict_prompt_cloud", "string", getActivity().getPackageName()));
					} catch (Exception e) {
						log("Exception : " + e);
					}
					
					
					conflictErrorPrompt.setMessage(msg);
					conflictErrorPrompt.setNegativeButton(local, localListener);
					conflictErrorPrompt.setPositiveButton(cloud, cloudListener);

					conflictErrorPrompt.setCancelable(false);
					OnDismissListener onDismissListener = new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Clearing on dismiss, which follows either button press, lets the
							// next conflict prompt again.
							conflict_prompt_shown = false;
						}
					};
					conflictErrorPrompt.setOnDismissListener(onDismissListener);
					conflictErrorPrompt.show();
				}
			});
		}

	}

	/**
	 * Returns the record content on success or an error code. Offline it serves the local record.
	 * Online it fetches the cloud record with r=0, requires its username to match the user key,
	 * and keeps whichever copy wins, overwriting the local file with the cloud record whenever the
	 * cloud copy is chosen. p_forceMode "1" makes a valid cloud copy win regardless of timestamps.
	 */
	private String sync_down(final String p_user, final String p_session_key, final String p_app_id, final String p_forceMode, String p_gaia_key, final String p_lang) {
		String userKey;
		
		// SkyMarble and Downhill use the user name as key, other apps use the gaia key
		if( p_app_id.equals( SKYMARBLE_APP_ID ) == false ) {
			if( p_app_id.equals( DOWNHILL_APP_ID ) == false ) {
				userKey = p_gaia_key;
				Log.d("gaia", "Using Default AppID, Sync-Down");
			} else {
				userKey = p_user;
				Log.d("gaia", "Using SkyMarble-Downhill AppID, Sync-Down");
			}
		} else {
			userKey = p_user;
			Log.d("gaia", "Using SkyMarble-Downhill AppID, Sync-Down");
		}
		
		String error_code = null;

		do {
			// Offline, the local content is returned with no ownership or timestamp check; a
			// missing or malformed file gives ERROR_SYNC_GENERIC.
			if (hasActiveInternetConnection() == false) {
				log("use local file");

				String[] local_info = splitAndVerify(getFile(md5(userKey)));
				
				error_code = local_info == null ? ERROR_SYNC_GENERIC : local_info[DATAPART_CONTENT];
				break;
			}
			else {
				WebQuery query = new WebQuery(HESPERIA_URL);
				query.getQueryParameters().put("r", "0");
				query.getQueryParameters().put("u", p_user);
				query.getQueryParameters().put("a", p_app_id);
				query.getQueryParameters().put("i", p_session_key);
				query.runSynchronous();

				String buffer = query.getResponse(); 
				log("Check if valid cloud file");
				String[] cloud_data_info = splitAndVerify(buffer);
	
				if (cloud_data_info != null)
					log("'" + cloud_data_info[DATAPART_USERNAME] + "' == '" + userKey + "'");
	
				// A cloud record that cannot be parsed, or that belongs to another key, fails the
				// whole sync even when a valid local record exists.
				if (cloud_data_info == null || cloud_data_info[DATAPART_USERNAME].equals(userKey) == false) {
					error_code = ERROR_SYNC_GENERIC;
					break;
				}
	
				// we have a valid cloud file.
				log("Check if valid local file");
				// check if local file is valid.
				
				String[] local_data_info = splitAndVerify(getFile(md5(userKey)));
	
				// A missing, malformed or foreign local record is replaced by the cloud record
				// without comparing timestamps.
				if ((local_data_info == null) || local_data_info[DATAPART_USERNAME].equals(userKey) == false) {
					write_to_local(buffer, md5(userKey));
					error_code = cloud_data_info[DATAPART_CONTENT];
					break;
				}
	
				if ("1".equals(p_forceMode)) {
					write_to_local(buffer, md5(userKey));
					error_code = cloud_data_info[DATAPART_CONTENT];
					break;
				} else {
					log("check which is latest");
					long local_timestamp = Long.parseLong(local_data_info[DATAPART_TIMESTAMP]);
					long cloud_timestamp = Long.parseLong(cloud_data_info[DATAPART_TIMESTAMP]);
		
					log("" + cloud_timestamp + " > " + local_timestamp);
					// Ties go to the cloud: local 150 against cloud 150 keeps the cloud copy. Only
					// a strictly newer local record, such as local 200 against cloud 150, raises a
					// conflict.
					if (cloud_timestamp >= local_timestamp) {
						// return cloud file
						write_to_local(buffer, md5(userKey));
		
						error_code = cloud_data_info[DATAPART_CONTENT];
						break;
		
					} else {
						log("conflicted file! waiting for resolution...");
						final String localData = local_data_info[DATAPART_CONTENT];
						final String cloudData = cloud_data_info[DATAPART_CONTENT];
						
						// Choosing local only reports the local content and leaves the file
						// unchanged. Choosing cloud writes the cloud buffer first, so the local
						// file matches what it reports.
						OnClickListener localListener = new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								log("Use local.");
								if (m_listener != null)
									m_listener.cloudMessage(localData);
							}
						};
		
						OnClickListener cloudListener = new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								log("Use cloud.");
								write_to_local(buffer, md5(userKey));
								if (m_listener != null)
									m_listener.cloudMessage(cloudData);
							}
						};
						prompt_conflict(localListener, cloudListener, p_lang);
							
							
						// The caller gets ERROR_CONFLICT now; the chosen content arrives later
						// through m_listener when a button is pressed.
						error_code = ERROR_CONFLICT;
						break;
					}
				}
			}

		} while (false);

		return error_code;
	}

	/**
	 * Uploads p_data as the user's record. Without a valid local record owned by the user key it
	 * falls back to sync_down. Offline it only rewrites the local record. Online it uploads with
	 * the local timestamp and adopts the server's reply as the new timestamp, or prompts on a "-3"
	 * conflict reply.
	 */
	private String sync_up(String p_user, final String p_session_key, final String p_app_id, String p_data, String p_gaia_key, String p_lang) {
		log("Language : " + p_lang);
		boolean usePost = false;
		String userKey;
		
		// SkyMarble and Downhill use the user name as key and GET, other apps use the gaia key and POST
		if( p_app_id.equals( SKYMARBLE_APP_ID ) == false ) {
			if( p_app_id.equals( DOWNHILL_APP_ID ) == false ) {
				userKey = p_gaia_key;
				usePost = true;
				Log.d("gaia", "Using Default AppID, Sync-Up");
			} else {
				userKey = p_user;
				Log.d("gaia", "Using SkyMarble-Downhill AppID, Sync-UP");
			}
		} else {
			userKey = p_user;
			Log.d("gaia", "Using SkyMarble-Downhill AppID, Sync-UP");
		}

		String error_code = null;
		log("writing data for p_user: " + p_user + " with md5: " + md5(userKey));

		do {
			// check local file first.
			String[] local_data_info = splitAndVerify(getFile(md5(userKey)));
			
			if (local_data_info == null || local_data_info[DATAPART_USERNAME].equals(userKey) == false) {
				log("Local file is not mine or does not exist. Download cloud file.");
				// userKey is passed as the gaia key, so sync_down ends up with the same key for
				// every app id; force mode "0" lets timestamps decide.
				error_code = sync_down(p_user, p_session_key, p_app_id, "0", userKey, p_lang);
				break;
			}

			if (hasActiveInternetConnection() == false) {
				log("updating local file");
				// The stored timestamp is replaced by a fixed constant before re-signing, so the
				// offline record no longer carries the last server timestamp. A later sync_down
				// compares this value against the cloud timestamp.
				local_data_info[DATAPART_TIMESTAMP] = String.valueOf(253376027389000L);
				String new_local_data = 
					local_data_info[DATAPART_USERNAME] + "|" + 
					local_data_info[DATAPART_TIMESTAMP] + "|" + 
					md5(local_data_info[DATAPART_USERNAME] + "|" + 
					local_data_info[DATAPART_TIMESTAMP] + "|" + 
					p_data) + "|" + p_data;

				String[] new_local_data_info = splitAndVerify(new_local_data);
				write_to_local(new_local_data, md5(userKey));
				error_code = new_local_data_info[DATAPART_CONTENT];
				break;
			}

			// The record is signed with the old local timestamp; on success the server's reply
			// replaces that timestamp further down.
			String new_local_data = 
				local_data_info[DATAPART_USERNAME] + "|" + 
				local_data_info[DATAPART_TIMESTAMP] + "|" + 
				md5(local_data_info[DATAPART_USERNAME] + "|" + 
				local_data_info[DATAPART_TIMESTAMP] + "|" + 
				p_data) + "|" + p_data;
			
			WebQuery query = new WebQuery(HESPERIA_URL, usePost);
			query.getQueryParameters().put("r", "1");
			query.getQueryParameters().put("u", p_user);
			query.getQueryParameters().put("a", p_app_id);
			query.getQueryParameters().put("i", p_session_key);
       	    // The "a|" prefix marks this first attempt; the upload after choosing local in a
       	    // conflict sends the same record prefixed with "o|".
       	    query.getQueryParameters().put("f", "a|" + new_local_data);
			query.runSynchronous();

			error_code = query.getResponse();
			log("server returns error code: '" + error_code + "'");
			// A "-3" reply opens the conflict prompt, and the caller receives ERROR_CONFLICT
			// instead of "-3".
			if (error_code.equals("-3")) {
				log("conflicted file! waiting for resolution...");
				
				log("Language : " + p_lang);

				// Copied into a final local because usePost is reassigned above, and anonymous
				// classes may only capture effectively final variables.
				final boolean isUsePost = usePost;
				
				OnClickListener localListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log("Use local.");
						log("upload local.");
						
						Gaia.getInstance().showDialog();

						// onClick runs on the UI thread, where Android forbids network I/O, so the
						// upload runs on a new thread while Gaia's dialog is shown.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {							
								String new_local_data = 
										local_data_info[DATAPART_USERNAME] + "|" + 
										local_data_info[DATAPART_TIMESTAMP] + "|" + 
										md5(local_data_info[DATAPART_USERNAME] + "|" + 
										local_data_info[DATAPART_TIMESTAMP] + "|" + 
										p_data) + "|" + p_data;


								WebQuery query = new WebQuery(HESPERIA_URL, isUsePost);
								query.getQueryParameters().put("r", "1");
								query.getQueryParameters().put("u", p_user);
								query.getQueryParameters().put("a", p_app_id);
								query.getQueryParameters().put("i", p_session_key);
								query.getQueryParameters().put("f", "o|" + new_local_data);
								query.runSynchronous();
								
								String timestamp = query.getResponse();	// success: timestamp, failure: negative value
								// The dialog is hidden before the reply is examined, so it closes
								// whatever the outcome.
								Gaia.getInstance().hideDialog();

								// A negative reply reports ERROR_SYNC_GENERIC to the listener and
								// leaves the local file untouched. Otherwise the record is
								// re-signed with the returned timestamp; for example, reply "1500"
								// gives "u1|1500|md5(u1|1500|data)|data".
								if( Long.parseLong(timestamp) < 0 ) {
									if (m_listener != null)
										m_listener.cloudMessage(ERROR_SYNC_GENERIC);
								} else {
									// updating local file data timestamp and hash only
									new_local_data = 
											local_data_info[DATAPART_USERNAME] + "|" + 
											timestamp + "|" + 
											md5(local_data_info[DATAPART_USERNAME] + "|" + 
											timestamp + "|" + 
											p_data) + "|" + p_data;
									
									write_to_local(new_local_data, md5(userKey));

									if (m_listener != null)
										m_listener.cloudMessage(p_data);
								}
							}
						});
						
						t.start();
					}
				};

				OnClickListener cloudListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log("Download cloud.");

						Gaia.getInstance().showDialog();

						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {									
								// Force mode "1" makes sync_down take a valid cloud record over
								// the local one regardless of timestamps. Its result, content or
								// error code, goes to the listener.
								String new_local_info = sync_down(p_user, p_session_key, p_app_id, "1", userKey, p_lang);
								if (m_listener != null)
									m_listener.cloudMessage(new_local_info);
									
								Gaia.getInstance().hideDialog();
							}
						});
						
						t.start();
					}
				};
				
				prompt_conflict(localListener, cloudListener, p_lang);
				error_code = ERROR_CONFLICT;
				break;
			
			} else if (error_code.startsWith("-")) {
				// any other negative answer is a failed upload; the local file stays as it was
				error_code = ERROR_SYNC_GENERIC;
				break;
			} else {
				log("updating local file");
				// Any other reply is taken as the server timestamp; for example, "1500" yields
				// "u1|1500|md5(u1|1500|data)|data", and the method returns the content part of
				// this rebuilt record.
				new_local_data = 
					local_data_info[DATAPART_USERNAME] + "|" + 
					error_code + "|" + 
					md5(local_data_info[DATAPART_USERNAME] + "|" + 
					error_code + "|" + 
					p_data) + "|" + p_data;

				String[] new_local_data_info = splitAndVerify(new_local_data);
				write_to_local(new_local_data, md5(userKey));
				error_code = new_local_data_info[DATAPART_CONTENT];
				break;
			}
		} while (false);
		return error_code;
	}

	/**
	 * Request r=4 passes the current version in f and returns the raw response.
	 */
	private String checkForUpdates(String p_user, String p_session_key, String p_app_id, String p_current_version) {
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "4");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version);
		query.runSynchronous();

		return query.getResponse();
	}

	/**
	 * Builds and returns the full request URL for r=5 without running the query. Each parameter is
	 * appended in the order the parameter map yields it.
	 */
	private String downloadUpdates(String p_user, String p_session_key, String p_app_id, String p_current_version) {
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "5");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version);
		
		Uri.Builder uriBuilder = Uri.parse(query.getUrl())
                .buildUpon();

        if (query.getQueryParameters() != null) {
            for (Map.Entry<String, String> entry : query.getQueryParameters().entrySet())
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

		return uriBuilder.build().toString();
	}

	private String getUpdateDescription(String p_user, String p_session_key, String p_app_id, String p_current_version) {
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "6");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version);
		query.runSynchronous();

		return query.getResponse();
	}

	private String getDLCList(String p_user, String p_session_key, String p_app_id) {
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "7");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.runSynchronous();

		return query.getResponse();
	}

	/**
	 * Builds the URL the same way as downloadUpdates, with r=8 and the DLC id in f; no request is
	 * sent here.
	 */
	private String downloadDLC(String p_user, String p_session_key, String p_app_id, String p_dlc_id) {
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "8");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_dlc_id);
		
		Uri.Builder uriBuilder = Uri.parse(query.getUrl())
                .buildUpon();

        if (query.getQueryParameters() != null) {
            for (Map.Entry<String, String> entry : query.getQueryParameters().entrySet())
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

		return uriBuilder.build().toString();
	}
	
	// Server request : 9
	private String checkForVersionUpdates(String p_user, String p_session_key, String p_app_id, String p_current_version, String p_carrier_id) {
		// f joins version and carrier id with "|"; for example "1.2" and "7" give "1.2|7".
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "9");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version + "|" + p_carrier_id);
		query.runSynchronous();

		return query.getResponse();
	}

	// Server request : 10
	private String checkForNewsUpdates(String p_user, String p_session_key, String p_app_id, String p_current_version, String p_carrier_id) {
		// Same request shape as request 9, with r=10 and the same "version|carrier" value in f.
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "10");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version + "|" + p_carrier_id);
		query.runSynchronous();

		return query.getResponse();
	}
	
	// Server request : 11
	private String getVersionLink(String p_user, String p_session_key, String p_app_id, String p_current_version, String p_carrier_id) {
		// Same request shape as request 9, with r=11; the raw response is returned.
		WebQuery query = new WebQuery(HESPERIA_URL);
		query.getQueryParameters().put("r", "11");
		query.getQueryParameters().put("u", p_user);
		query.getQueryParameters().put("a", p_app_id);
		query.getQueryParameters().put("i", p_session_key);
		query.getQueryParameters().put("f", p_current_version + "|" + p_carrier_id);
		query.runSynchronous();		

		return query.getResponse();		
		
	}
	
	
	public Hesperia(Activity p_activity, Gaia p_gaia) {
		super(p_activity, p_gaia);
	}

	/**
	 * Dispatches on p_request_id, passing arguments by position, usually user, session key and app
	 * id first. Each method takes only as many arguments as it needs and ignores the rest; an
	 * unknown id returns ERROR_REQUEST_INVALID.
	 */
	@Override
	public String request_for(int p_request_id, String p_arg1, String p_arg2, String p_arg3, String p_arg4, String p_arg5, String p_arg6,
			String p_arg7, String p_arg8, String p_arg9, String p_arg10) {
		switch (p_request_id) {
		case REQUEST_SYNC_DOWN: {
			// For both sync requests the arguments are user, session key, app id, then force mode
			// (down) or data (up), then gaia key and language.
			return sync_down(p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6);
		}
		
		case REQUEST_SYNC_UP: {
			return sync_up(p_arg1, p_arg2, p_arg3, p_arg4, p_arg5, p_arg6);
		}

		case REQUEST_ITEMLIST_GET: {
			return get_inventory_for_user(p_arg1, p_arg2, p_arg3, p_arg4);
		}

		case REQUEST_ITEM_UPDATE: {
			// The tag sent is arg4 and arg5 joined by "|"; for example "sword" and "1" give
			// "sword|1".
			return set_item_tag(p_arg1, p_arg2, p_arg3, p_arg4 + "|" + p_arg5);
		}

		case REQUEST_UPDATE_CHECK: {
			return checkForUpdates(p_arg1, p_arg2, p_arg3, p_arg4);
		}
		
		case REQUEST_UPDATE_DOWNLOAD: {
			return downloadUpdates(p_arg1, p_arg2, p_arg3, p_arg4);
		}

		case REQUEST_UPDATE_DESCRIPTION: {
			return getUpdateDescription(p_arg1, p_arg2, p_arg3, p_arg4);
		}

		case REQUEST_DLC_LIST: {
			return getDLCList(p_arg1, p_arg2, p_arg3);
		}

		case REQUEST_DLC_DOWNLOAD: {
			return downloadDLC(p_arg1, p_arg2, p_arg3, p_arg4);
		}
		
		case REQUEST_VERSION_CHECK: {
			return checkForVersionUpdates(p_arg1, p_arg2, p_arg3, p_arg4, p_arg5);
		}
		
		case REQUEST_NEWS_CHECK: {
			return checkForNewsUpdates(p_arg1, p_arg2, p_arg3, p_arg4, p_arg5);
		}

		case REQUEST_VERSION_LINK: {
			return getVersionLink(p_arg1, p_arg2, p_arg3, p_arg4, p_arg5);
		}
		

		default: {
			return ERROR_REQUEST_INVALID;
		}
		}
	}
}
