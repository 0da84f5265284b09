/*
 * Decodes each JSON reply from the server and routes it by status and numeric type to handlers on
 * a ServerUtils instance. It also offers send methods that build messages with MessageFactory and
 * pass them to ServerUtils.sendMessage. Replies with status ok go to parseOkMessages and those
 * with status error go to parseErrorMessages; any other status is ignored. Error replies can set
 * the shared AccountStatus ban fields, force a logout, or ask for the account to be initialised
 * again.
 */
package com.raldanex.driver.server;

import com.talnotix.conceptlib.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerMessageParser {
	
	/**
	 * This field is static and set by the constructor, so building a second parser changes the
	 * target for every instance.
	 */
	private static ServerUtils serverUtils;
    
    public ServerMessageParser(ServerUtils serverUtils){
        ServerMessageParser.serverUtils = serverUtils;
    }
    
    public void processServerResponse(String message)
    {
        try {
            JSONObject msg = new JSONObject(message);
            // A reply without a status or type key, or an ok reply without data, throws
            // JSONException. The exception is only logged and the reply is dropped.
            if(msg.getString("status").equalsIgnoreCase("error")){
                // parse error messages
                int type = msg.getInt(MessageFactory.TYPE);
                JSONArray errors = msg.getJSONArray("errors");
				// Error replies may omit data. optString then gives an empty string, which fails
				// the ban timestamp parse and leaves the timestamp at 0.
				String data = msg.optString("data");
				parseErrorMessages(type, errors, data);
            }else if(msg.getString("status").equalsIgnoreCase("ok")){
                // parse ok commands
                int type = msg.getInt(MessageFactory.TYPE);
                String data = msg.getString("data");
                parseOkMessages(type, data);
            }
        } catch (JSONException ex) {
            Log.printStackTrace(ex);
        }
    }
    
    private void parseOkMessages(int type, String data) {
        // Init replies are handled before the active check below, so an account can be initialised
        // while the connection is inactive. A successful init also clears any ban.
        if(type == MessageFactory.INIT_TYPE){
            Log.d("init message received" + data);
            AccountStatus.isBanned = false;
            AccountStatus.banTimestamp = 0;
            serverUtils.accountInitialised(data);
            return;
        }
        
        // All other ok replies are dropped while AccountConnection reports inactive.
        if(!AccountConnection.isActive()){
            return;
        }
        
        switch (type){
        	case MessageFactory.TAXI_UPDATE_POSITION: {
        			// position update accepted, so the account is not banned
            		AccountStatus.isBanned = false;
            		AccountStatus.banTimestamp = 0;
            		serverUtils.refreshStatusBar();
            	}
                break;
            // None of the unnamed type numbers in this switch is a type that MessageFactory sends.
            // Each one passes its data string unchanged to the ServerUtils method it calls.
            case 3:
                processServerSendOrderTaxi(data);
                break;
            case 8:
                clientAcceptedDriver(data);
                break;
            case 27:
                processChatMessage(data);
                break;
            case MessageFactory.DRIVER_CONFIRM_ORDER:
                processConfirmedDriverAcc(data);
                break;
            case 10:
                clientCanceledOrder(data);
                break;
            case 38:
                updateListPosition(data);
                break;
	        case 40:
		        subventionMessage(data);
		        break;
            case 33:
                processRewardParseMessage(data);
                break;
            // Unknown types are ignored without logging.
            default:
                break;
        }
    }

    private void parseErrorMessages(int type, JSONArray errors, String data) {
        switch(type){
            case MessageFactory.TAXI_UPDATE_POSITION: {
            		boolean forcedLogout = false;
            		boolean banned = false;
					// Codes are checked in order and the first L02 or S03 ends the loop. For
					// example, errors [X, S03, L02] mark the account banned and never force a
					// logout. An entry that cannot be read is logged and skipped.
					for(int i=0; i<errors.length(); i++){
						try {
							JSONObject error = errors.getJSONObject(i);
							if (error.getString("code").equalsIgnoreCase("L02")) {
								serverUtils.forceLogout();
								forcedLogout = true;
								break;
							}
							if (error.getString("code").equalsIgnoreCase("S03")) {
								banned = true;
								Log.d(errors.toString());
								Log.d(data);
								AccountStatus.isBanned = true;
								try {
									// If data does not parse as a number, banTimestamp becomes 0
									// while isBanned stays true.
									AccountStatus.banTimestamp = Double.parseDouble(data);
								} catch (Exception e) {
									Log.printStackTrace(e);
									AccountStatus.banTimestamp = 0;
								}
								serverUtils.userBanned(data);
								break;
							}
						} catch (JSONException e) {
							Log.printStackTrace(e);
						}
					}

            		Log.d("probably user not initialised");
					// Any other error on a position update, including an empty errors array, leads
					// to reinitialising the account.
					if(!forcedLogout && !banned) {
						serverUtils.reinitAccount();
					}
				}
                break;
            case MessageFactory.INIT_TYPE: {
                boolean banned = false;
                // Init errors look only for S03. Every non-ban failure goes to
                // accountNotInitialised with the full errors array.
                for(int i=0; i<errors.length(); i++){
                    try {
                        if(errors.getJSONObject(i).getString("code").equalsIgnoreCase("S03")){
                            banned = true;
                            Log.d(errors.toString());
                            Log.d(data);
                            AccountStatus.isBanned = true;
                            try {
                                AccountStatus.banTimestamp = Double.parseDouble(data);
                            } catch (Exception e) {
                                Log.printStackTrace(e);
                                AccountStatus.banTimestamp = 0;
                            }
                            serverUtils.userBanned(data);
                            break;
                        }
                    } catch (JSONException e) {
                        Log.printStackTrace(e);
                    }
                }
            	if(!banned) serverUtils.accountNotInitialised(errors);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * These private handlers only forward the data string; ServerUtils decides what each one
     * means.
     */
    private void clientCanceledOrder(String data) {
        serverUtils.clientCanceledOrder(data);
    }

    private void processServerSendOrderTaxi(String data) {
        serverUtils.sendAppNewOrderMsg(data);
    }

    private void clientAcceptedDriver(String data) {
        serverUtils.clientAcceptedDriver(data);
    }

	private void processChatMessage(String data) {
		serverUtils.processChatMessage(data);
	}

    private void processRewardParseMessage(String data) {
        serverUtils.processRewardParseMessage(data);
    }

    private void processConfirmedDriverAcc(String data) {
        serverUtils.serverConfirmedDriverAcc(data);
    }

    private void updateListPosition(String data) {
        serverUtils.updateListPosition(data);
    }
    
    
    /**
     * Each send method builds its text with MessageFactory and passes it on. Nothing here waits
     * for a reply, which arrives later through processServerResponse.
     */
    public void driverSendEstimatedTime(int orderid, int duration) {
        serverUtils.sendMessage(MessageFactory.driverConfirmMessage(orderid, duration));
    }

	public void sendLateOneMinute(int orderid) {
		serverUtils.sendMessage(MessageFactory.createDriverLateOneMinute(orderid));
	}

    public void sendDriverBuzz(int orderid) {
        serverUtils.sendMessage(MessageFactory.driverBuzzClient(orderid));
    }

    public void driverSendClientDropped(int orderid, double total_km) {
        serverUtils.sendMessage(MessageFactory.driverDroppedClient(orderid, total_km));
    }

    public void sendColectedClient(int idorder, double total_km) {
        serverUtils.sendMessage(MessageFactory.sendColectedClient(idorder, total_km));
    }
    public void sendClientNotShow(int idorder) {
        serverUtils.sendMessage(MessageFactory.sendClientNotShow(idorder));
    }
    public void sendCancelOrder(int idorder, String reason, int radius, double calculated) {
        serverUtils.sendMessage(MessageFactory.driverCancelOrder(idorder, reason, radius, calculated));
    }
    
	public void sendChatMessage(int idOrder, String chatMessage) {
		serverUtils.sendMessage(MessageFactory.sendChatMessage(idOrder, chatMessage));
	}

	public void sendSubscribeToList(int id_list, int time) {
		serverUtils.sendMessage(MessageFactory.sendSubscribeToList(id_list, time));
	}

	public void sendUnsubscribeFromList(int id_list, String reason) {
		serverUtils.sendMessage(MessageFactory.sendUnsubscribeFromList(id_list, reason));
	}

	private void subventionMessage(String data) {
		serverUtils.subventionMessage(data);
	}

}
