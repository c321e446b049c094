/*
 * Defines request payloads for a server API as classes with public fields. Each class is
 * serialized by XStream into XML whose root element is named "request". Each subclass's getURL
 * returns the endpoint name that the payload belongs to. Requests can be copied with clone, which
 * yields a shallow copy.
 */
package com.elledor.tb234.service;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public final class TaxiButtonRequest {

	public static final int DEVICE_TYP_ANDROID = 2;

	/**
	 * Converts the specified object into its equivalent XML
	 * representation.
	 */
	private static String doConvertClassToXMLRequest(Object data) {
		// A new XStream is built on each call; the alias replaces the fully qualified class name
		// with "request" as the root element, and fields become child elements named after the
		// fields.
		XStream xstream = new XStream(new DomDriver());

		xstream.alias("request", data.getClass());

		return xstream.toXML(data);
	}

	public static abstract class RequestBase implements Cloneable {

		public abstract String getURL();

		/**
		 * Final, so every request type serializes through the same alias rule.
		 */
		public final String toXML() {
			return doConvertClassToXMLRequest(this);
		}

		/**
		 * super.clone copies fields shallowly, so String references are shared. Because
		 * RequestBase implements Cloneable, the exception cannot occur, and the null return is not
		 * reached.
		 */
		@Override
		public RequestBase clone() {
			try 
			{
				return (RequestBase) super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				// Should never be thrown
			}

			return null;
		}
	}

	public static class Register extends RequestBase {

		public int devicetype;
		public String deviceid;
		public String version;
		public String c2dmtoken;
		public String pushtoken;
		public String bundleid;
		public String system;

		public String company;
		public String firstname;
		public String lastname;
		public String salutation;
		public String email;
		public String phone;
		public String username;
		public String password;
		public String update;

		public Register() {
			// Only devicetype gets a value here; every String field starts as null until the
			// caller fills it.
			this.devicetype = DEVICE_TYP_ANDROID;
		}
		
		@Override
		public String getURL() {
			return "newuser";
		}
	}

	public static class TaxiEvaluate extends RequestBase {

		public String version;
		public String c2dmtoken;
		public String pushtoken;
		public String bundleid;

		public String zip;
		public String city;
		public String street;
		public String longitude;
		public String latitude;
		public String passengers;
		public String preferred;
		public String pickuptime;
		public String username;
		public String password;

		@Override
		public String getURL() {
			return "order";
		}
	}

	public static class GetTaxis extends RequestBase {

		public String version;
		/**
		 * A String here, unlike the int in Register, so the caller supplies its text.
		 */
		public String devicetype;
		public String cpuspeed;
		public String pushtoken;
		public String bundleid;

		public String username;
		public String password;

		@Override
		public String getURL() {
			return "jobs";
		}
	}
	
	public static class Route extends RequestBase {

		public String version;
		public String pushtoken;
		public String bundleid;

		public String username;
		public String password;

		@Override
		public String getURL() {
			return "route.json";
		}
	}	

	public static class CallTaxi extends RequestBase {

		public String userid;
		public String nickid;

		public String password;

		@Override
		public String getURL() {
			return "tb_calltaxi.xml";
		}
	}

	public static class Misuse extends RequestBase {

		/**
		 * Allowed values for reason, written into the XML as a plain number.
		 */
		public static final int REASON_Absent 		  = 1;
		public static final int REASON_NotLikeDesired = 4;
		public static final int REASON_Other 		  = 10;

		public int reason;
		public String text;
		public String userid;
		public String nickid;

		public String password;

		@Override
		public String getURL() {
			return "tb_misuse.xml";
		}
	}

	public static class SetFavorite extends RequestBase {

		public String userid;
		public String nickid;

		public String password;

		@Override
		public String getURL() {
			return "tb_setfavorite.xml";
		}
	}
}
