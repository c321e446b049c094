/*
 * Answers the app's HTTP requests on localhost from one HttpServer whose handler routes by method
 * and path: GET /config, /radar and /tgeolookup return JSON, XML POSTed to /newuser, /order,
 * /route.json and /jobs/<token>/status gets XML back, /icons serves PNG files, and other GETs
 * return HTML for the user of a Basic Authorization header. Every request runs under the class
 * lock, so USERS, JOBS and the taxis' positions and jobs change one request at a time. A job stays
 * pending for PENDING_POLLS status polls and then takes the nearest free taxi within RANGE_KM or
 * is rejected; after that, each poll halves the taxi's distance to the pickup until it is under 50
 * m. Accepting a job sends a push through Push, which starts prosody if nothing listens on port
 * 5222 and sends from its own account.
 */
package taxibackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the taxi company's backend, which cannot be had here. One small HTTP server on
 * localhost that does the work for real on its own small data (a few Hamburg streets, taxis, taxi
 * stands and places; users and jobs in memory): config, radar, registration and profile, orders
 * and their dispatch to the nearest free taxi, job status, route and price, reverse geocoding,
 * the help, about, ride-history and alternatives pages, marker icons, and pushes through Debian's
 * prosody (XMPP), which it starts with stubs/prosody.cfg.lua.
 *
 * Settings (system properties): taxibackend.port (8234), taxibackend.status (active, inactive or
 * deprecated) with taxibackend.message, taxibackend.dir (the stubs folder, "stubs").
 */
public final class TaxiBackend {

	public static final int PORT = Integer.getInteger("taxibackend.port", 8234);
	static final String BASE = "http://localhost:" + PORT + "/";
	public static final String ISO = "yyyy-MM-dd'T'HH:mm:ssZ";
	/** Polls that stay pending before a taxi is chosen. */
	static final int PENDING_POLLS = 2;
	/** How far a free taxi may be from the pickup, in km. */
	static final double RANGE_KM = 10;
	static final double BASE_FARE = 3.50, PRICE_PER_KM = 2.20;

	public static final class Address {
		public final String street, house, postal, city;
		public final double lat, lon;

		Address(String street, String house, String postal, String city, double lat, double lon) {
			this.street = street; this.house = house; this.postal = postal; this.city = city; this.lat = lat; this.lon = lon;
		}
	}

	public static final class Taxi {
		public final String name, phone, motto, plate;
		public double lat, lon;
		public Job job;

		Taxi(String name, String phone, String motto, String plate, double lat, double lon) {
			this.name = name; this.phone = phone; this.motto = motto; this.plate = plate; this.lat = lat; this.lon = lon;
		}
	}

	public static final class Place {
		public final String name, icon;
		public final double lat, lon;

		Place(String name, String icon, double lat, double lon) {
			this.name = name; this.icon = icon; this.lat = lat; this.lon = lon;
		}
	}

	public static final class User {
		public String username, password, lastname, firstname, phone, company, xmppid, xmpppass, deviceid;
	}

	public static final class Job {
		public String token, street, city, pickuptime, passengers, options, destination;
		public User user;
		public Address address;
		public Taxi taxi;
		public int polls;
		public boolean done, rejected;
	}

	public static final List<Address> ADDRESSES = List.of(
			new Address("Mönckebergstraße", "7", "20095", "Hamburg", 53.5510, 10.0000),
			new Address("Jungfernstieg", "30", "20354", "Hamburg", 53.5530, 9.9925),
			new Address("Steintorplatz", "1", "20099", "Hamburg", 53.5527, 10.0067),
			new Address("Reeperbahn", "1", "20359", "Hamburg", 53.5496, 9.9600),
			new Address("Eppendorfer Landstraße", "50", "20249", "Hamburg", 53.5880, 9.9860),
			new Address("Wandsbeker Marktstraße", "12", "22041", "Hamburg", 53.5720, 10.0690),
			new Address("Breite Straße", "62", "23552", "Lübeck", 53.8690, 10.6860));

	public static final List<Taxi> TAXIS = List.of(
			new Taxi("Taxi Hansa 12", "040 111 222", "Immer pünktlich", "HH-TX 112", 53.5540, 10.0020),
			new Taxi("Taxi Alster 7", "040 333 444", "Gute Fahrt!", "HH-AL 7", 53.5600, 9.9900),
			new Taxi("Taxi Elbe 3", "", "", "HH-EL 3", 53.5450, 9.9700),
			new Taxi("Taxi Nord 21", "040 555 666", "Sicher ans Ziel", "HH-ND 21", 53.5850, 9.9850),
			new Taxi("Taxi Ost 5", "040 777 888", "", "HH-OS 5", 53.5700, 10.0600),
			new Taxi("Taxi City 9", "040 999 000", "Schnell und sauber", "HH-CT 9", 53.5520, 10.0050));

	public static final List<Place> STANDS = List.of(
			new Place("Taxistand Hauptbahnhof", "stand", 53.5530, 10.0070),
			new Place("Taxistand Jungfernstieg", "stand", 53.5535, 9.9930),
			new Place("Taxistand Dammtor", "stand", 53.5605, 9.9895));

	public static final List<Place> OBJECTS = List.of(
			new Place("Landungsbrücken", "object", 53.5456, 9.9666),
			new Place("Flughafen", "object", 53.6304, 9.9882));

	static final String[][] OTHER_FIRMS = { { "Funk-Taxi Nord", "040 441 011" }, { "Taxi-Ruf Süd", "040 662 266" },
			{ "Großraumtaxi Hamburg", "040 888 123" } };

	public static final Map<String, User> USERS = new HashMap<String, User>();
	public static final Map<String, Job> JOBS = new LinkedHashMap<String, Job>();
	static final SecureRandom RANDOM = new SecureRandom();
	public static final Push PUSH = new Push();
	private static HttpServer server;

	/** Starts prosody and the HTTP server unless the port is already served. */
	public static synchronized void ensureStarted() throws IOException {
		if (server != null || isListening(PORT)) {
			return;
		}
		PUSH.startServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", TaxiBackend::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		ensureStarted();
		System.out.println("Taxi backend stand-in on " + BASE);
		Thread.currentThread().join();
	}

	static boolean isListening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String[] parts = path.substring(1).split("/");
		String type = "application/json; charset=utf-8";
		byte[] body;
		int code = 200;
		try {
			synchronized (TaxiBackend.class) {
				String text = null;
				if ("POST".equals(ex.getRequestMethod())) {
					Element req = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					type = "text/xml; charset=utf-8";
					if (path.equals("/newuser")) text = newUser(req);
					else if (path.equals("/order")) text = order(req);
					else if (path.equals("/route.json")) text = route(req);
					else if (parts.length == 3 && parts[0].equals("jobs") && parts[2].equals("status")) text = jobStatus(parts[1], req);
				} else if (path.equals("/config")) {
					text = config();
				} else if (path.equals("/radar")) {
					text = radar(q);
				} else if (path.equals("/tgeolookup")) {
					text = geolookup(q.get("location"));
				} else if (parts[0].equals("icons") && parts.length == 2) {
					File f = new File(System.getProperty("taxibackend.dir", "stubs"), "icons/" + parts[1].replaceAll("[^a-z.]", ""));
					if (f.isFile()) {
						ex.getResponseHeaders().set("Content-Type", "image/png");
						send(ex, 200, Files.readAllBytes(f.toPath()));
						return;
					}
				} else {
					type = "text/html; charset=utf-8";
					User user = basicUser(ex.getRequestHeaders().getFirst("Authorization"));
					if (path.equals("/help")) text = helpPage(user);
					else if (path.equals("/about")) text = aboutPage(user);
					else if (path.equals("/myrides")) text = ridesPage(user);
					else if (parts.length == 3 && parts[0].equals("jobs") && parts[2].equals("alt")) text = altPage(JOBS.get(parts[1]));
				}
				if (text == null) {
					code = 404;
					text = "not found";
				}
				body = text.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 400;
			body = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		send(ex, code, body);
	}

	static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	// ---- GET requests (JSON) ----

	public static String config() {
		String status = System.getProperty("taxibackend.status", "active");
		String message = System.getProperty("taxibackend.message",
				status.equals("deprecated") ? "Diese Version wird nicht mehr unterstützt. Bitte aktualisieren Sie die App."
						: status.equals("inactive") ? "Der Bestelldienst ist zur Zeit nicht verfügbar." : "");
		return "{\"status\":" + js(status) + ",\"message\":" + js(message)
				+ ",\"toast\":\"Neu: Bestellen Sie Ihr Taxi jetzt auch mit Ziel und Festpreis-Schätzung.\""
				+ ",\"phone\":\"040 211 211\",\"geoservice\":\"own\",\"minutes\":\"15\",\"advance_order\":\"7\""
				+ ",\"radar\":{\"display\":{\"mintaxis\":\"1\",\"maxtaxis\":\"20\",\"minstations\":\"1\",\"maxstations\":\"10\","
				+ "\"taximarkers\":\"10\",\"stationmarkers\":\"2\",\"objectmarkers\":\"5\"}}"
				+ ",\"form\":["
				+ "[\"text\",{\"name\":\"remark\",\"label\":\"Hinweis an den Fahrer\",\"deleteflag\":\"1\"}],"
				+ "[\"date\",{\"name\":\"returndate\",\"label\":\"Rückfahrt am (TT.MM.JJJJ)\",\"deleteflag\":\"0\"}],"
				+ "[\"checkbox\",{\"name\":\"childseat\",\"label\":\"Kindersitz\",\"deleteflag\":\"0\"}],"
				+ "[\"select\",{\"name\":\"cartype\",\"label\":\"Fahrzeug\",\"deleteflag\":\"0\",\"options\":["
				+ "{\"label\":\"Limousine\",\"value\":\"limo\"},{\"label\":\"Kombi\",\"value\":\"kombi\"},{\"label\":\"Großraum\",\"value\":\"van\"}]}],"
				+ "[\"multiple\",{\"name\":\"extras\",\"label\":\"Extras\",\"deleteflag\":\"0\",\"options\":["
				+ "{\"label\":\"Tier\",\"value\":\"1\"},{\"label\":\"Gepäck\",\"value\":\"2\"},{\"label\":\"Rollstuhl\",\"value\":\"3\"}]}],"
				+ "[\"multiple\",{\"name\":\"languages\",\"label\":\"Sprachen des Fahrers\",\"deleteflag\":\"0\",\"options\":["
				+ "{\"label\":\"Deutsch\",\"value\":\"1\"},{\"label\":\"Englisch\",\"value\":\"2\"},{\"label\":\"Türkisch\",\"value\":\"3\"}]}]]"
				+ ",\"regions\":[{\"lat\":\"53.5511\",\"lon\":\"9.9937\",\"rad\":\"25\"}]}";
	}

	static String radar(Map<String, String> q) {
		double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("long"));
		double km = Double.parseDouble(q.get("distance"));
		StringBuilder sb = new StringBuilder("{\"taxis\":[");
		String sep = "";
		for (Taxi t : TAXIS) {
			if (distanceKm(lat, lon, t.lat, t.lon) <= km) {
				sb.append(sep).append(marker(t.lat, t.lon, "taxi"));
				sep = ",";
			}
		}
		sb.append("],\"controls\":[").append(markers(STANDS, lat, lon, km)).append("],\"objects\":[").append(markers(OBJECTS, lat, lon, km));
		return sb.append("]}").toString();
	}

	static String markers(List<Place> places, double lat, double lon, double km) {
		StringBuilder sb = new StringBuilder();
		for (Place p : places) {
			if (distanceKm(lat, lon, p.lat, p.lon) <= km) {
				sb.append(sb.length() > 0 ? "," : "").append(marker(p.lat, p.lon, p.icon));
			}
		}
		return sb.toString();
	}

	static String marker(double lat, double lon, String icon) {
		return "{\"lat\":\"" + coord(lat) + "\",\"lon\":\"" + coord(lon) + "\",\"icon\":\"" + BASE + "icons/" + icon + ".png\"}";
	}

	/** Reverse geocoding: the known address nearest to LAT,LON. */
	static String geolookup(String location) {
		String[] ll = location.split(",");
		double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
		Address best = null;
		for (Address a : ADDRESSES) {
			if (best == null || distanceKm(lat, lon, a.lat, a.lon) < distanceKm(lat, lon, best.lat, best.lon)) best = a;
		}
		return "{\"ResultSet\":{\"Results\":[{\"street\":" + js(best.street) + ",\"house\":" + js(best.house) + ",\"city\":"
				+ js(best.city) + ",\"postal\":" + js(best.postal) + ",\"latitude\":\"" + ll[0].trim() + "\",\"longitude\":\""
				+ ll[1].trim() + "\"}]}}";
	}

	// ---- POST requests (XML) ----

	static String newUser(Element req) {
		User user;
		if ("1".equals(field(req, "update"))) {
			user = user(field(req, "username"), field(req, "password"));
			if (user == null) {
				return "<response><status>error</status><message>Ihre Zugangsdaten sind ungültig. Bitte registrieren Sie sich neu.</message>"
						+ "<deletecredentials>1</deletecredentials></response>";
			}
		} else {
			user = null;
		}
		String missing = blank(field(req, "lastname")) ? "Bitte geben Sie Ihren Nachnamen an."
				: blank(field(req, "phone")) || !field(req, "phone").matches(".*[0-9].*") ? "Bitte geben Sie eine Telefonnummer an, unter der wir Sie erreichen." : null;
		if (missing != null) {
			return "<response><status>error</status><message>" + missing + "</message></response>";
		}
		if (user == null) {
			user = new User();
			user.username = "kunde" + (USERS.size() + 1) + "-" + randomText(4);
			user.password = randomText(10);
			user.xmppid = user.username;
			user.xmpppass = randomText(10);
			try {
				PUSH.createAccount(user.xmppid, user.xmpppass);
			} catch (XMPPException e) {
				System.err.println("TaxiBackend: no push account for " + user.username + ": " + e);
			}
			USERS.put(user.username, user);
		}
		user.lastname = field(req, "lastname");
		user.firstname = field(req, "firstname");
		user.phone = field(req, "phone");
		user.company = field(req, "company");
		user.deviceid = field(req, "deviceid");
		return "<response><status>ok</status><registration><username>" + esc(user.username) + "</username><password>"
				+ esc(user.password) + "</password><androidPushRegistrationData><deviceid>" + esc(user.deviceid)
				+ "</deviceid><xmppid>" + esc(user.xmppid) + "</xmppid><xmppserver>localhost</xmppserver><xmpport>" + Push.XMPP_PORT
				+ "</xmpport><xmpppass>" + esc(user.xmpppass) + "</xmpppass><xmppservice>localhost</xmppservice>"
				+ "</androidPushRegistrationData></registration></response>";
	}

	static String order(Element req) {
		User user = user(field(req, "username"), field(req, "password"));
		if (user == null) {
			return error("Unbekannter Benutzer. Bitte registrieren Sie sich erneut.");
		}
		Date pickup;
		try {
			pickup = new SimpleDateFormat(ISO).parse(field(req, "pickuptime"));
		} catch (ParseException | NullPointerException e) {
			return error("Die Abholzeit ist ungültig.");
		}
		if (pickup.getTime() < System.currentTimeMillis() - 60000) {
			return error("Die Abholzeit liegt in der Vergangenheit.");
		}
		Job job = new Job();
		job.token = randomText(16);
		job.user = user;
		job.street = field(req, "street");
		job.city = field(req, "city");
		job.pickuptime = field(req, "pickuptime");
		job.passengers = field(req, "passengers");
		job.options = options(child(req, "options"));
		Element dest = child(req, "destination");
		if (dest != null) job.destination = field(dest, "latitude") + "," + field(dest, "longitude");
		job.address = geocode(job.street, job.city);
		JOBS.put(job.token, job);
		return "<response><status>ok</status><taxicall><requesttoken>" + job.token + "</requesttoken></taxicall></response>";
	}

	/** Pending for the first polls, then accepted by the nearest free taxi, which drives to the pickup. */
	static String jobStatus(String token, Element req) {
		Job job = JOBS.get(token);
		if (job == null || user(field(req, "username"), field(req, "password")) != job.user) {
			return "<response><polling><status>error</status><jobs/></polling></response>";
		}
		job.polls++;
		String ticker = "";
		if (job.taxi == null && !job.rejected) {
			if (job.address != null && job.polls <= PENDING_POLLS) {
				ticker = job.polls == 1 ? "Ihre Bestellung für " + job.street + ", " + job.city + " ist eingegangen."
						: freeTaxisNear(job.address).size() + " Taxis in Ihrer Nähe werden angefragt.";
				return "<response><status>ok</status><ticker>" + esc(ticker) + "</ticker><polling><status>ok</status><jobs><job>"
						+ "<jobstatus>pending</jobstatus></job></jobs></polling></response>";
			}
			List<Taxi> free = job.address == null ? new ArrayList<Taxi>() : freeTaxisNear(job.address);
			if (free.isEmpty()) {
				job.rejected = true;
			} else {
				Taxi nearest = free.get(0);
				for (Taxi t : free) {
					if (distanceKm(t.lat, t.lon, job.address.lat, job.address.lon) < distanceKm(nearest.lat, nearest.lon, job.address.lat, job.address.lon)) nearest = t;
				}
				job.taxi = nearest;
				nearest.job = job;
				PUSH.send(job.user.xmppid, "<pushmessage><message>" + esc(nearest.name + " hat Ihren Auftrag angenommen und ist unterwegs.")
						+ "</message></pushmessage>");
			}
		} else if (job.taxi != null && !job.done) {
			Taxi t = job.taxi;
			t.lat += (job.address.lat - t.lat) / 2;
			t.lon += (job.address.lon - t.lon) / 2;
			if (distanceKm(t.lat, t.lon, job.address.lat, job.address.lon) < 0.05) {
				t.lat = job.address.lat;
				t.lon = job.address.lon;
				job.done = true;
				t.job = null;
			}
		}
		if (job.rejected) {
			return "<response><status>ok</status><polling><status>ok</status><jobs><job><jobstatus>rejected</jobstatus><showalts>1</showalts>"
					+ "<message>Leider ist zur Zeit kein Taxi in der Nähe von " + esc(job.street + ", " + job.city) + " frei.</message>"
					+ "</job></jobs></polling></response>";
		}
		Taxi t = job.taxi;
		return "<response><status>ok</status><polling><status>ok</status><jobs><job><jobstatus>accepted</jobstatus><done>"
				+ (job.done ? "1" : "0") + "</done><providers><provider><name>" + esc(t.name) + "</name><phone>" + esc(t.phone)
				+ "</phone><icon>" + BASE + "icons/driver.png</icon><motto>" + esc(t.motto) + "</motto><licenseplate>" + esc(t.plate)
				+ "</licenseplate><latitude>" + coord(t.lat) + "</latitude><longitude>" + coord(t.lon) + "</longitude></provider>"
				+ "</providers></job></jobs></polling></response>";
	}

	static String route(Element req) {
		Element start = child(req, "start"), finish = child(req, "finish");
		if (start == null || finish == null) {
			return "<response><status>error</status><message>Start und Ziel werden gebraucht.</message>"
					+ "<routejson>{\"status\":\"error\"}</routejson></response>";
		}
		double lat1 = Double.parseDouble(field(start, "latitude")), lon1 = Double.parseDouble(field(start, "longitude"));
		double lat2 = Double.parseDouble(field(finish, "latitude")), lon2 = Double.parseDouble(field(finish, "longitude"));
		double km = distanceKm(lat1, lon1, lat2, lon2);
		if (km < 0.02) {
			return "<response><status>error</status><message>Start und Ziel liegen zu nah beieinander.</message>"
					+ "<routejson>{\"status\":\"error\"}</routejson></response>";
		}
		StringBuilder points = new StringBuilder();
		for (int i = 0; i <= 10; i++) {
			points.append(i > 0 ? "," : "").append("[").append(coord(lat1 + (lat2 - lat1) * i / 10)).append(",")
					.append(coord(lon1 + (lon2 - lon1) * i / 10)).append("]");
		}
		return String.format(Locale.ROOT, "<response><status>ok</status><routejson>{\"status\":\"ok\",\"distance\":%d,"
				+ "\"projected_cost\":%.2f,\"points\":[%s]}</routejson></response>", Math.round(km * 1000), BASE_FARE + PRICE_PER_KM * km, points);
	}

	// ---- pages ----

	static String helpPage(User user) {
		return page("Hilfe", (user != null ? "<p>Angemeldet als " + esc(user.firstname + " " + user.lastname) + ".</p>" : "")
				+ "<h2>Wie bestelle ich ein Taxi?</h2><p>Verschieben Sie die Karte, bis das Kreuz auf dem Abholort liegt, und tippen Sie auf OK.</p>"
				+ "<h2>Was kostet die Fahrt?</h2><p>Markieren Sie Start und Ziel: " + String.format(Locale.GERMANY, "%.2f € Grundgebühr und %.2f € je Kilometer",
						BASE_FARE, PRICE_PER_KM) + ".</p>");
	}

	static String aboutPage(User user) {
		return page("Impressum", "<p>Taxiruf Hamburg GmbH, Steintorplatz 1, 20099 Hamburg</p><p>Telefon 040 211 211</p>"
				+ (user != null ? "<p>Ihre Kundennummer: " + esc(user.username) + "</p>" : ""));
	}

	static String ridesPage(User user) {
		if (user == null) {
			return page("Ihre Fahrten", "<p>Unbekannter Benutzer.</p>");
		}
		StringBuilder sb = new StringBuilder("<ul>");
		for (Job j : JOBS.values()) {
			if (j.user == user) {
				sb.append("<li>").append(esc(j.pickuptime + ": " + j.street + ", " + j.city)).append(" – ")
						.append(j.rejected ? "abgelehnt" : j.taxi == null ? "in Vermittlung" : esc(j.taxi.name) + (j.done ? ", angekommen" : ", unterwegs"))
						.append("</li>");
			}
		}
		return page("Ihre Fahrten", sb.length() > 4 ? sb.append("</ul>").toString() : "<p>Noch keine Fahrten.</p>");
	}

	static String altPage(Job job) {
		if (job == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<p>Andere Taxizentralen für " + esc(job.city) + ":</p><ul>");
		for (String[] firm : OTHER_FIRMS) {
			sb.append("<li><a href=\"tel:").append(firm[1].replace(" ", "")).append("\">").append(firm[0]).append(": ").append(firm[1]).append("</a></li>");
		}
		return page("Telefonliste", sb.append("</ul>").toString());
	}

	static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	// ---- helpers ----

	static User user(String username, String password) {
		User u = username == null ? null : USERS.get(username);
		return u != null && u.password.equals(password) ? u : null;
	}

	/** The user of an HTTP Basic Authorization header, or null. */
	static User basicUser(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) return null;
		String[] c = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return c.length == 2 ? user(c[0], c[1]) : null;
	}

	static List<Taxi> freeTaxisNear(Address a) {
		List<Taxi> free = new ArrayList<Taxi>();
		for (Taxi t : TAXIS) {
			if (t.job == null && distanceKm(t.lat, t.lon, a.lat, a.lon) <= RANGE_KM) free.add(t);
		}
		return free;
	}

	/** The known address whose street begins the given street line (house number after it) in that city. */
	static Address geocode(String street, String city) {
		for (Address a : ADDRESSES) {
			if (street != null && city != null && street.toLowerCase(Locale.GERMANY).startsWith(a.street.toLowerCase(Locale.GERMANY))
					&& city.trim().equalsIgnoreCase(a.city)) {
				return a;
			}
		}
		return null;
	}

	static String options(Element options) {
		if (options == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Node n = options.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				List<String> values = new ArrayList<String>();
				for (Node v = n.getFirstChild(); v != null; v = v.getNextSibling()) if (v instanceof Element) values.add(v.getTextContent().trim());
				sb.append(sb.length() > 0 ? "; " : "").append(n.getNodeName()).append("=").append(values.isEmpty() ? n.getTextContent().trim() : String.join(",", values));
			}
		}
		return sb.toString();
	}

	static String error(String message) {
		return "<response><status>error</status><message>" + esc(message) + "</message></response>";
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static Element parse(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		return doc.getDocumentElement();
	}

	static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
		}
		return null;
	}

	static String field(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	static boolean blank(String s) {
		return s == null || s.trim().length() == 0;
	}

	static String randomText(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(32)));
		return sb.toString();
	}

	static String coord(double d) {
		return String.format(Locale.ROOT, "%.6f", d);
	}

	static String js(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The XMPP side: Debian's prosody on localhost, one account a user, and the backend's own account that sends. */
	public static final class Push {
		static final int XMPP_PORT = 5222;
		static final String SENDER = "taxibackend", SENDER_PASSWORD = "taxibackend-push";
		private XMPPConnection sender;
		private Process prosody;

		synchronized void startServer() throws IOException {
			if (isListening(XMPP_PORT)) {
				return;
			}
			File data = new File("/tmp/taxibackend-prosody");
			deleteTree(data);
			data.mkdirs();
			File config = new File(System.getProperty("taxibackend.dir", "stubs"), "prosody.cfg.lua");
			prosody = new ProcessBuilder("prosody", "--config", config.getAbsolutePath(), "-F").redirectErrorStream(true)
					.redirectOutput(new File(data, "console.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> prosody.destroy()));
			for (int i = 0; i < 100 && !isListening(XMPP_PORT); i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		static void deleteTree(File f) {
			File[] children = f.listFiles();
			if (children != null) for (File c : children) deleteTree(c);
			f.delete();
		}

		static XMPPConnection connect() throws XMPPException {
			ConnectionConfiguration config = new ConnectionConfiguration("localhost", XMPP_PORT, "localhost");
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			XMPPConnection c = new XMPPConnection(config);
			c.connect();
			return c;
		}

		synchronized void createAccount(String user, String password) throws XMPPException {
			XMPPConnection c = connect();
			try {
				c.getAccountManager().createAccount(user, password);
			} finally {
				c.disconnect();
			}
		}

		/** Sends the body to the user's XMPP account; prosody keeps it while the user is offline. */
		public synchronized void send(String xmppid, String body) {
			try {
				if (sender == null || !sender.isConnected()) {
					try {
						createAccount(SENDER, SENDER_PASSWORD);
					} catch (XMPPException exists) {
						// the account is there from an earlier start
					}
					sender = connect();
					sender.login(SENDER, SENDER_PASSWORD);
				}
				Message m = new Message(xmppid + "@localhost", Message.Type.normal);
				m.setBody(body);
				sender.sendPacket(m);
			} catch (XMPPException e) {
				System.err.println("TaxiBackend: push to " + xmppid + " failed: " + e);
			}
		}
	}
}
