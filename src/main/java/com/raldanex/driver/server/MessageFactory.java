/*
 * Builds the JSON text strings the driver app sends to the server, with one static builder per
 * message kind. Each builder fills a data object with its parameters and passes it to putHeader,
 * which wraps it with a numeric type and the current time. The type numbers are the ones
 * ServerMessageParser compares replies against, which is why INIT_TYPE, TAXI_UPDATE_POSITION and
 * DRIVER_CONFIRM_ORDER are visible to the package. The builders keep no state, so they can be
 * called in any order.
 */
package com.raldanex.driver.server;

import android.content.Context;

import com.talnotix.conceptlib.utils.Log;
import com.raldanex.driver.activities.ApplicationUpdateActivity;
import com.raldanex.driver.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

class MessageFactory {

	/**
	 * ServerMessageParser compares the type of each reply with these values to route it. Changing
	 * a number here changes which incoming replies match as well as what is sent.
	 */
	public static final int INIT_TYPE = 0;
	static final int TAXI_UPDATE_POSITION = 1;
	static final int DRIVER_CONFIRM_ORDER = 4;
	private static final int SUBSCRIBE_TO_LIST = 36;
	private static final int UNSUBSCRIBE_FROM_LIST = 37;
	private static final int DRIVER_SERVER_BUZZ  = 14;
    
    private static final int DRIVER_CANCEL_ORDER  = 13;
    private static final int DRIVER_DROPPED_CLIENT  = 17;
    private static final int CLIENT_NOT_SHOW  = 18;
    private static final int CLIENT_PICKED  = 16;
    private static final int CHAT_UTIL_SERVER  = 26;
	private static final int DRIVER_LATE_ONE  = 24;

    /**
     * These are the key names of the envelope. The parser reads TYPE from incoming replies, so
     * both directions depend on this spelling.
     */
    public static final String DATA = "data";
    public static final String TYPE = "type";
    
    
    /**
     * Methods that add a header to a server message. This means that they will
     * put a "timestamp" and "type" on the front of the message to be send.
     * @param type The type of the message to be send
     * @param data The public data (it will be put under the header "data")
     * @return A string with a properly formatted message, ready to be send to the
     * server.
     */
    private static String putHeader(int type, JSONObject data){
        // Wall-clock milliseconds since the epoch, taken when the string is built rather than when
        // it is sent.
        long timestamp = System.currentTimeMillis();

        JSONObject message = new JSONObject();
        // Example: type 1 with data {lat 44.4, lng 26.1} gives an object with keys timestamp, type
        // and data. The data value is nested as an object, not as a string.
        try {
            message.put("timestamp", timestamp);
            message.put(TYPE, type);
            message.put(DATA, data);
        } catch (JSONException e) {
            Log.printStackTrace(e);
        }
        // A failed put is only logged, so the string is still returned with the keys that were set
        // before the failure.
        return message.toString();
    }
    
    
    /**
     * Creates an init message. This message is send to the server to
     * recognise the current account.
     * @return An initialising message
     */
    public static String createInitMessage(Context ctx){
        JSONObject dataMessage = new JSONObject();
        try {
            // The session token ties the connection to the logged-in account. The type is repeated
            // inside data as well as in the envelope.
            dataMessage.put("token", SessionManager.getToken());
            dataMessage.put(TYPE, INIT_TYPE);
			// The name joins two static SessionManager fields with one space.
			// ServerData.getDriverProfile fills those fields, so an init sent before the profile
			// loads uses whatever they held.
			dataMessage.put("name", SessionManager.userName + " " + SessionManager.userSurname);
			dataMessage.put("udid", SessionManager.getDeviceId(ctx));
			dataMessage.put("versionName", ApplicationUpdateActivity.getApplicationVersionName(ctx));
			dataMessage.put("versionCode", ApplicationUpdateActivity.getApplicationVersionCode(ctx));

        }
        catch (JSONException e){
            Log.printStackTrace(e);
        }
        return putHeader(INIT_TYPE, dataMessage);
    }
    
    
    /**
     * Creates a location update message.
     * @param latitude The current latitude
     * @param longitude The current longitude
     * @return An update location packet associated with the array of parameters
     */
    public static String updateLocationMessage(double latitude, double longitude) {
        JSONObject dataMessage = new JSONObject();
        try {
            // JSONObject rejects NaN or infinite doubles with JSONException. In that case the
            // failing key and any key after it are missing, but the message is still built and
            // returned.
            dataMessage.put("lat", latitude);
            dataMessage.put("lng", longitude);
        }
        catch (JSONException e){
            Log.printStackTrace(e);
        }
        return putHeader(TAXI_UPDATE_POSITION, dataMessage);
    }
    
 
	public static String driverConfirmMessage(int id_order, int duration) {
		JSONObject dataMessage = new JSONObject();
		try {
			// The status is the literal "ok". The duration is passed through unchanged, in
			// whatever unit the caller uses.
			dataMessage.put("status", "ok");
			dataMessage.put("id_order", id_order);
			dataMessage.put("duration", duration);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
		
		return putHeader(DRIVER_CONFIRM_ORDER, dataMessage);
	}

	public static String createDriverLateOneMinute(int id_order) {
		JSONObject dataMessage = new JSONObject();
		try {
			dataMessage.put("id_order", id_order);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}

		return putHeader(DRIVER_LATE_ONE, dataMessage);
	}

	public static String driverBuzzClient(int id_order) {
		JSONObject dataMessage = new JSONObject();
		try {
			dataMessage.put("id_order", id_order);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
		
		return putHeader(DRIVER_SERVER_BUZZ, dataMessage);
	}

    public static String driverCancelOrder(int id_order, String reason, int radius, double calculated) {
        JSONObject dataMessage = new JSONObject();
        try{
            dataMessage.put("id_order", id_order);
            // A null reason leaves the key out, since JSONObject.put with a null value removes the
            // mapping.
            dataMessage.put("reason", reason);
            dataMessage.put("radius", radius);
            dataMessage.put("calculated", calculated);
        }catch(JSONException e){
            Log.printStackTrace(e);
        }
        return putHeader(DRIVER_CANCEL_ORDER, dataMessage);
    }

    public static String driverDroppedClient(int id_order, double total_km) {
        JSONObject dataMessage = new JSONObject();
        try{
            dataMessage.put("id_order", id_order);
            // The parameter is total_km but the key sent is distance. The server sees only the
            // key.
            dataMessage.put("distance", total_km);
        }catch(JSONException e){
            Log.printStackTrace(e);
        }
        return putHeader(DRIVER_DROPPED_CLIENT, dataMessage);
    }

    public static String sendChatMessage(int id_order, String message) {
        JSONObject dataMessage = new JSONObject();
        try{
            dataMessage.put("id_order", id_order);
            dataMessage.put("message", message);
        }catch(JSONException e){
            Log.printStackTrace(e);
        }
        return putHeader(CHAT_UTIL_SERVER, dataMessage);
    }

    public static String sendColectedClient(int id_order, double total_km) {
        JSONObject dataMessage = new JSONObject();
        try{
            dataMessage.put("id_order", id_order);
            // The payload has the same shape as driverDroppedClient. Only the type number differs,
            // so the server tells pickup from drop-off by type alone.
            dataMessage.put("distance", total_km);
        }catch(JSONException e){
            Log.printStackTrace(e);
        }
        return putHeader(CLIENT_PICKED, dataMessage);
    }

    public static String sendClientNotShow(int id_order) {
        JSONObject dataMessage = new JSONObject();
        try{
            dataMessage.put("id_order", id_order);
        }catch(JSONException e){
            Log.printStackTrace(e);
        }
        return putHeader(CLIENT_NOT_SHOW, dataMessage);
    }

	public static String sendSubscribeToList(int id_list, int time) {
		JSONObject dataMessage = new JSONObject();
		try {
			dataMessage.put("id_list", id_list);
			dataMessage.put("time", time);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
		return putHeader(SUBSCRIBE_TO_LIST, dataMessage);
	}

	public static String sendUnsubscribeFromList(int id_list, String reason) {
		JSONObject dataMessage = new JSONObject();
		try {
			dataMessage.put("id_list", id_list);
			dataMessage.put("reason", reason);
		} catch (JSONException e) {
			Log.printStackTrace(e);
		}
		return putHeader(UNSUBSCRIBE_FROM_LIST, dataMessage);
	}

}
