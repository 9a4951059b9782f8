/*
 * Stand-in for the app's back-end (not served here): the in-memory state of the replacement server
 * (users, sessions, contracts, devices, commands, configurations, events, trips), seeded from
 * stubs/server/seed.json, and the password checks the app's transports need.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store
{
	static final class Settings { String smik, obdApiKey, sdpPassword; int sessionMinutes = 30; int tokenSeconds = 600; int commandPolls = 2; }

	static final class AppVersion { String applicationUID, operatingSystem; int minimumAppVersion; }

	static final class User
	{
		String login, password, email, firstName, lastName, actorAccountId, question1, answer1, question2, answer2;
		String status = "ACTIVE";
		boolean smiAccount, hzValues;
		List<String> contracts = new ArrayList<>();
		transient List<String> mails = new ArrayList<>();
	}

	static final class Contract { String contractId, contractNumber, deviceId; Integer activatedDaysAgo; int validDays = 730; boolean towerWatson; JsonObject info = new JsonObject(); List<String> installFailures; }   // no activatedDaysAgo: not activated yet; installFailures: its self-installation ends in error

	static final class Device
	{
		String deviceId, engineStatus = "OFF", deviceStatus = "UNSET";
		double lat, lon, speed, direction, vehicleBatteryValue, backupBatteryValue, gsmSignalLevel, vehicleMileage;
		int gpsMinutesAgo;
		Map<String, String> address;
		Integer smsCredit;
		boolean forcedUnsetAvailable, underTheft;
		boolean gsmOff;
		// state changed by the commands
		transient boolean engineLock, hornOn;
		transient int alertSpeed;
		transient Double[] zone;   // lat1, lon1, lat2, lon2
		transient String zoneType;
		transient Long garageExp, transportExp, forcedUnsetExp, gpsDate, rearmAt;
		transient Map<String, Long> dates = new HashMap<>();
		transient int commandChecks;   // device/{id}/command/available asked
	}

	static final class Configuration
	{
		int id, daysAgo;
		String deviceId, label;
		boolean isSelected, isActivated;
		Map<String, String> properties = new LinkedHashMap<>();
		transient long created, updated;
	}

	static final class Event
	{
		String id, deviceId, reason, theftReason;
		int minutesAgo;
		Double lat, lon, speed;
		double alertSpeed;
		boolean alreadyRead;
		transient long created;
	}

	static final class Trip
	{
		long id;
		String deviceId, start;
		int daysAgo;
		Integer minutesAgo;
		boolean complete = true;
		double lat, lon;
		List<double[]> legs = new ArrayList<>();
		transient List<double[]> points = new ArrayList<>();   // millis, lat, lon
	}

	static final class Command
	{
		String id, deviceId, family, arguments, status, highStatus;
		long statusDate;
		int polls, sms = -1;
	}

	static final class DeviceCommand { String id, deviceId, data; boolean delivered; }

	/** A form the OBD server library posted (Network.httpPostToServer): its fields and its messages split on '|'. */
	static final class ObdUpload { String serial, requestId, time, priority, crc, btMac; List<String> messages = new ArrayList<>(); }

	static final class PushRegistration { String token, type, info, language, applicationUid; Map<String, Boolean> contracts = new LinkedHashMap<>(); }

	static final class Session { String id, login; long expires; }

	/** A brand of the compatibility portal's catalogue: the markets and devices (OBD codes) it is validated for, and its models. */
	static final class Brand { String id, description; List<String> markets = new ArrayList<>(), obd = new ArrayList<>(); List<Model> models = new ArrayList<>(); }

	static final class Model { String id, description; List<String> images = new ArrayList<>(); }

	/** A self-installation of a contract's device (installation service): its status moves on at each status request. */
	static final class Installation { String correlationId, contractNumber, serialNumber, status = "to_plug"; List<String> failures = new ArrayList<>(); }

	static final class Seed
	{
		Settings settings = new Settings();
		List<AppVersion> appVersions = new ArrayList<>();
		List<User> users = new ArrayList<>();
		List<Contract> contracts = new ArrayList<>();
		List<Device> devices = new ArrayList<>();
		List<Configuration> configurations = new ArrayList<>();
		List<Event> events = new ArrayList<>();
		List<Trip> trips = new ArrayList<>();
		List<DeviceCommand> deviceCommands = new ArrayList<>();
		List<Brand> obdCatalogue = new ArrayList<>();
	}

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
	static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	static final long MIN = 60_000L, DAY = 86_400_000L;

	final Settings settings;
	final List<AppVersion> appVersions;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Contract> contracts = new LinkedHashMap<>();
	final Map<String, Device> devices = new LinkedHashMap<>();
	final List<Configuration> configurations;
	final List<Event> events;
	final List<Trip> trips;
	final List<DeviceCommand> deviceCommands;
	final Map<String, Command> commands = new LinkedHashMap<>();
	final List<ObdUpload> obdUploads = new ArrayList<>();
	final List<Map<String, String>> logUploads = new ArrayList<>();
	private int nextObdMessageId = (int) (System.currentTimeMillis() / 1000 % 0x3FFFF) + 1;
	final Map<String, Session> sessions = new HashMap<>();
	final Map<String, Session> tokens = new HashMap<>();
	final Map<String, PushRegistration> pushRegistrations = new LinkedHashMap<>();
	final List<Brand> obdCatalogue;
	final Map<String, Installation> installations = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 1;

	private Store(Seed seed, long now)
	{
		settings = seed.settings;
		appVersions = seed.appVersions;
		for (User u : seed.users)
		{
			if (u.mails == null) u.mails = new ArrayList<>();
			users.put(u.login, u);
		}
		for (Contract c : seed.contracts)
			contracts.put(c.contractId, c);
		for (Device d : seed.devices)
		{
			if (d.dates == null) d.dates = new HashMap<>();
			d.gpsDate = now - d.gpsMinutesAgo * MIN;
			for (String k : new String[] {"deviceDataDate", "engineLockStatusDate", "engineStatusUpdateDate", "zone1StatusDate",
					"specialModeStatusDate", "speedLimitStatusDate", "speedStatusDate", "mileageStatusDate"})
				d.dates.put(k, d.gpsDate);
			devices.put(d.deviceId, d);
		}
		configurations = seed.configurations;
		for (Configuration c : configurations)
			c.created = c.updated = now - c.daysAgo * DAY;
		events = seed.events;
		for (Event e : events)
			e.created = now - e.minutesAgo * MIN;
		trips = seed.trips;
		long midnight = now - now % DAY;
		for (Trip t : trips)
		{
			long start = t.minutesAgo != null ? now - t.minutesAgo * MIN
					: midnight - t.daysAgo * DAY + LocalTime.parse(t.start).toSecondOfDay() * 1000L;
			buildPoints(t, start);
		}
		deviceCommands = seed.deviceCommands;
		obdCatalogue = seed.obdCatalogue;
		for (DeviceCommand c : deviceCommands)
			if (c.id == null) c.id = newId("Q");
	}

	static Store load(Path seedFile) throws IOException
	{
		Seed seed = new Gson().fromJson(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), Seed.class);
		return new Store(seed, System.currentTimeMillis());
	}

	/** The track of a trip: one point per sample step of each leg, moving at the leg's speed and bearing. */
	private static void buildPoints(Trip t, long start)
	{
		double lat = t.lat, lon = t.lon;
		long time = start;
		t.points = new ArrayList<>();
		t.points.add(new double[] {time, lat, lon});
		for (double[] leg : t.legs)
		{
			double bearing = Math.toRadians(leg[0]), speed = leg[1] / 3.6, seconds = leg[2], step = leg.length > 3 ? leg[3] : 30;
			for (double done = 0; done < seconds; done += step)
			{
				double dt = Math.min(step, seconds - done), meters = speed * dt;
				lat += meters * Math.cos(bearing) / 111_320.0;
				lon += meters * Math.sin(bearing) / (111_320.0 * Math.cos(Math.toRadians(lat)));
				time += (long) (dt * 1000);
				t.points.add(new double[] {time, lat, lon});
			}
		}
	}

	synchronized String newId(String prefix)
	{
		return prefix + "-" + (nextId++) + "-" + Integer.toHexString(random.nextInt(0x10000));
	}

	/** Id of the next command message for an OBD dongle (told apart from the last one the dongle's app took). */
	synchronized int newObdMessageId()
	{
		return nextObdMessageId++;
	}

	/**
	 * The 256 bytes key an OBD device shares with the server (the dongle hands it to the app): a
	 * permutation of 0..255 fixed by the device id.
	 */
	static byte[] obdKey(String deviceId)
	{
		List<Integer> values = new ArrayList<>();
		for (int i = 0; i < 256; i++)
			values.add(i);
		java.util.Collections.shuffle(values, new java.util.Random(deviceId.hashCode()));
		byte[] key = new byte[256];
		for (int i = 0; i < 256; i++)
			key[i] = (byte) (int) values.get(i);
		return key;
	}

	/** MAC of an OBD protocol message with the device's key: four rotate-xor-lookup hashes as one base 64 number. */
	static String obdMac(byte[] key, String message)
	{
		int a = 0, b = 0, c = 0, d = 0;
		for (char ch : message.toCharArray())
		{
			a = key[((ch >> 1 | ch << 7) & 0xFF ^ a) & 0xFF] & 0xFF;
			b = key[((ch >> 3 | ch << 5) & 0xFF ^ b) & 0xFF] & 0xFF;
			c = key[((ch >> 5 | ch << 3) & 0xFF ^ c) & 0xFF] & 0xFF;
			d = key[((ch >> 7 | ch << 1) & 0xFF ^ d) & 0xFF] & 0xFF;
		}
		return base64((long) d << 24 | (long) c << 16 | (long) b << 8 | a);
	}

	/** A number in the OBD protocol's base 64 digits, most significant first. */
	static String base64(long n)
	{
		String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-";
		StringBuilder s = new StringBuilder();
		for (; n > 0; n >>= 6)
			s.insert(0, digits.charAt((int) (n & 0x3F)));
		return s.length() == 0 ? "A" : s.toString();
	}

	String newPassword()
	{
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	/** Records a mail sent to the user (the stand-in sends none) and prints it. */
	void mail(User u, String text)
	{
		u.mails.add(text);
		System.out.println("[backend] mail to " + u.email + ": " + text);
	}

	List<Contract> contractsOf(User u)
	{
		List<Contract> list = new ArrayList<>();
		for (String id : u.contracts)
			if (contracts.containsKey(id))
				list.add(contracts.get(id));
		return list;
	}

	/** The user with this login, else the one with this e-mail address (SMI accounts are known by their e-mail). */
	User userByLoginOrEmail(String name)
	{
		User u = users.get(name);
		if (u == null)
			for (User o : users.values())
				if (o.email != null && o.email.equalsIgnoreCase(name))
					return o;
		return u;
	}

		Contract contractOfDevice(User u, String deviceId)
	{
		for (Contract c : contractsOf(u))
			if (c.deviceId.equals(deviceId))
				return c;
		return null;
	}

	Contract contractByNumber(User u, String ccn)
	{
		for (Contract c : contractsOf(u))
			if (c.contractNumber.equalsIgnoreCase(ccn))
				return c;
		return null;
	}

	List<Trip> tripsOf(String deviceId, boolean complete)
	{
		List<Trip> list = new ArrayList<>();
		for (Trip t : trips)
			if (t.deviceId.equals(deviceId) && t.complete == complete)
				list.add(t);
		list.sort((a, b) -> Double.compare(a.points.get(0)[0], b.points.get(0)[0]));
		return list;
	}

	Set<String> tripDevices()
	{
		Set<String> set = new LinkedHashSet<>();
		for (Trip t : trips)
			set.add(t.deviceId);
		return set;
	}

	// ---------------------------------------------------------------------------------------
	// passwords as the app's transports send them
	// ---------------------------------------------------------------------------------------

	static String sha1(String s)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Base64 of the password encrypted as the app does with its smik key (the key is the opaque seed string). */
	String encrypted(String password)
	{
		return Base64.getEncoder().encodeToString(xxtea(password.getBytes(StandardCharsets.UTF_8), true));
	}

	/** The password the app sent encrypted (Base64), with the zero padding removed. */
	String decrypted(String base64)
	{
		byte[] b = xxtea(Base64.getDecoder().decode(base64.trim()), false);
		int n = b.length;
		while (n > 0 && b[n - 1] == 0)
			n--;
		return new String(b, 0, n, StandardCharsets.UTF_8);
	}

	/** SSO: the lower-case hex SHA-1, and the encrypted copy when the app sends one. */
	boolean checkSso(User u, String hashed, String encrypted)
	{
		if (hashed == null || !hashed.equalsIgnoreCase(sha1(u.password)))
			return false;
		return encrypted == null || encrypted.isEmpty() || encrypted.equals(encrypted(u.password));
	}

	/** SI Basic password: the encrypted password (also when the app holds the stored "sha1#encrypted" form). */
	boolean checkSi(User u, String pwd)
	{
		return encrypted(u.password).equals(pwd);
	}

	/** STAT Basic password: the password as typed, or the stored "sha1#encrypted" form. */
	boolean checkPlain(User u, String pwd)
	{
		return u.password.equals(pwd) || (sha1(u.password) + "#" + encrypted(u.password)).equals(pwd);
	}

	// XXTEA as the app's XXTEACrypterDecrypter.crypt(in, key, true) / decrypt(in, key, true) do it
	// (little-endian words, zero padding, its own mixing term), written again here so that the
	// server compiles alone.
	private byte[] xxtea(byte[] in, boolean encrypt)
	{
		int n = (in.length + 3) / 4;
		int[] v = words(Arrays.copyOf(in, n * 4), n);
		int[] k = words(Arrays.copyOf(settings.smik.getBytes(StandardCharsets.UTF_8), 16), 4);
		final int delta = 0x9e3779b9;
		if (n > 1 && encrypt)
		{
			int z = v[n - 1], y, sum = 0, e, p, rounds = 6 + 52 / n;
			while (rounds-- > 0)
			{
				sum += delta;
				e = (sum >>> 2) & 3;
				for (p = 0; p < n - 1; p++)
				{
					y = v[p + 1];
					z = v[p] += mx(sum, y, z, p, e, k);
				}
				y = v[0];
				z = v[n - 1] += mx(sum, y, z, p, e, k);
			}
		}
		else if (n > 1)
		{
			int rounds = 6 + 52 / n, sum = rounds * delta, y = v[0], z, e, p;
			do
			{
				e = (sum >>> 2) & 3;
				for (p = n - 1; p > 0; p--)
				{
					z = v[p - 1];
					y = v[p] -= mx(sum, y, z, p, e, k);
				}
				z = v[n - 1];
				y = v[0] -= mx(sum, y, z, p, e, k);
			}
			while ((sum -= delta) != 0);
		}
		byte[] out = new byte[n * 4];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < 4; j++)
				out[i * 4 + j] = (byte) (v[i] >>> (8 * j));
		return out;
	}

	private static int mx(int sum, int y, int z, int p, int e, int[] k)
	{
		return ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4) ^ (sum ^ y)) + (k[(p & 3) ^ e] ^ z);
	}

	private static int[] words(byte[] b, int n)
	{
		int[] v = new int[n];
		for (int i = 0; i < n; i++)
			v[i] = (b[i * 4] & 0xff) | (b[i * 4 + 1] & 0xff) << 8 | (b[i * 4 + 2] & 0xff) << 16 | (b[i * 4 + 3] & 0xff) << 24;
		return v;
	}

	// ---------------------------------------------------------------------------------------
	// dates as the app reads them
	// ---------------------------------------------------------------------------------------

	static String date(Long millis)
	{
		return millis == null ? null : DATE.format(Instant.ofEpochMilli(millis));
	}

	static String full(long millis)
	{
		return FULL.format(Instant.ofEpochMilli(millis));
	}

	/** yyyy-MM-dd, yyyy-MM-ddTHH:mm:ss or the same with milliseconds and Z, all UTC; -1 when unreadable. */
	static long parse(String s)
	{
		if (s == null || s.length() < 10)
			return -1;
		try
		{
			if (s.length() < 19)
				return LocalDate.parse(s.substring(0, 10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			long ms = LocalDateTime.parse(s.substring(0, 19)).toInstant(ZoneOffset.UTC).toEpochMilli();
			if (s.length() >= 23 && s.charAt(19) == '.')
				ms += Integer.parseInt(s.substring(20, 23));
			return ms;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
