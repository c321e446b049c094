/*
 * Holds the app's stored state as public fields: user data, favourite taxis, favourite places,
 * order counters, a start flag and a polling token. The whole object graph is converted to and
 * from XML with XStream and its DOM driver. parseXML reads a stream into a new instance, and toXML
 * writes the current instance. The nested entry types also have their own string-based XML round
 * trip and a shallow clone. makeFavouriteLocation turns an Android Address into a place entry, or
 * returns null when no street or city can be found.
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

public class OldStoreVC1TO8 {

    private static final String TAG = "TAXI-Store";

    /**
     * Daten vom Benutzer.
     */
    public UserData userData;
    /**
     * Liste mit den favorisierten Fahrzeugen.
     */
    public List<Taxi> taxis;

    /**
     * Speicherort für Favouriten von Orten.
     */
    public List<FavouriteLocation> favorits;

    /**
     * Counter für die Häufigkeiten von Taxiaufträgen.
     */
    public List<Haeufigkeit> favcounters;

    public int FirstStartFlag;

    /**
     * Polling-Status.
     */
    public PollingStatus pollingStatus;

    /**
     * Konstruktor.
     */
    public OldStoreVC1TO8() {
    }

    /**
     * Builds a fresh XStream for each call and casts the root object, so XML whose root maps to
     * another type throws ClassCastException. By default XStream names elements after classes and
     * fields, so renaming or moving them changes which stored XML can be read. The caller keeps
     * ownership of the stream and must close it.
     */
    static OldStoreVC1TO8 parseXML(InputStream in) {

        XStream xstream = new XStream(new DomDriver());
        return (OldStoreVC1TO8) xstream.fromXML(in);
    }


    /**
     * Serialises this instance with all nested lists into the target. The stream is left open for
     * the caller.
     */
    void toXML(OutputStream target) {
        XStream xstream = new XStream(new DomDriver());
        xstream.toXML(this, target);
    }


    public static final class FavouriteLocation implements Cloneable {
        /**
         * Name (nur für Anzeigezwecke).
         */
        public String name;
        /**
         * Straße.
         */
        public String street;
        /**
         * Hausnummer.
         */
        public String streetNumber;
        /**
         * Stadt.
         */
        public String city;
        /**
         * Latitude.
         */
        public Double latitude;
        /**
         * Longitude.
         */
        public Double longitude;
        /**
         * Accuracy.
         */
        public int accuracy;

        /**
         * Object.clone makes a shallow field copy. Because the class implements Cloneable, the
         * catch branch is not reached and ret is not null. All fields are immutable or primitive,
         * so the copy is independent.
         */
        @Override
        public FavouriteLocation clone() {
            FavouriteLocation ret = null;
            try {
                ret = (FavouriteLocation) super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return ret;
        }

        public static FavouriteLocation parseXML(String text) {
            XStream xstream = new XStream(new DomDriver());
            return (FavouriteLocation) xstream.fromXML(text);
        }

        public String toXML() {
            XStream xstream = new XStream(new DomDriver());
            return xstream.toXML(this);
        }
    }


    /**
     * Returns null unless a street and a city can both be found, so callers must check the result.
     * The name field stays null and accuracy stays 0, and latitude and longitude are boxed from
     * the address's doubles.
     */
    public static FavouriteLocation makeFavouriteLocation(Address address) {

        FavouriteLocation p = new FavouriteLocation();

        p.latitude = address.getLatitude();
        p.longitude = address.getLongitude();

        if (address.getThoroughfare() != null) {
            p.street = address.getThoroughfare();
            // A geocoder may report the street name as the feature name. With thoroughfare
            // "Hauptstraße" and feature "12", streetNumber becomes "12". With feature
            // "Hauptstraße" it becomes "".
            if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare()))
                p.streetNumber = address.getFeatureName();
            else p.streetNumber = "";
        } else return null;
        // The city falls back from locality to the sub-admin area. If both are null, the partly
        // filled entry is dropped.
        if (address.getLocality() != null) {
            p.city = address.getLocality();
        } else if(address.getSubAdminArea() != null){
            p.city = address.getSubAdminArea();
        } else {
            return null;
        }
        return p;

    }


    public static final class Taxi implements Cloneable {
        /**
         * Name des Taxis.
         */
        public String nickName;
        /**
         * Taxi-Kennung.
         */
        public String nickId;
        /**
         * Telefonnr.
         */
        public String phone;
        /**
         * Icon.
         */
        public String icon;

        /**
         * Zeitpunkt des letzen Taxiauftrages bei diesem Taxi.
         **/
        public Date lastTour;

        /**
         * This is a shallow copy, so the clone shares the same Date object. Changing lastTour in
         * place affects both the original and the clone.
         */
        @Override
        public Taxi clone() {
            Taxi ret = null;
            try {
                ret = (Taxi) super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return ret;
        }

        public static Taxi parseXML(String text) {
            XStream xstream = new XStream(new DomDriver());
            return (Taxi) xstream.fromXML(text);
        }

        public String toXML() {
            XStream xstream = new XStream(new DomDriver());
            return xstream.toXML(this);
        }
    }


    public static final class Haeufigkeit implements Cloneable {
        /**
         * Identifiziert den Eintrag.
         */
        public String identifier;
        /**
         * Häufigkeit.
         */
        public int counter;

        @Override
        public Haeufigkeit clone() {
            Haeufigkeit ret = null;
            try {
                ret = (Haeufigkeit) super.clone();
            } catch (CloneNotSupportedException e) {
            }
            return ret;
        }

        public static Haeufigkeit parseXML(String text) {
            XStream xstream = new XStream(new DomDriver());
            return (Haeufigkeit) xstream.fromXML(text);
        }

        public String toXML() {
            XStream xstream = new XStream(new DomDriver());
            return xstream.toXML(this);
        }
    }

    public static final class UserData {
        /**
         * user id.
         */
        public String userId;
        /**
         * Passwort.
         */
        public String password;
        /**
         * Vorname.
         */
        public String foreName;
        /**
         * Nachname.
         */
        public String lastName;
        /**
         * Telefonnummer.
         */
        public String phone;

        /**
         * Both push flags start as true on an instance created with new.
         */
        public boolean push = true;

        /**
         * true if push notification should be enabled
         */
        public boolean pushNotification = true;

        /**
         * registration data for push notifications
         */
        public TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;


    }

    /**
     * Only the token is held here, and it is saved and loaded together with the rest of the store.
     */
    public static final class PollingStatus implements Cloneable{
      public String token;
    }
}
