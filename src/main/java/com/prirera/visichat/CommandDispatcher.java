/*
 * Routes general user commands to ChatApplication or VisiChatApp, keyed by the command name in
 * params[0]. params[1] through params[4] become strings, with missing or null entries as empty
 * strings. Each command is forwarded only when its required arguments are non-empty. The
 * dispatcher keeps no state beyond its ChatApplication reference and the lazily created shared
 * instance.
 */
package com.prirera.visichat;

import org.red5.server.api.service.IServiceCapableConnection;

public final class CommandDispatcher {

	private ChatApplication roomManager;
	private static CommandDispatcher instance;
	
	public CommandDispatcher() {
		this.roomManager = ChatApplication.getInstance();
	}
	
	/**
	 * Every branch tests its own command name, so an unmatched name or a missing required argument
	 * silently does nothing.
	 */
	public void handleCommand(IServiceCapableConnection conn, Object[] params) {
		String cmd = params[0].toString();
		String arg1 = "";
		String arg2 = "";
		String arg3 = "";
		String arg4 = "";
		
		if (params.length > 1) {
			if (params[1] == null) arg1 = "";
			else arg1 = params[1].toString();
		}
		if (params.length > 2 && params[2] != null) arg2 = params[2].toString();
		if (params.length > 3 && params[3] != null) arg3 = params[3].toString();
		if (params.length > 4 && params[4] != null) arg4 = params[4].toString();
		
		// join needs two arguments and passes all four; arg3 and arg4 may be empty.
		if (cmd.equals("join") && !arg1.equals("") && !arg2.equals("")) {
			this.roomManager.joinRoom(conn, arg1, arg2, arg3, arg4);
		}
		
		if (cmd.equals("setProperty") && !arg1.equals("") && !arg2.equals("")) {
			this.roomManager.setProperty(conn, arg1, arg2, arg3);
		}
		
		if (cmd.equals("viewcam") && !arg1.equals("")) {
			this.roomManager.requestCamView(conn, arg1);
		}
		
		if (cmd.equals("allowcam") && !arg1.equals("") && !arg2.equals("")) {
			this.roomManager.respondCamRequest(conn, arg1, arg2);
		}
		
		if (cmd.equals("private_msg") && !arg1.equals("") && !arg2.equals("")) {
			this.roomManager.sendPrivateMessage(conn, arg1, arg2, arg3);
		}
		
		if (cmd.equals("askbuddy") && !arg1.equals("")) {
			this.roomManager.addBuddy(conn, arg1);
		}
		
		if (cmd.equals("removebuddy") && !arg1.equals("")) {
			this.roomManager.removeBuddy(conn, arg1);
		}
		
		if (cmd.equals("acceptbuddy") && !arg1.equals("")) {
			this.roomManager.sendBuddyResult(conn, arg1, true);
		}
		
		if (cmd.equals("rejectbuddy") && !arg1.equals("")) {
			this.roomManager.sendBuddyResult(conn, arg1, false);
		}
		
		if (cmd.equals("showRoom") && !arg1.equals("")) {
			this.roomManager.createRoom(conn, arg1);
		}
		
		if (cmd.equals("deleteRoom") && !arg1.equals("")) {
			this.roomManager.deleteRoom(conn, arg1);
		}
		
		if (cmd.equals("sendcredit") && !arg1.equals("") && !arg2.equals("")) {
			VisiChatApp.getInstance().sendCredit(conn, arg1, arg2);
		}
		
		if (cmd.equals("checkcredit")) {
			VisiChatApp.getInstance().checkCredit(conn);
		}
		
		// updateVote is the only command needing three arguments, and it does not pass the
		// connection.
		if (cmd.equals("updateVote") && !arg1.equals("") && !arg2.equals("") && !arg3.equals("")) {
			this.roomManager.updateVotes(arg1, arg2, arg3);
		}
		
		if (cmd.equals("raiseHand") && !arg1.equals("")) {
			this.roomManager.setRaisedHand(conn.getClient(), arg1);
		}
		
		// arg1 must be non-empty, but only the client is passed to resetMic.
		if (cmd.equals("enablePubMic") && !arg1.equals("")) {
			this.roomManager.resetMic(conn.getClient());
		}
		
		// checkcredit and renewPremium need no arguments and act on the caller's connection.
		if (cmd.equals("renewPremium")) {
			VisiChatApp.getInstance().buyPremium(conn);
		}
		
		if (cmd.equals("kickRoom") && !arg1.equals("")) {
			this.roomManager.kickUser(conn, arg1);
		}
		
		if (cmd.equals("block") && !arg1.equals("") && !arg2.equals("")) {
			this.roomManager.setBlocked(conn, arg1, arg2);
		}
	}
	
	/**
	 * Creates the shared dispatcher on first call and returns the same object afterwards.
	 */
	public static CommandDispatcher getInstance() {
		if (instance == null) {
			instance = new CommandDispatcher();			
		}
		
		return instance;
	}
}
