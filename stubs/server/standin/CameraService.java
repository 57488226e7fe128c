package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;

/**
 * Stand-in for the camera service's servers (the app's WEB_URL and API_URL). The real servers
 * command cellular trail cameras in the field and can't be had, so this one keeps accounts,
 * mobiles and their keys, cameras (status, settings, commands), photos, credits and purchases in
 * memory and computes every reply from that state and the request. JDK only. Run it with
 * "java standin.CameraService [port]" (port 18080 by default), or call start(port) in-process.
 * Replies are HTTP 200 with Content-Type "application/json" ({"ResultCode":0,"ResultMsg":...}
 * plus the reply's keys), or a file: "image/jpeg", "application/octet-stream" (an encrypted
 * photo), "video/quicktime".
 *
 * Request-encryption contract, shared with the app's nettask.Encryption:
 * - Cipher: AES-128/GCM/NoPadding. A random 12-byte nonce comes before the ciphertext and the
 *   128-bit tag after it (nonce || ciphertext || tag). The key is the first 16 bytes of
 *   SHA-256 over the UTF-8 bytes of a secret.
 * - A text field is Base64 (standard alphabet, padded, no line breaks) of the sealed UTF-8 text.
 * - EncryptString's secret is the SecurityToken that POST /api/v1/token hands out; the app keeps
 *   it as its AES key. Tokens live KEY_TTL_MS. A field that no live token opens gets
 *   ResultCode 901, and the app then fetches a new token and repeats the call.
 * - SimpleEncryptString's secret is the app's res string security_token
 *   ("stand-in-security-token"), which is also the ApplicationID the app sends (under the session
 *   key). In a URL path the app writes '/' as '^' and '+' as '*'.
 * - An encrypted photo file is the raw sealed JPEG with secret ModuleID + DateTaken
 *   (yyyyMMddHHmmss, as listed); its Checksum is the MD5 of the sealed bytes.
 *
 * Cameras answer commands when they check in; a test makes one check in with checkIn(meid,
 * photos), photos being new motion photos. expireKeys() retires every key; mails() lists the
 * mails "sent"; damageNextFiles(n) spoils the next n photo transfers.
 */
public class CameraService implements HttpHandler {

	static final String APP_TOKEN = "stand-in-security-token";
	static final String CLIENT_ID = "2", CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	static final long KEY_TTL_MS = 24L * 3600 * 1000;
	static final int PAGE = 10, CAMERA_COST = 10, CAMERA_DAYS = 30, WELCOME_CREDITS = 100;
	static final double SD_SIZE = 32e9, SD_USED = 1.5e9, PHOTO_SIZE = 2.5e6;
	static final int LOW = 1, HI = 2, VIDEO = 3;
	static final String[] ACTIONS = {"", "Status Report", "Update Settings", "Retrieve Settings",
			"Firmware Update", "Take Photo", "Request HD Photo", "Close Gate", "Request Video"};
	static final String REGIONS = "US=United States|CA=Canada|EU=Europe|AU=Australia";
	static final Map<String, String> ZONES = new LinkedHashMap<>();
	static final String HOURS;
	static final String[] DAYS = {"All Days", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

	static {
		ZONES.put("US", "EST=Eastern|CST=Central|MST=Mountain|PST=Pacific|AKST=Alaska|HST=Hawaii");
		ZONES.put("CA", "NST=Newfoundland|AST=Atlantic|EST=Eastern|CST=Central|MST=Mountain|PST=Pacific");
		ZONES.put("EU", "GMT=London|CET=Paris|EET=Athens");
		ZONES.put("AU", "AWST=Perth|ACST=Adelaide|AEST=Sydney");
		StringBuilder b = new StringBuilder("OFF=OFF");
		for (int h = 0; h < 24; h++)
			b.append(String.format("|%02d=%02d:00", h, h));
		HOURS = b.toString();
	}

	static class Account {
		int id;
		String name, email, password, verifyCode, resetCode, accessToken;
		boolean verified;
		final List<Object> purchases = new ArrayList<>(), credits = new ArrayList<>();
	}

	static class Mobile {
		int id, userId;
		String deviceToken, appVersion, device;
		final Set<Integer> opened = new LinkedHashSet<>();              // cameras its access codes open
		final Map<Integer, Integer> acked = new HashMap<>();            // photo -> level downloaded
		final Map<Integer, Map<Integer, Integer>> listed = new HashMap<>(); // camera -> last list (photo -> level)
	}

	static class Camera {
		int id, owner, signal;                  // owner: account id, 0 free, -1 an account outside the app
		String meid, model, desc, temp, firmware, message, statusDate;
		boolean video, sms, encrypted, lte, gate;
		double voltage;
		final Map<String, String> values = new LinkedHashMap<>();   // settings kept on the server
		final Map<String, String> applied = new LinkedHashMap<>();  // settings the camera runs with
	}

	static class Photo {
		int id, camera;
		String taken;
		boolean hires, video, encrypted;
		final Map<Integer, byte[]> files = new HashMap<>();
	}

	static class Command {
		int id, camera, action, photo, status = 1;   // status 1 pending, 2 done, 3 cancelled
		String requested, completed, message;
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static class Out {
		final int status;
		final String type;
		final byte[] body;

		Out(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static CameraService running;
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Long> keys = new LinkedHashMap<>();   // token -> time issued
	private int damaged;                                           // photo files still to spoil
	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	private final Map<Integer, Mobile> mobiles = new LinkedHashMap<>();
	private final Map<Integer, Camera> cameras = new LinkedHashMap<>();
	private final Map<String, List<Integer>> accessCodes = new LinkedHashMap<>();
	private final Map<Integer, Photo> photos = new LinkedHashMap<>();
	private final List<Command> commands = new ArrayList<>();
	private final List<String> mails = new ArrayList<>();
	private final String mailLog = System.getProperty("standin.maillog", System.getProperty("java.io.tmpdir") + "/camera-service-mail.log");
	private int nextAccount = 1, nextMobile = 1, nextPhoto = 5001, nextCommand = 1;

	public static synchronized CameraService start(int port) {
		if (running == null) {
			System.setProperty("java.awt.headless", "true");
			try {
				running = new CameraService(port);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return running;
	}

	public static void main(String[] args) throws InterruptedException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		Thread.currentThread().join();
	}

	private CameraService(int port) throws IOException {
		seed();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "camera-service");
			t.setDaemon(true);
			return t;
		}));
		Thread starter = new Thread(server::start);  // a daemon starter makes a daemon dispatcher: in-process, the JVM can still end
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		System.out.println("Camera service stand-in on http://localhost:" + port + " (mail log " + mailLog + ")");
	}

	/* ---------------- seed: four cameras, two access codes, a few photos, no account ---------------- */

	private void seed() {
		camera(101, "A10000491F0001", "GC-V4Gb", "North Feeder", "5555550101", true, true, false, false, -1);
		camera(102, "A10000491F0002", "GC-A4Gi", "Creek Crossing", "5555550102", false, true, true, false, -1);
		camera(103, "A10000491F0003", "GC-M3Gb", "", "5555550103", false, true, false, false, 0);
		camera(104, "A10000491F0004", "GC-LRAi", "Back Forty Gate", "5555550104", true, false, false, true, 0);
		accessCodes.put("1001/ABCD1234", Arrays.asList(101, 102));
		accessCodes.put("1002/WXYZ9876", Arrays.asList(103));
		long now = System.currentTimeMillis();
		for (Camera c : cameras.values())
			for (int i = 3; i > 0; i--)
				addPhoto(c, fmt("yyyyMMddHHmmss", now - (i * 7 + c.id % 5) * 3600000L));
	}

	private void camera(int id, String meid, String model, String desc, String phone, boolean video, boolean sms,
						boolean encrypted, boolean gate, int owner) {
		Camera c = new Camera();
		c.id = id;
		c.meid = meid;
		c.model = model;
		c.desc = desc;
		c.video = video;
		c.sms = sms;
		c.encrypted = encrypted;
		c.gate = gate;
		c.lte = model.contains("4G") || model.contains("LRA");
		c.owner = owner;
		c.voltage = 12.6 - (id % 4) * 0.35;
		c.signal = 5 - id % 3;
		c.temp = (14 + id % 9) + "C";
		c.firmware = "3.0." + (id % 7);
		c.message = "Camera ready";
		c.statusDate = fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() - 3600000L);
		for (String[] d : definitions(c))
			c.values.put(d[1], d[6]);
		c.values.put("phone", phone);
		c.applied.putAll(c.values);
		cameras.put(id, c);
	}

	/** Rows of group, token_id, label, control_type, maxlen, selections (null: the region's zones), default. */
	private static List<String[]> definitions(Camera c) {
		List<String[]> d = new ArrayList<>();
		String cs = "1) Camera Settings", sc = "2) Schedule", wd = "3) Work Day";
		d.add(new String[]{cs, "camera_mode", "Camera Mode", "2", "0", c.video ? "0=Photo|1=Video|2=Photo+Video" : "0=Photo|1=Video", "0"});
		d.add(new String[]{cs, "photo_size", "Photo Size", "2", "0", "4=4MP|8=8MP|12=12MP", "8"});
		d.add(new String[]{cs, "photo_burst", "Photo Burst", "2", "0", "1=1|2=2|3=3", "1"});
		d.add(new String[]{cs, "burst_interval", "Burst Interval", "2", "0", "1=1 sec|3=3 sec|5=5 sec", "1"});
		if (c.video)
			d.add(new String[]{cs, "video_length", "Video Length", "2", "0", "5=5 sec|10=10 sec|15=15 sec", "10"});
		for (int s = 1; s <= 2; s++) {
			d.add(new String[]{sc, "ss" + s + "_start", "Schedule " + s + " Start", "2", "0", HOURS, "OFF"});
			d.add(new String[]{sc, "ss" + s + "_stop", "Schedule " + s + " Stop", "2", "0", HOURS, "OFF"});
		}
		d.add(new String[]{sc, "trigger_interval", "Trigger Interval", "2", "0", "0=Off|1=1 min|5=5 min|10=10 min|30=30 min", "5"});
		d.add(new String[]{sc, "timelapse_interval", "Time Lapse Interval", "2", "0", "0=Off|5=5 min|15=15 min|30=30 min|60=1 hour", "0"});
		for (String day : DAYS)
			d.add(new String[]{wd, day.equals("All Days") ? "work_all" : "work_" + day.substring(0, 3).toLowerCase(), day, "1", "0", "", "Y"});
		d.add(new String[]{"4) Location", "region", "Region", "2", "0", REGIONS, "US"});
		d.add(new String[]{"4) Location", "timezone", "Time Zone", "2", "0", null, "CST"});
		d.add(new String[]{"5) Communication", "realtime", "Real Time", "2", "0", "Y=Yes|N=No", "N"});
		d.add(new String[]{"5) Communication", "phone", "Phone Number", "3", "15", "", ""});
		d.add(new String[]{"5) Communication", "sms_control", "SMS Control", "2", "0", c.sms ? "0=never|1=always" : "0=never", "0"});
		return d;
	}

	private Photo addPhoto(Camera c, String taken) {
		Photo p = new Photo();
		p.id = nextPhoto++;
		p.camera = c.id;
		p.taken = taken;
		p.encrypted = c.encrypted;
		photos.put(p.id, p);
		return p;
	}

	/* ---------------- HTTP ---------------- */

	@Override
	public void handle(HttpExchange x) throws IOException {
		Out out;
		try {
			Map<String, String> f = new LinkedHashMap<>();
			form(f, x.getRequestURI().getRawQuery());
			form(f, new String(read(x.getRequestBody()), StandardCharsets.ISO_8859_1));
			String base = "http://" + x.getRequestHeaders().getFirst("Host");
			synchronized (this) {
				out = route(x.getRequestURI().getPath(), f, base);
			}
		} catch (Fail e) {
			out = json(reply(e.code, e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			out = new Out(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		x.getResponseHeaders().set("Content-Type", out.type);
		x.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
		OutputStream os = x.getResponseBody();
		os.write(out.body);
		os.close();
	}

	private Out route(String path, Map<String, String> f, String base) throws Exception {
		if (path.startsWith("/mobile/history/"))
			return history(path.substring("/mobile/history/".length()));
		Mobile m;
		Camera c;
		Account a;
		switch (path) {
			// ---- API_URL /v1 ----
			case "/api/v1/token": {
				String token = hex(16);
				long now = System.currentTimeMillis();
				keys.values().removeIf(t -> now - t >= KEY_TTL_MS);
				keys.put(token, now);
				return json(ok("", "SecurityToken", token));
			}
			case "/api/v1/mobile/register":
				return json(registerMobile(f));
			case "/api/v1/mobile/authenticate":
				return json(authenticate(f));
			case "/api/v1/mobile/validatevccamera":
				mobile(f);
				c = byMeid(decrypted(f, "MEID"));
				if (!c.lte)
					throw new Fail(905, name(c) + " is not a carrier-connected camera");
				return json(ok(name(c) + " is a carrier-connected camera"));
			case "/api/v1/mobile/downloadphotolist":
				return json(photoList(f));
			case "/api/v1/mobile/downloadphoto": {
				m = mobile(f);
				c = camera(f, m);
				Photo p = photo(f, c);
				boolean hi = p.hires && "true".equalsIgnoreCase(f.get("HiRes"));
				byte[] b = file(p, hi ? HI : LOW);
				if (damaged > 0) {   // a transfer spoilt on its way, as over a weak cellular link
					damaged--;
					b = b.clone();
					b[b.length / 2] ^= 1;
				}
				return new Out(200, p.encrypted ? "application/octet-stream" : "image/jpeg", b);
			}
			case "/api/v1/mobile/downloadvideo": {
				m = mobile(f);
				c = camera(f, m);
				Photo p = photo(f, c);
				if (!p.video)
					throw new Fail(916, "Photo " + p.id + " has no video yet");
				return new Out(200, "video/quicktime", file(p, VIDEO));
			}
			case "/api/v1/mobile/downloadvideocoverimage": {
				m = mobile(f);
				Photo p = photo(f, camera(f, m));
				return new Out(200, p.encrypted ? "application/octet-stream" : "image/jpeg", file(p, LOW));
			}
			case "/api/v1/mobile/photodownloaded": {
				m = mobile(f);
				c = camera(f, m);
				Photo p = photo(f, c);
				Integer level = listed(m, c).get(p.id);
				m.acked.put(p.id, Math.max(level == null ? level(p) : level, m.acked.containsKey(p.id) ? m.acked.get(p.id) : 0));
				return json(ok("Photo " + p.id + " acknowledged"));
			}
			case "/api/v1/mobile/cameraaction":
				return json(cameraAction(f));
			case "/api/v1/mobile/getsettings":
				m = mobile(f);
				c = camera(f, m);
				return json(ok("", "Settings", settings(c), "Features", features(c)));
			case "/api/v1/mobile/gettimezones": {
				app(f);
				String zones = ZONES.get(f.containsKey("Region") ? f.get("Region").trim() : "");
				if (zones == null)
					throw new Fail(916, "Unknown region " + f.get("Region"));
				return json(ok("", "zones", zones));
			}
			case "/api/v1/camera/putsettings":
				return json(putSettings(f));
			// ---- WEB_URL /api/mobile, /api/auth, /api/account ----
			case "/api/mobile/login":
				return json(login(f));
			case "/api/mobile/register":
				return json(register(f, base));
			case "/api/mobile/resend-activation-mail":
				mobile(f);
				a = byEmail(decrypted(f, "Email"));
				if (a.verified)
					throw new Fail(916, "This account is already verified, please log in");
				mailVerification(a, base);
				return json(ok("A new verification e-mail has been sent to " + a.email));
			case "/api/mobile/get-cameras":
				m = mobile(f);
				user(f, m);
				return json(ok("", "Cameras", camerasFor(m)));
			case "/api/mobile/add-camera":
				return json(addCamera(f));
			case "/api/mobile/remove-camera":
				m = mobile(f);
				a = user(f, m);
				c = camera(f, m);
				if (c.owner == a.id)
					c.owner = 0;
				m.opened.remove(c.id);
				return json(ok(name(c) + " was removed"));
			case "/api/mobile/get-camera-status":
				m = mobile(f);
				user(f, m);
				return json(status(camera(f, m)));
			case "/api/mobile/get-camera-command-history": {
				m = mobile(f);
				user(f, m);
				c = camera(f, m);
				List<Object> list = new ArrayList<>();
				for (int i = commands.size() - 1; i >= 0; i--) {
					Command k = commands.get(i);
					if (k.camera == c.id)
						list.add(map("action_id", String.valueOf(k.id), "action", label(k),
								"date_requested", map("date", k.requested),
								"date_completed", k.completed == null ? null : map("date", k.completed),
								"status", k.status, "camera_message", k.message));
				}
				return json(ok("", "CommandHistory", list));
			}
			case "/api/mobile/cancel-camera-command-action": {
				m = mobile(f);
				user(f, m);
				int id = toInt(decrypted(f, "ActionID"));
				Command k = null;
				for (Command o : commands)
					if (o.id == id)
						k = o;
				if (k == null || !canUse(m, cameras.get(k.camera)))
					throw new Fail(916, "Unknown command " + id);
				if (k.status != 1)
					throw new Fail(916, label(k) + " is no longer pending");
				cancel(k);
				return json(ok(label(k) + " cancelled"));
			}
			case "/api/auth/request-reset-password": {
				mobile(f);
				a = byEmail(f.get("email"));
				a.resetCode = String.format("%06d", random.nextInt(1000000));
				mail(a.email, "Password reset code", "Your password reset code is " + a.resetCode
						+ ". Enter it in the app with your new password.");
				return json(ok("A password reset code has been sent to " + a.email));
			}
			case "/api/auth/reset-password": {
				mobile(f);
				a = byEmail(decrypted(f, "email"));
				if (a.resetCode == null || !a.resetCode.equals(decrypted(f, "code").trim()))
					throw new Fail(909, "The reset code is not valid");
				a.password = newPassword(f);
				a.resetCode = null;
				a.verified = true;   // the code came by mail, so the address is proven
				return json(ok("Your password has been reset, please log in"));
			}
			case "/api/auth/change-password":
				m = mobile(f);
				a = byEmail(decrypted(f, "email"));
				if (a.id != m.userId)
					throw new Fail(907, "Please log in again");
				if (!a.password.equals(decrypted(f, "oldPassword")))
					throw new Fail(904, "The current password is incorrect");
				a.password = newPassword(f);
				return json(ok("Your password has been changed"));
			case "/api/auth/verify-email":
				for (Account o : accounts.values())
					if (o.verifyCode != null && o.verifyCode.equals(f.get("code"))) {
						o.verified = true;
						o.verifyCode = null;
						return html(200, "Thank you", "The e-mail address " + o.email + " is verified. You can now log in.");
					}
				return html(404, "Link not valid", "This verification link is not valid or was already used.");
			case "/api/account/credit-history":
				m = mobile(f);
				a = user(f, m);
				return json(ok("", "credits", credits(a), "hist", a.credits));
			case "/api/account/purchase-history":
				m = mobile(f);
				a = user(f, m);
				return json(ok("", "hist", a.purchases));
			default:
				return new Out(404, "text/plain", ("No such path " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/* ---------------- request checks ---------------- */

	/** Decrypts a field with whichever live key opens it; 901 when none does. */
	private String decrypted(Map<String, String> f, String name) {
		String v = f.get(name);
		if (v == null || v.isEmpty())
			throw new Fail(916, "Missing " + name);
		long now = System.currentTimeMillis();
		try {
			byte[] box = Base64.getDecoder().decode(v);
			for (Map.Entry<String, Long> k : keys.entrySet())
				if (now - k.getValue() < KEY_TTL_MS)
					try {
						return new String(open(k.getKey(), box), StandardCharsets.UTF_8);
					} catch (GeneralSecurityException e) {
						// not this key
					}
		} catch (IllegalArgumentException e) {
			// not Base64
		}
		throw new Fail(901, "The security key has expired, please try again");
	}

	private void app(Map<String, String> f) {
		if (!APP_TOKEN.equals(decrypted(f, "ApplicationID")))
			throw new Fail(903, "Unknown application");
	}

	private Mobile mobile(Map<String, String> f) {
		if (f.containsKey("ApplicationID"))
			app(f);
		Mobile m = mobiles.get(toInt(decrypted(f, "MobileID")));
		if (m == null)
			throw new Fail(902, "This phone is not registered, please restart the app");
		return m;
	}

	private Account user(Map<String, String> f, Mobile m) {
		String id = decrypted(f, "UserID").trim();
		Account a = id.matches("\\d+") ? accounts.get(Integer.parseInt(id)) : null;
		if (a == null || a.id != m.userId)
			throw new Fail(907, "Please log in again");
		return a;
	}

	private Camera camera(Map<String, String> f, Mobile m) {
		Camera c = cameras.get(toInt(decrypted(f, "CameraID")));
		if (c == null)
			throw new Fail(912, "Unknown camera");
		if (f.containsKey("ModuleID") && !c.meid.equalsIgnoreCase(decrypted(f, "ModuleID").trim()) || !canUse(m, c))
			throw new Fail(906, "Access to " + name(c) + " is denied");
		return c;
	}

	private boolean canUse(Mobile m, Camera c) {
		return c != null && (m.userId > 0 && c.owner == m.userId || m.opened.contains(c.id));
	}

	private Photo photo(Map<String, String> f, Camera c) {
		Photo p = photos.get(toInt(decrypted(f, "PhotoID")));
		if (p == null || p.camera != c.id)
			throw new Fail(916, "No such photo on " + name(c));
		return p;
	}

	private Camera byMeid(String meid) {
		for (Camera c : cameras.values())
			if (c.meid.equalsIgnoreCase(meid == null ? "" : meid.trim()))
				return c;
		throw new Fail(912, "No camera has the MEID " + meid);
	}

	private Account byEmail(String email) {
		for (Account a : accounts.values())
			if (a.email.equalsIgnoreCase(email == null ? "" : email.trim()))
				return a;
		throw new Fail(908, "No account is registered with " + email);
	}

	private String newPassword(Map<String, String> f) {
		String p = decrypted(f, "password");
		if (!p.equals(decrypted(f, "password2")))
			throw new Fail(910, "The passwords do not match");
		return checkPassword(p);
	}

	private static String checkPassword(String p) {
		if (p.length() < 6)
			throw new Fail(910, "The password must have at least 6 characters");
		return p;
	}

	/* ---------------- mobiles, accounts ---------------- */

	private Map<String, Object> registerMobile(Map<String, String> f) {
		app(f);
		String token = decrypted(f, "DeviceToken");
		Mobile m = f.containsKey("MobileID") ? mobiles.get(toInt(decrypted(f, "MobileID"))) : null;
		if (m == null) {
			m = new Mobile();
			m.id = nextMobile++;
			mobiles.put(m.id, m);
		}
		m.deviceToken = token;
		m.appVersion = f.get("AppVersion");
		m.device = f.get("DeviceType") + " " + f.get("OSVersion") + " " + f.get("Manufacturer") + " " + f.get("Model");
		return ok("Phone registered", "MobileID", m.id);
	}

	private Map<String, Object> authenticate(Map<String, String> f) {
		Mobile m = mobile(f);
		Object creds = new Json(decrypted(f, "Credentials")).parse();
		if (!(creds instanceof List))
			throw new Fail(916, "Credentials must be a list");
		List<Object> status = new ArrayList<>();
		m.opened.clear();
		for (Object o : (List<?>) creds) {
			Map<?, ?> cr = o instanceof Map ? (Map<?, ?>) o : new HashMap<>();
			String acct = String.valueOf(cr.get("acct_id")).trim(), code = String.valueOf(cr.get("access_code")).trim();
			List<Integer> open = accessCodes.get(acct + "/" + code.toUpperCase());
			if (open != null)
				m.opened.addAll(open);
			status.add(map("acct_id", acct, "access_code", code, "status", open == null ? -1 : 1));
		}
		return ok("", "AccessStatus", status, "Cameras", camerasFor(m));
	}

	private Map<String, Object> login(Map<String, String> f) {
		Mobile m = mobile(f);
		if (!CLIENT_ID.equals(decrypted(f, "ClientID")) || !CLIENT_SECRET.equals(decrypted(f, "ClientSecret")))
			throw new Fail(903, "Unknown client");
		Account a = byEmail(decrypted(f, "Email"));
		if (!a.password.equals(decrypted(f, "Password")))
			throw new Fail(904, "Incorrect password");
		if (!a.verified)
			throw new Fail(905, "Your account is not verified yet. Please open the link in the e-mail we sent to " + a.email + ".");
		a.accessToken = hex(20);
		m.userId = a.id;
		return ok("Welcome " + a.name, "AccessToken", a.accessToken, "UserID", a.id);
	}

	private Map<String, Object> register(Map<String, String> f, String base) {
		mobile(f);
		String email = decrypted(f, "Email").trim(), name = f.containsKey("FirstName") ? f.get("FirstName").trim() : "";
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Fail(916, "Please enter a valid e-mail address");
		for (Account o : accounts.values())
			if (o.email.equalsIgnoreCase(email))
				throw new Fail(911, email + " is already registered");
		Account a = new Account();
		a.id = nextAccount++;
		a.name = name.isEmpty() ? email : name;
		a.email = email;
		a.password = checkPassword(decrypted(f, "Password"));
		a.purchases.add(map("trans_date", fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()),
				"description", "Welcome credits", "credits", WELCOME_CREDITS));
		accounts.put(a.id, a);
		mailVerification(a, base);
		return ok("Thank you for registering. Please check your e-mail to verify your account.", "UserID", a.id);
	}

	private void mailVerification(Account a, String base) {
		if (a.verifyCode == null)
			a.verifyCode = hex(12);
		mail(a.email, "Please verify your e-mail address", "Hello " + a.name + ",\nopen this link to verify your account:\n"
				+ base + "/api/auth/verify-email?code=" + a.verifyCode);
	}

	private void mail(String to, String subject, String body) {
		String text = "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n";
		mails.add(text);
		System.out.println("[mail] " + text.replace("\n", "\n[mail] "));
		try (FileWriter w = new FileWriter(mailLog, true)) {
			w.write(fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()) + "\n" + text + "\n");
		} catch (IOException e) {
			System.out.println("[mail] log not written: " + e.getMessage());
		}
	}

	private int credits(Account a) {
		int sum = 0;
		for (Object p : a.purchases)
			sum += (Integer) ((Map<?, ?>) p).get("credits");
		return sum - CAMERA_COST * a.credits.size();
	}

	/* ---------------- cameras ---------------- */

	private List<Object> camerasFor(Mobile m) {
		List<Object> list = new ArrayList<>();
		for (Camera c : cameras.values())
			if (canUse(m, c)) {
				List<Object> fs = new ArrayList<>();
				fs.add(map("description", "Request Status Report", "type", 1, "sms_value", c.sms ? "*501#" : "", "api_action", 1, "requires_admin", 0));
				if (c.gate)
					fs.add(map("description", "Close Gate", "type", 1, "sms_value", c.sms ? "*507#" : "", "api_action", 7, "requires_admin", 1));
				if (c.sms)
					fs.add(map("description", "Reboot Camera", "type", 1, "sms_value", "*509#", "api_action", 0, "requires_admin", 1));
				list.add(map("id", c.id, "module_id", c.meid, "model", c.model, "description", c.desc, "features", fs));
			}
		return list;
	}

	private Map<String, Object> addCamera(Map<String, String> f) {
		Mobile m = mobile(f);
		Account a = user(f, m);
		Camera c = byMeid(decrypted(f, "ModuleID"));
		if (c.owner == a.id)
			throw new Fail(914, name(c) + " is already on your account");
		if (c.owner != 0)
			throw new Fail(913, name(c) + " is registered to another account");
		if (credits(a) < CAMERA_COST)
			throw new Fail(915, "Not enough credits: adding a camera takes " + CAMERA_COST);
		c.owner = a.id;
		long now = System.currentTimeMillis();
		a.credits.add(map("camera_id", String.valueOf(c.id), "camera_desc", c.desc, "begin", fmt("yyyy-MM-dd", now),
				"end", fmt("yyyy-MM-dd", now + CAMERA_DAYS * 86400000L)));
		return ok(name(c) + " was added to your account");
	}

	private Map<String, Object> status(Camera c) {
		int count = 0, month = 0;
		String ym = fmt("yyyyMM", System.currentTimeMillis());
		for (Photo p : photos.values())
			if (p.camera == c.id) {
				count++;
				month += p.taken.startsWith(ym) ? 1 : 0;
			}
		int battery = (int) Math.max(1, Math.min(5, Math.round((c.voltage - 10.8) / 0.4)));
		return ok("", "Voltage", Math.round(c.voltage * 100) / 100.0, "Battery", battery, "Signal", c.signal,
				"SDSize", SD_SIZE, "SDFree", SD_SIZE - SD_USED - count * PHOTO_SIZE, "Temperature", c.temp,
				"Firmware", c.firmware, "IPAddress", "100.64.7." + c.id, "PhotosMTD", month,
				"PhotosLifetime", 1000 + c.id + count, "Phone", c.applied.get("phone"),
				"Message", c.message, "StatusDate", c.statusDate);
	}

	private List<Object> settings(Camera c) {
		List<Object> list = new ArrayList<>();
		for (String[] d : definitions(c))
			list.add(map("group", d[0], "token_id", d[1], "label", d[2], "control_type", Integer.parseInt(d[3]),
					"value", c.values.get(d[1]), "maxlen", Integer.parseInt(d[4]),
					"selections", d[5] != null ? d[5] : ZONES.containsKey(c.values.get("region")) ? ZONES.get(c.values.get("region")) : ""));
		return list;
	}

	private static List<Object> features(Camera c) {
		List<Object> list = new ArrayList<>(Arrays.asList("photo", "hd"));
		if (c.video)
			list.add("video");
		if (c.sms)
			list.add("sms");
		if (c.encrypted)
			list.add("encryption");
		return list;
	}

	private Map<String, Object> putSettings(Map<String, String> f) {
		Mobile m = mobile(f);
		Camera c = byMeid(decrypted(f, "ModuleID"));
		if (!canUse(m, c))
			throw new Fail(906, "Access to " + name(c) + " is denied");
		if (!c.model.equals(decrypted(f, "Model")))
			throw new Fail(916, "The model does not match " + name(c));
		Object sent = new Json(f.containsKey("CameraSettings") ? f.get("CameraSettings") : "").parse();
		if (!(sent instanceof Map))
			throw new Fail(916, "CameraSettings must be a JSON object");
		Map<?, ?> values = (Map<?, ?>) sent;
		for (Object token : values.keySet())
			if (!c.values.containsKey(token))
				throw new Fail(916, "Unknown setting " + token);
		for (Map.Entry<?, ?> e : values.entrySet())
			c.values.put(e.getKey().toString(), e.getValue() == null ? "" : e.getValue().toString());
		return ok("Settings saved");
	}

	/* ---------------- commands ---------------- */

	private Map<String, Object> cameraAction(Map<String, String> f) {
		Mobile m = mobile(f);
		Camera c = camera(f, m);
		int action = toInt(f.get("Action"));
		String task = String.valueOf(f.get("Task"));
		if (action < 1 || action >= ACTIONS.length)
			throw new Fail(917, "Unknown action " + action);
		int photo = action == 6 || action == 8 ? toInt(f.get("PhotoID")) : 0;
		Command pending = null;
		for (Command k : commands)
			if (k.camera == c.id && k.action == action && k.status == 1 && (photo == 0 || k.photo == photo))
				pending = k;
		if (task.equalsIgnoreCase("inq"))
			return ok("", "Pending", pending != null ? "True" : "False");
		if (task.equalsIgnoreCase("del")) {
			if (pending == null)
				return ok("Nothing pending to cancel");
			cancel(pending);
			return ok(label(pending) + " cancelled");
		}
		if (!task.equalsIgnoreCase("add"))
			throw new Fail(917, "Unknown task " + task);
		if (pending != null)
			return ok(label(pending) + " is already pending");
		Photo p = photos.get(photo);
		if (photo != 0 && (p == null || p.camera != c.id))
			throw new Fail(916, "No such photo on " + name(c));
		if (action == 6 && p.hires)
			throw new Fail(916, "Photo " + photo + " is already full size");
		if (action == 8 && (!c.video || p.video))
			throw new Fail(916, "No video to request for photo " + photo);
		if (action == 7 && !c.gate)
			throw new Fail(917, name(c) + " has no gate");
		Command k = new Command();
		k.id = nextCommand++;
		k.camera = c.id;
		k.action = action;
		k.photo = photo;
		k.requested = stamp();
		k.message = "true".equalsIgnoreCase(f.get("SMSSent")) ? "Sent by SMS, waiting for the camera" : "Waiting for the camera to check in";
		commands.add(k);
		return ok(label(k) + " requested");
	}

	private void cancel(Command k) {
		k.status = 3;
		k.completed = stamp();
		k.message = "Cancelled by user";
	}

	/** The camera with this MEID checks in: it carries out its pending commands and uploads newPhotos motion photos. */
	public synchronized Map<String, Object> checkIn(String meid, int newPhotos) {
		Camera c = byMeid(meid);
		String message = "Checked in";
		int done = 0;
		for (Command k : commands)
			if (k.camera == c.id && k.status == 1) {
				Photo p = photos.get(k.photo);
				switch (k.action) {
					case 1: k.message = "Status report sent"; break;
					case 2: c.applied.putAll(c.values); k.message = "Settings updated"; break;
					case 3: c.values.putAll(c.applied); k.message = "Settings retrieved"; break;
					case 4: c.firmware = c.firmware.replaceAll("\\d+$", "") + (Integer.parseInt(c.firmware.replaceAll(".*\\.", "")) + 1);
						k.message = "Firmware updated to " + c.firmware; break;
					case 5: k.message = "Photo " + addPhoto(c, fmt("yyyyMMddHHmmss", System.currentTimeMillis())).id + " taken"; break;
					case 6: p.hires = true; k.message = "HD photo " + p.id + " uploaded"; break;
					case 7: k.message = "Gate closed"; break;
					default: p.video = true; k.message = "Video for photo " + p.id + " uploaded"; break;
				}
				k.status = 2;
				k.completed = stamp();
				message = k.message;
				done++;
			}
		List<Object> taken = new ArrayList<>();
		for (int i = 0; i < newPhotos; i++)
			taken.add(addPhoto(c, fmt("yyyyMMddHHmmss", System.currentTimeMillis() + i * 1000L)).id);
		c.voltage = Math.max(10.0, c.voltage - 0.02);
		c.message = message;
		c.statusDate = fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
		return ok(name(c) + " checked in", "Completed", done, "Photos", taken);
	}

	/** Spoils one byte of each of the next n photo files served, so their MD5 no longer matches. */
	public synchronized void damageNextFiles(int n) {
		damaged = n;
	}

	/** Retires every key handed out so far: the next encrypted request gets 901. */
	public synchronized void expireKeys() {
		keys.clear();
	}

	/** The mails "sent" so far, oldest first. */
	public synchronized List<String> mails() {
		return new ArrayList<>(mails);
	}

	private Out history(String eCameraID) {
		Camera c = null;
		try {
			c = cameras.get(Integer.parseInt(new String(open(APP_TOKEN, Base64.getDecoder().decode(
					eCameraID.replace('^', '/').replace('*', '+'))), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// not a camera id this app sealed
		}
		if (c == null)
			return html(404, "Unknown camera", "No history for this camera.");
		StringBuilder b = new StringBuilder("<table><tr><th>Action</th><th>Requested</th><th>Completed</th><th>Message</th></tr>");
		for (int i = commands.size() - 1; i >= 0; i--) {
			Command k = commands.get(i);
			if (k.camera == c.id)
				b.append("<tr><td>").append(label(k)).append("</td><td>").append(k.requested).append("</td><td>")
						.append(k.completed == null ? "" : k.completed).append("</td><td>").append(k.message).append("</td></tr>");
		}
		return html(200, name(c), b.append("</table>").toString());
	}

	private static String label(Command k) {
		return ACTIONS[k.action] + (k.photo > 0 ? " (photo " + k.photo + ")" : "");
	}

	private static String name(Camera c) {
		return c.desc.isEmpty() ? c.model + " - " + c.meid : c.desc;
	}

	/* ---------------- photos ---------------- */

	private static int level(Photo p) {
		return p.video ? VIDEO : p.hires ? HI : LOW;
	}

	private Map<Integer, Integer> listed(Mobile m, Camera c) {
		if (!m.listed.containsKey(c.id))
			m.listed.put(c.id, new HashMap<Integer, Integer>());
		return m.listed.get(c.id);
	}

	/**
	 * Up to PAGE photos, oldest first, whose best file this mobile has not acknowledged. A photo the
	 * previous list offered at the same level and that is still unacknowledged is left out once, so
	 * a download that keeps failing cannot keep a full page coming back forever.
	 */
	private Map<String, Object> photoList(Map<String, String> f) throws IOException {
		Mobile m = mobile(f);
		Camera c = camera(f, m);
		Map<Integer, Integer> last = listed(m, c), now = new HashMap<>();
		List<Object> list = new ArrayList<>();
		for (Photo p : photos.values()) {
			int level = level(p), acked = m.acked.containsKey(p.id) ? m.acked.get(p.id) : 0;
			if (p.camera != c.id || acked >= level || list.size() == PAGE || Integer.valueOf(level).equals(last.get(p.id)))
				continue;
			boolean videoPending = false;
			for (Command k : commands)
				videoPending |= k.action == 8 && k.photo == p.id && k.status == 1;
			now.put(p.id, level);
			list.add(map("PhotoID", p.id, "DateTaken", p.taken, "Encrypted", p.encrypted, "Checksum", md5(file(p, level)),
					"HiRes", level == HI, "FileType", level == VIDEO ? 2 : 1,
					"HaveVideo", p.video || !c.video ? "N" : videoPending ? "Z" : "Y"));
		}
		m.listed.put(c.id, now);
		return list.isEmpty() ? reply(1, "No new photos") : ok("", "Photos", list);
	}

	/** The bytes served for a photo at a level (sealed for an encrypted camera), made once and kept. */
	private byte[] file(Photo p, int level) throws IOException {
		if (!p.files.containsKey(level)) {
			byte[] b;
			if (level == VIDEO) {
				ByteArrayOutputStream frames = new ByteArrayOutputStream();
				for (int i = 0; i < 3; i++)
					frames.write(jpeg(p, true, i));
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(o);
				d.writeInt(20);
				d.writeBytes("ftypqt  ");
				d.writeInt(0x20050300);
				d.writeBytes("qt  ");
				d.writeInt(8 + frames.size());
				d.writeBytes("mdat");
				frames.writeTo(d);
				b = o.toByteArray();
			} else
				b = jpeg(p, level == HI, 0);
			p.files.put(level, p.encrypted ? seal(cameras.get(p.camera).meid + p.taken, b) : b);
		}
		return p.files.get(level);
	}

	/** A trail-camera scene: sky, ground and trees fixed per camera, an animal placed per photo. */
	private static byte[] jpeg(Photo p, boolean hi, int frame) throws IOException {
		int w = hi ? 1280 : 320, h = w * 3 / 4, ground = h * 3 / 5;
		int hour = Integer.parseInt(p.taken.substring(8, 10));
		boolean night = hour < 6 || hour >= 20;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, night ? new Color(15, 15, 30) : new Color(90, 150, 220),
				0, ground, night ? new Color(45, 45, 60) : new Color(200, 220, 240)));
		g.fillRect(0, 0, w, ground);
		g.setColor(night ? new Color(40, 50, 40) : new Color(80, 125, 55));
		g.fillRect(0, ground, w, h - ground);
		Random r = new Random(p.camera);
		for (int t = 0; t < 7; t++) {
			int x = r.nextInt(w), th = h / 3 + r.nextInt(h / 4), tw = th / 4;
			g.setColor(night ? new Color(20, 30, 22) : new Color(30, 75 + r.nextInt(30), 40));
			g.fillPolygon(new int[]{x - tw, x, x + tw}, new int[]{ground + h / 40, ground - th, ground + h / 40}, 3);
		}
		Random a = new Random(p.id);
		int s = w / 12, x = w / 10 + a.nextInt(w * 3 / 5) + frame * w / 25, y = ground + a.nextInt(h / 6);
		g.setColor(night ? new Color(170, 170, 170) : new Color(125, 85, 45));
		g.fillOval(x, y - s / 2, s * 2, s);
		g.fillRect(x + s * 7 / 4, y - s, s / 4, s * 3 / 4);
		g.fillOval(x + s * 7 / 4, y - s * 5 / 4, s / 2, s / 3);
		for (int leg = 0; leg < 4; leg++)
			g.fillRect(x + s / 5 + leg * s / 2, y + s / 3, s / 10, s * 3 / 4);
		g.setColor(Color.BLACK);
		g.fillRect(0, h - h / 16, w, h / 16);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", o);
		return o.toByteArray();
	}

	/* ---------------- crypto ---------------- */

	private static SecretKeySpec key(String secret) throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	private byte[] seal(String secret, byte[] plain) {
		try {
			byte[] nonce = new byte[12];
			random.nextBytes(nonce);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(128, nonce));
			byte[] sealed = c.doFinal(plain), out = Arrays.copyOf(nonce, 12 + sealed.length);
			System.arraycopy(sealed, 0, out, 12, sealed.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] open(String secret, byte[] box) throws GeneralSecurityException {
		if (box.length < 28)
			throw new GeneralSecurityException("too short");
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, key(secret), new GCMParameterSpec(128, box, 0, 12));
		return c.doFinal(box, 12, box.length - 12);
	}

	private static String md5(byte[] b) {
		try {
			StringBuilder s = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b))
				s.append(String.format("%02x", x));
			return s.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	/* ---------------- small helpers: replies, forms, JSON ---------------- */

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> reply(int code, String msg, Object... kv) {
		Map<String, Object> m = map("ResultCode", code, "ResultMsg", msg);
		m.putAll(map(kv));
		return m;
	}

	static Map<String, Object> ok(String msg, Object... kv) {
		return reply(0, msg, kv);
	}

	static Out json(Map<String, Object> m) {
		StringBuilder b = new StringBuilder();
		write(b, m);
		return new Out(200, "application/json", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Out html(int status, String title, String body) {
		return new Out(status, "text/html", ("<html><head><title>" + title + "</title></head><body><h3>" + title
				+ "</h3>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static String fmt(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	static String stamp() {
		return fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()) + ".000000";
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			throw new Fail(916, "Not a number: " + s);
		}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			o.write(buf, 0, n);
		return o.toByteArray();
	}

	/** Form fields: percent-decoded bytes read as UTF-8 when they are valid UTF-8, else as ISO-8859-1. */
	static void form(Map<String, String> f, String s) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			f.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
	}

	static String decode(String s) throws IOException {
		byte[] b = URLDecoder.decode(s, "ISO-8859-1").getBytes(StandardCharsets.ISO_8859_1);
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof List) {
			String sep = "[";
			for (Object v : (List<?>) o) {
				b.append(sep);
				write(b, v);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else if (o instanceof String) {
			b.append('"');
			for (char ch : ((String) o).toCharArray())
				if (ch == '"' || ch == '\\')
					b.append('\\').append(ch);
				else if (ch < 0x20 || ch > 0x7e)
					b.append(String.format("\\u%04x", (int) ch));
				else
					b.append(ch);
			b.append('"');
		} else if (o instanceof Double && (Double) o == Math.rint((Double) o) && Math.abs((Double) o) < 1e15)
			b.append(((Double) o).longValue());
		else
			b.append(o);
	}

	/** A small JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object parse() {
			Object v = value();
			if (skip() < s.length())
				throw bad();
			return v;
		}

		private Fail bad() {
			return new Fail(916, "Bad JSON at " + i);
		}

		private int skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
			return i;
		}

		private boolean take(char c) {
			if (skip() < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private Object value() {
			if (take('{')) {
				Map<String, Object> m = new LinkedHashMap<>();
				if (!take('}')) {
					do {
						skip();
						Object k = value();
						if (!(k instanceof String) || !take(':'))
							throw bad();
						m.put((String) k, value());
					} while (take(','));
					if (!take('}'))
						throw bad();
				}
				return m;
			}
			if (take('[')) {
				List<Object> l = new ArrayList<>();
				if (!take(']')) {
					do
						l.add(value());
					while (take(','));
					if (!take(']'))
						throw bad();
				}
				return l;
			}
			if (take('"')) {
				StringBuilder b = new StringBuilder();
				while (i < s.length() && s.charAt(i) != '"') {
					char c = s.charAt(i++);
					if (c == '\\' && i < s.length()) {
						c = s.charAt(i++);
						if (c == 'u' && i + 4 <= s.length()) {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else
							c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
					}
					b.append(c);
				}
				if (!take('"'))
					throw bad();
				return b.toString();
			}
			int start = skip();
			while (i < s.length() && "+-0123456789.eEtruefalsn".indexOf(s.charAt(i)) >= 0)
				i++;
			String t = s.substring(start, i);
			if (t.equals("true") || t.equals("false"))
				return Boolean.valueOf(t);
			if (t.equals("null"))
				return null;
			try {
				return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
			} catch (NumberFormatException e) {
				throw bad();
			}
		}
	}
}
