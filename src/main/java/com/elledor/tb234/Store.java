/*
 * Holds the app's saved state as one object graph that XStream writes to and reads from XML with a
 * DomDriver. parseXML and toXML handle the whole Store, while Taxi, FavouriteLocation and
 * Haeufigkeit can also be turned into and read back from XML strings one at a time.
 * makeFavouriteLocation turns a geocoded Address into a FavouriteLocation, or null when street or
 * city is missing.
 */
package com.elledor.tb234;

import android.location.Address;

import com.elledor.tb234.service.TaxiButtonResponse;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class Store
{
	private static final String TAG = "TAXI-Store";
	
	/**
	 * Builds a fresh XStream on every call and casts the root, so a document whose root is not a
	 * Store fails with ClassCastException. XStream maps fields by name, so renaming any public
	 * field below changes the XML and stops older files from loading.
	 */
	static Store parseXML(InputStream is)
	{
		XStream xstream = new XStream(new DomDriver());
		return (Store) xstream.fromXML(is);
	}

	void toXML(OutputStream os)
	{
		XStream xstream = new XStream(new DomDriver());
		xstream.toXML(this, os);
	}

	public PollingStatus pollingStatus;
	public UserData userData;
	public int FirstStartFlag;
	public List<FavouriteLocation> favorits;
	public List<Haeufigkeit> favcounters;
	public List<Taxi> taxis;

	public static final class PollingStatus implements Cloneable
	{
		public PollingStatus()
		{
		}

		public String token;
	}

	public static final class UserData
	{
		public UserData()
		{
		}

		public String userId;
		public String foreName;
		public String lastName;
		public String phone;
		public String password;
		public String company;
		public boolean push = true;
		public boolean pushNotification = true;
		public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
	}

	public static final class Taxi implements Cloneable
	{
		public String nickId;
		public String nickName;
		public String motto;
		public Date lastTour;
		public String icon;
		public String phone;

		public static Taxi parseXML(String xml)
		{
			XStream xstream = new XStream(new DomDriver());
			return (Taxi) xstream.fromXML(xml);
		}

		public String toXML()
		{
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}

		/**
		 * Object.clone copies fields shallowly, so the clone shares its Date with the original.
		 * The catch cannot trigger because the class is Cloneable, which leaves the null return
		 * unreachable.
		 */
		@Override
		public Taxi clone()
		{
			try
			{
				return (Taxi) super.clone();
			} catch (CloneNotSupportedException cannotHappen)
			{
			}
			return null;
		}
	}

	public static final class FavouriteLocation implements Cloneable
	{
		/** Name */
		public String name;
		/** Stadt */
		public String city;
		/** Strasse */
		public String street;
		/** Hausnummer */
		public String streetNumber;
		/** Breitengrad */
		public Double latitude;
		/** Längengrad */
		public Double longitude;

		/** Genauigkeit */
		public int accuracy;
		
		
		/**
		 * All fields are Strings, Doubles or an int, so the shallow copy made by Object.clone does
		 * not depend on the original's state.
		 */
		@Override
		public FavouriteLocation clone()
		{
			try
			{
				return (FavouriteLocation) super.clone();
			} catch (CloneNotSupportedException cannotHappen)
			{
			}
			return null;
		}
		
		public static FavouriteLocation parseXML(String xml)
		{
			XStream xstream = new XStream(new DomDriver());
			return (FavouriteLocation) xstream.fromXML(xml);
		}

		public String toXML()
		{
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	public static final class Haeufigkeit implements Cloneable
	{
		public String identifier;
		public int counter;
		
		@Override
		public Haeufigkeit clone()
		{
			try
			{
				return (Haeufigkeit) super.clone();
			} catch (CloneNotSupportedException cannotHappen)
			{
			}
			return null;
		}
		
		public static Haeufigkeit parseXML(String xml)
		{
			XStream xstream = new XStream(new DomDriver());
			return (Haeufigkeit) xstream.fromXML(xml);
		}

		public String toXML()
		{
			XStream xstream = new XStream(new DomDriver());
			return xstream.toXML(this);
		}
	}
	
	/**
	 * Converts a geocoded address to a FavouriteLocation object.
	 * 
	 * @param address Address to convert
	 * @return FavouriteLocation object
	 */
	public static FavouriteLocation makeFavouriteLocation(Address address)
	{
		// name stays null and accuracy stays 0; only coordinates, street, number and city are
		// filled in.
		FavouriteLocation loc = new FavouriteLocation();

		loc.latitude = new Double(address.getLatitude());
		loc.longitude = new Double(address.getLongitude());

		if (address.getThoroughfare() != null)
		{
			loc.street = address.getThoroughfare();
			// A feature name equal to the thoroughfare is not used as a number. Example:
			// thoroughfare Main Street with feature name 12 gives streetNumber 12, while feature
			// name Main Street gives an empty string.
			if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare()))
			{
				loc.streetNumber = address.getFeatureName();
			}
			else
			{
				loc.streetNumber = "";
			}
	
			// the city is taken from Locality, falling back to SubAdminArea
			if (address.getLocality() != null)
			{
				loc.city = address.getLocality();
			}
			else if (address.getSubAdminArea() != null)
			{
				loc.city = address.getSubAdminArea();
			}
			else
			{
				loc = null; // No favourite if there's no city...
			}
		}
		else
		{
			// Without a thoroughfare no favourite is made even though coordinates exist, so
			// callers must handle a null result.
			loc = null;
		}

		return loc;
	}
}
