/*
 * Keeps one XMPP connection for push messages, opened entirely in the constructor: connect,
 * register a Message-only packet listener, log in, then attach the connection listener and report
 * connected. A failed login disconnects before rethrowing, and because the connection listener is
 * not yet attached at that point, no disconnect event reaches the listener. Afterwards message
 * bodies go to handlePushMessage and any close goes to handlePushConnectionEvent(false). Smack's
 * own reconnection is switched off, so its reconnect callbacks stay empty and sendKeepAlive is how
 * the owner notices a dropped link.
 */
package com.elledor.tb234.service;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * XMPP push client: logs in with the push account from the registration and hands each message
 * body to its listener. Reconnecting is left to the listener (TaxiService's keep-alive timer).
 */
public class TaxiPushClient implements ConnectionListener, PacketListener {

	public interface TaxiPushListener {
		void handlePushConnectionEvent(boolean connected);

		void handlePushMessage(String pushMessage);
	}

	private final XMPPConnection connection;
	private final TaxiPushListener listener;

	public TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData data, TaxiPushListener listener) throws XMPPException {
		this.listener = listener;
		// The port is stored as text; a non-numeric xmpport throws NumberFormatException here,
		// before any connection exists.
		ConnectionConfiguration config = new ConnectionConfiguration(data.xmppserver, Integer.parseInt(data.xmpport), data.xmppservice);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		connection = new XMPPConnection(config);
		connection.connect();
		// Registered before login so that messages delivered right after the session starts are
		// not lost.
		connection.addPacketListener(this, new PacketTypeFilter(Message.class));
		try {
			connection.login(data.xmppid, data.xmpppass);
		} catch (XMPPException e) {
			// Closes the socket of the half-open connection before the login error propagates to
			// the caller.
			connection.disconnect();
			throw e;
		}
		// Added only after a successful login, so the disconnect in the failure path above reports
		// nothing.
		connection.addConnectionListener(this);
		listener.handlePushConnectionEvent(true);
	}

	/**
	 * Returns false when the connection is down.
	 */
	public boolean sendKeepAlive() {
		if (!connection.isConnected()) {
			return false;
		}
		// An available presence is the keep-alive traffic; it is sent only while the connection is
		// up.
		connection.sendPacket(new Presence(Presence.Type.available));
		return true;
	}

	public void disconnect() {
		// Removed first so that a deliberate disconnect does not report
		// handlePushConnectionEvent(false) to the listener.
		connection.removeConnectionListener(this);
		connection.disconnect();
	}

	public void processPacket(Packet packet) {
		// The cast holds because the filter passes only Message packets; messages without a body,
		// such as chat-state notices, yield null and are dropped.
		String body = ((Message) packet).getBody();
		if (body != null) {
			listener.handlePushMessage(body);
		}
	}

	public void connectionClosed() {
		listener.handlePushConnectionEvent(false);
	}

	public void connectionClosedOnError(Exception e) {
		listener.handlePushConnectionEvent(false);
	}

	/**
	 * Left empty because setReconnectionAllowed(false) stops Smack from reconnecting on its own.
	 */
	public void reconnectingIn(int seconds) {
	}

	public void reconnectionSuccessful() {
	}

	public void reconnectionFailed(Exception e) {
	}
}
