/*
 * Holds the backend's XML replies as plain public fields that XStream fills by reflection, and
 * parses the separate XMPP push body. mapXMLResponse sets up a new XStream per call with the
 * element aliases, then returns a newly built object instead of filling this one, so callers must
 * use its return value. Each nested class matches one element of the reply, and lists are read as
 * repeated child elements under the aliases set there. PushMessage.parseXML is independent of the
 * rest and has no fallback for bad input.
 */
package com.elledor.tb234.service;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.List;

/**
 * The backend's reply to a POST request: XML with the root element "response", whose element
 * names are the field names below. List items are named "job", "provider" and "taxi". Parts that
 * the reply lacks stay null.
 */
public final class TaxiButtonResponse {

	public String status;
	public String message;
	public String deletecredentials;
	public String ticker;
	public String routejson;
	public Registration registration;
	public TaxiCall taxicall;
	public Polling polling;
	public AvailableTaxis availableTaxis;

	public static final class Registration {
		public String username;
		public String password;
		public AndroidPushRegistrationData androidPushRegistrationData;
	}

	/**
	 * Push account on the XMPP server; persisted with the store.
	 */
	public static final class AndroidPushRegistrationData {
		public String deviceid;
		public String xmppid;
		public String xmppserver;
		public String xmpport;
		public String xmpppass;
		public String xmppservice;
	}

	public static final class TaxiCall {
		public String requesttoken;
	}

	public static final class Polling {
		public String status;
		public List<Job> jobs;
	}

	public static final class Job {
		public String jobstatus;
		public String done;
		public String showalts;
		public String message;
		public List<Provider> providers;
	}

	public static final class Provider {
		public String name;
		public String phone;
		public String icon;
		public String motto;
		public String licenseplate;
		public String latitude;
		public String longitude;
	}

	public static final class AvailableTaxis {
		public List<Taxi> taxis;
	}

	public static final class Taxi {
		public String nickname;
		/**
		 * The only non-String field: XStream converts the element text to an int, and text that is
		 * not a whole number makes fromXML throw, which mapXMLResponse catches by returning its
		 * own unchanged object.
		 */
		public int distance;
	}

	/**
	 * Body of an XMPP push: &lt;pushmessage&gt;&lt;message&gt;text&lt;/message&gt;&lt;/pushmessage&gt;.
	 */
	public static final class PushMessage {
		public String message;

		/**
		 * Builds its own XStream on every call and catches nothing, so malformed or differently
		 * rooted XML throws out of here, unlike mapXMLResponse.
		 */
		public static PushMessage parseXML(String xml) {
			XStream xstream = new XStream(new DomDriver());
			xstream.alias("pushmessage", PushMessage.class);
			// Extra elements in the push body are skipped instead of failing the parse, so only
			// message has to be present.
			xstream.ignoreUnknownElements();
			return (PushMessage) xstream.fromXML(xml);
		}
	}

	/**
	 * Maps the reply of a request of the given type. Never returns null: a missing or unreadable
	 * reply gives this object back unchanged.
	 */
	public TaxiButtonResponse mapXMLResponse(String xml, int requesttype) {
		// Null, empty and whitespace-only replies skip parsing entirely and give back this object
		// as it is.
		if (xml == null || xml.trim().length() == 0) {
			return this;
		}
		XStream xstream = new XStream(new DomDriver());
		// The root element must be named response; any other root name makes fromXML throw, which
		// lands in the catch below.
		xstream.alias("response", TaxiButtonResponse.class);
		xstream.alias("job", Job.class);
		xstream.alias("provider", Provider.class);
		xstream.alias("taxi", Taxi.class);
		// Elements with no matching field are skipped, so a reply with newer elements still maps
		// the known ones.
		xstream.ignoreUnknownElements();
		try {
			// The result is a separate instance built by XStream, and the fields of this stay as
			// they were.
			return (TaxiButtonResponse) xstream.fromXML(xml);
		} catch (RuntimeException e) {
			// Any parse or conversion failure (XStream's exceptions are runtime ones) is only
			// printed, and the caller gets the unchanged object back.
			e.printStackTrace();
			return this;
		}
	}
}
