// Stand-in for the app's tracking server (TCP), written from the app's code: requests as the activities
// build them, replies as BackgroundService.receivedProgress and the activities' handlers parse them.
package vtsstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
	record Rec(Date t, double lat, double lon, double speed, boolean power, boolean panic, boolean motion,
			String loc, double fin, double fout) {
		boolean stopped() { return speed <= 0 || !motion; }
	}
	static class Veh { String no, type, driver, mobile; List<Rec> recs = new ArrayList<>(); }
	static class User {
		String name, pwd, forgot, subDate, access, code;
		boolean active = true, sub, expired;
		List<String> vehicles;
	}

	private final ServerSocket server;
	private final Path dataFile;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	/** Every request received, in order, as the app wrote it. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private int versionCode;
	private String versionName;
	private double speedLimit;
	private Map<String, User> users;
	private Map<String, Veh> vehicles;

	private TrackingServer(ServerSocket server, Path dataFile) {
		this.server = server;
		this.dataFile = dataFile;
	}

	public static TrackingServer start(String host, int port, Path dataFile) throws IOException {
		TrackingServer s = new TrackingServer(new ServerSocket(port, 50, InetAddress.getByName(host)), dataFile);
		s.reload();
		Thread t = new Thread(s::acceptLoop, "vts-accept");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		int port = 5558;
		String file = "stubs/server/vts-data.txt", host = "127.0.0.1";
		for (String a : args) {
			if (a.matches("(port=)?\\d+")) port = Integer.parseInt(a.replace("port=", ""));
			else if (a.startsWith("host=")) host = a.substring(5);
			else file = a.replace("datafile=", "");
		}
		start(host, port, Paths.get(file));
		System.out.println("tracking server stand-in on " + host + ":" + port + ", data " + file);
		Thread.currentThread().join();
	}

	public int getPort() { return server.getLocalPort(); }

	public void stop() {
		try { server.close(); } catch (IOException e) { }
		for (Socket c : clients) try { c.close(); } catch (IOException e) { }
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket c = server.accept();
				clients.add(c);
				if (server.isClosed()) { c.close(); continue; } // accepted while stop() closed the clients
				Thread t = new Thread(() -> serve(c), "vts-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed()) e.printStackTrace();
			}
		}
	}

	/** Reads raw bytes and cuts a request at '=', ')' or ';' when it ends the data read so far or the next request
	 * ("<device id>,$...") follows it, so these characters inside typed text do not cut it. */
	private void serve(Socket c) {
		try (c; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
			StringBuilder pending = new StringBuilder(); // bytes as ISO-8859-1 chars
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				pending.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
				int from = 0;
				for (int i = 0; i < pending.length(); i++) {
					if ("=);".indexOf(pending.charAt(i)) < 0) continue;
					int comma = pending.indexOf(",", i + 1);
					if (i != pending.length() - 1 && !(comma > 0 && pending.indexOf(",$", comma) == comma)) continue;
					String req = new String(pending.substring(from, i).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					from = i + 1;
					requests.add(req);
					String reply;
					try {
						reply = handle(req);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					if (reply != null) {
						out.write(reply.getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
				}
				pending.delete(0, from);
			}
		} catch (IOException e) {
			// client gone or server stopped
		} finally {
			clients.remove(c);
		}
	}

	// ---------------------------------------------------------------- data file

	public synchronized void reload() throws IOException {
		Map<String, User> us = new LinkedHashMap<>();
		Map<String, Veh> vs = new LinkedHashMap<>();
		Veh cur = null;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.trim().split("\\|", -1);
			switch (f[0]) {
			case "version" -> { versionCode = Integer.parseInt(f[1]); versionName = f[2]; }
			case "speedlimit" -> speedLimit = Double.parseDouble(f[1]);
			case "user" -> {
				User u = new User();
				u.name = f[1]; u.pwd = f[2]; u.vehicles = Arrays.asList(f[3].split(",")); u.forgot = f[4];
				for (int i = 5; i < f.length; i++) {
					if (f[i].equals("inactive")) u.active = false;
					else if (f[i].equals("expired")) u.expired = true;
					else if (f[i].startsWith("firstlogin=")) u.code = f[i].substring(11);
					else if (f[i].startsWith("sub=")) {
						String[] s = f[i].substring(4).split(",");
						u.sub = true; u.subDate = fmt(fileDate(s[0])); u.access = s[1];
					}
				}
				us.put(u.name, u);
			}
			case "vehicle" -> {
				cur = new Veh();
				cur.no = f[1]; cur.type = f[2]; cur.driver = f[3]; cur.mobile = f[4];
				vs.put(cur.no, cur);
			}
			case "rec" -> cur.recs.add(new Rec(fileDate(f[1]), num(f[2]), num(f[3]), num(f[4]), bool(f[5]), bool(f[6]),
					bool(f[7]), f[8], num(f[9]), num(f[10])));
			default -> throw new IOException("bad line in " + dataFile + ": " + line);
			}
		}
		for (Veh v : vs.values()) v.recs.sort((a, b) -> a.t.compareTo(b.t));
		users = us;
		vehicles = vs;
	}

	private static Date fileDate(String s) throws IOException {
		long now = System.currentTimeMillis();
		if (s.startsWith("now")) return new Date(now - 60000L * (s.length() > 3 ? Long.parseLong(s.substring(4)) : 0));
		if (s.startsWith("today ")) s = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(now)) + s.substring(5);
		try {
			return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).parse(s);
		} catch (ParseException e) {
			throw new IOException("bad date " + s);
		}
	}

	// ---------------------------------------------------------------- requests

	synchronized String handle(String req) throws IOException {
		reload();
		String[] f = req.split(",", -1);
		if (f.length < 2) return null;
		switch (f[1]) {
		case "$VTSlogin": return login(f);
		case "$VTSforgotpassword": {
			User u = users.get(String.join(",", Arrays.copyOfRange(f, 3, f.length - 1)));
			return u == null ? "$invalidLogin|" : "$VTSMessage|" + u.forgot + "|";
		}
		case "$VTSlogout": return null;
		case "$VTSfdata": return saveData(f[3]);
		case "$VTShistory": return history(f[3], Integer.parseInt(f[4].trim()));
		case "$FuelUsage": return fuel(f[3], date(f[4]));
		case "$VTSAlltrip": return allTrips(f[3], date(f[4]), date(f[5]));
		case "$VTSTripSS": return startStop(f[3], date(f[4]), date(f[5]));
		case "$VTSSSmap": return startStopMap(f[3], date(f[4]), date(f[5]));
		case "$VTSTripSV": return speedViolations(f[3], leadingNumber(f[4]), date(f[5]), date(f[6]));
		case "$HarshBrake": return harsh(f[3], leadingNumber(f[4]), date(f[5]), date(f[6]));
		case "$VTSTripSum": return tripSummary(f[3], date(f[4]), date(f[5]));
		default:
			System.err.println("tracking server stand-in: unknown request " + req);
			return null;
		}
	}

	/** "dev,$VTSlogin,dev,user,password,flag,=" (the flag is 1 from the login screen, 0 from the refresh); an optional
	 * confirmation code may follow the flag. The password may itself contain commas. */
	private String login(String[] f) {
		List<String> rest = new ArrayList<>(Arrays.asList(f).subList(4, f.length - 1));
		String code = null;
		if (rest.size() >= 2 && !isFlag(rest.get(rest.size() - 1)) && isFlag(rest.get(rest.size() - 2)))
			code = rest.remove(rest.size() - 1);
		if (!rest.isEmpty()) rest.remove(rest.size() - 1);
		String pwd = String.join(",", rest);
		User u = users.get(f[3]);
		if (u == null || !u.pwd.equals(pwd)) return u != null && u.sub ? "$SubuserVTSloginfailed|" : "$VTSloginfailed|";
		if (u.sub && u.expired) return "$Subuserloginexpired|";
		if (u.code != null && code == null) return "$login,client|";
		if (u.code != null && !u.code.equals(code)) return "$Confirmationcodefailed|";
		StringBuilder sb = new StringBuilder(u.sub ? "$SubuserVTSloginsuccess|" + u.subDate + "," + u.access + "," : "$VTSloginsuccess|");
		sb.append(u.active).append(',').append(versionCode).append(',').append(versionName).append('|');
		if (!u.active) return sb.toString();
		List<String> list = new ArrayList<>();
		for (String no : u.vehicles) {
			Veh v = vehicles.get(no);
			if (v == null) continue;
			Rec last = v.recs.isEmpty() ? null : v.recs.get(v.recs.size() - 1);
			list.add(v.no + ";" + v.type + ";" + (last != null && !last.stopped()));
		}
		return list.isEmpty() ? sb.toString() : sb.append(String.join(",", list)).append('|').toString();
	}

	private static boolean isFlag(String s) { return s.equals("0") || s.equals("1"); }

	private String saveData(String vno) {
		Veh v = vehicles.get(vno);
		if (v == null || v.recs.isEmpty()) return "$VTSMessage|No data for vehicle " + vno + "|";
		Rec r = v.recs.get(v.recs.size() - 1);
		return "$SaveData|" + r.lat + "|" + r.lon + "|" + fmt(r.t) + "|" + n(r.speed) + "|" + r.power + "|" + r.panic + "|"
				+ r.motion + "|" + r.loc + "|" + v.driver + "|" + v.mobile + "|" + fmt(new Date()) + "|";
	}

	/** count 50 / 100: the latest records; 1111 (full day): all of today's records. */
	private String history(String vno, int count) {
		List<Rec> rs = recs(vno);
		if (count == 1111) {
			String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
			rs = rs.stream().filter(r -> new SimpleDateFormat("yyyyMMdd", Locale.US).format(r.t).equals(today)).toList();
		} else rs = rs.subList(Math.max(0, rs.size() - count), rs.size());
		StringBuilder sb = new StringBuilder("$historyData|");
		for (Rec r : rs) sb.append(r.lat).append(',').append(r.lon).append('|');
		return sb.append('#').toString();
	}

	/** in|out|used|time of latest record|distance|speed|status|location|lat|lon, totals over the records since from. */
	private String fuel(String vno, Date from) {
		Veh v = vehicles.get(vno);
		if (v == null || v.recs.isEmpty()) return "$VTSMessage|No data for vehicle " + vno + "|";
		List<Rec> rs = range(v.recs, from, new Date(Long.MAX_VALUE));
		double in = 0, out = 0;
		for (Rec r : rs) { in += r.fin; out += r.fout; }
		Rec last = v.recs.get(v.recs.size() - 1);
		return "$fuelData|" + d2(in) + "|" + d2(out) + "|" + d2(in - out) + "|" + (rs.isEmpty() ? "-" : fmt(rs.get(rs.size() - 1).t))
				+ "|" + d2(distance(rs, 0, rs.size() - 1)) + "|" + n(last.speed) + "|" + !last.stopped() + "|" + last.loc + "|"
				+ last.lat + "|" + last.lon + "|";
	}

	/** One row per vehicle of the user: number|type|driver|mobile|distance|max speed|violations. */
	private String allTrips(String user, Date from, Date to) {
		User u = users.get(user);
		List<Veh> vs = new ArrayList<>();
		if (u != null) for (String no : u.vehicles) if (vehicles.containsKey(no)) vs.add(vehicles.get(no));
		if (vs.isEmpty()) return "$VTSMessage|No vehicles for " + user + "|";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < vs.size(); i++) {
			Veh v = vs.get(i);
			List<Rec> rs = range(v.recs, from, to);
			double max = 0;
			int viol = 0;
			for (Rec r : rs) { max = Math.max(max, r.speed); if (r.speed > speedLimit) viol++; }
			sb.append("$tripall|").append(vs.size()).append(',').append(i).append('|').append(v.no).append('|').append(v.type)
					.append('|').append(v.driver).append('|').append(v.mobile).append('|').append(d2(distance(rs, 0, rs.size() - 1)))
					.append('|').append(n(max)).append('|').append(viol).append("|#|");
		}
		return sb.toString();
	}

	/** Stops: each maximal run of stopped records after the vehicle has moved. {trip start, stop start, stop end}
	 * indexes; a trip starts at the last record of the previous stop (or of the leading parked run). */
	private static List<int[]> stops(List<Rec> rs) {
		List<int[]> out = new ArrayList<>();
		int i = 0;
		while (i < rs.size() && rs.get(i).stopped()) i++;
		int start = Math.max(0, i - 1);
		for (int j = i; j < rs.size(); j++) {
			if (!rs.get(j).stopped()) continue;
			int k = j;
			while (k + 1 < rs.size() && rs.get(k + 1).stopped()) k++;
			out.add(new int[] { start, j, k });
			start = k;
			j = k;
		}
		return out;
	}

	/** $VTSGettripSSinfo|distance|idle time|running time| then per stop: $VTSGettripSS|total,index|stop no|start at|
	 * start location|stop at|stop location|time travelled|distance|stopped for|#| with day-first dates (the map screen
	 * swaps day and month back before it sends them in $VTSSSmap). */
	private String startStop(String vno, Date from, Date to) {
		List<Rec> rs = range(recs(vno), from, to);
		long idle = 0, run = 0;
		for (int i = 1; i < rs.size(); i++) {
			long dt = rs.get(i).t.getTime() - rs.get(i - 1).t.getTime();
			if (rs.get(i - 1).stopped()) idle += dt; else run += dt;
		}
		StringBuilder sb = new StringBuilder("$VTSGettripSSinfo|" + d2(distance(rs, 0, rs.size() - 1)) + "|" + dur(idle) + "|" + dur(run) + "|");
		List<int[]> st = stops(rs);
		SimpleDateFormat dm = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
		for (int i = 0; i < st.size(); i++) {
			Rec a = rs.get(st.get(i)[0]), b = rs.get(st.get(i)[1]), e = rs.get(st.get(i)[2]);
			sb.append("$VTSGettripSS|").append(st.size()).append(',').append(i).append('|').append(i + 1).append('|')
					.append(dm.format(a.t)).append('|').append(a.loc).append('|').append(dm.format(b.t)).append('|').append(b.loc)
					.append('|').append(dur(b.t.getTime() - a.t.getTime())).append('|').append(d2(distance(rs, st.get(i)[0], st.get(i)[1])))
					.append('|').append(dur(e.t.getTime() - b.t.getTime())).append("|#|");
		}
		return sb.toString();
	}

	/** $VTSSSMap|total,index|lat|lon|date time|#| per record from start to stop. */
	private String startStopMap(String vno, Date from, Date to) {
		List<Rec> rs = range(recs(vno), from, to);
		if (rs.isEmpty()) return "$VTSMessage|No positions for " + vno + " in that period|";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rs.size(); i++)
			sb.append("$VTSSSMap|").append(rs.size()).append(',').append(i).append('|').append(rs.get(i).lat).append('|')
					.append(rs.get(i).lon).append('|').append(fmt(rs.get(i).t)).append("|#|");
		return sb.toString();
	}

	/** $TripSvInfo|driver|vehicle|type| ("-" each when nothing matched), then $TripSv|total,index|lat|lon|date time|speed|
	 * location|#| per record above the limit. */
	private String speedViolations(String vno, double limit, Date from, Date to) {
		Veh v = vehicles.get(vno);
		List<Rec> rs = range(recs(vno), from, to).stream().filter(r -> r.speed > limit).toList();
		if (rs.isEmpty()) return "$TripSvInfo|-|-|-|";
		StringBuilder sb = new StringBuilder("$TripSvInfo|" + v.driver + "|" + v.no + "|" + v.type + "|");
		for (int i = 0; i < rs.size(); i++) {
			Rec r = rs.get(i);
			sb.append("$TripSv|").append(rs.size()).append(',').append(i).append('|').append(r.lat).append('|').append(r.lon)
					.append('|').append(fmt(r.t)).append('|').append(n(r.speed)).append('|').append(r.loc).append("|#|");
		}
		return sb.toString();
	}

	/** Rows first, then the info (the order receivedProgress splits): $HarshBraking|brake|acceleration|time from|
	 * time to|speed from|speed to|location|lat|lon|#| per pair of consecutive records whose speed changed by at least
	 * the given value; then $HarshBrakingInfo|driver|count|. */
	private String harsh(String vno, double change, Date from, Date to) {
		Veh v = vehicles.get(vno);
		List<Rec> rs = range(recs(vno), from, to);
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = 1; i < rs.size(); i++) {
			Rec a = rs.get(i - 1), b = rs.get(i);
			if (Math.abs(b.speed - a.speed) < change || b.speed == a.speed) continue;
			count++;
			boolean brake = b.speed < a.speed;
			sb.append("$HarshBraking|").append(brake ? "Yes" : "No").append('|').append(brake ? "No" : "Yes").append('|')
					.append(fmt(a.t)).append('|').append(fmt(b.t)).append('|').append(n(a.speed)).append('|').append(n(b.speed))
					.append('|').append(b.loc).append('|').append(b.lat).append('|').append(b.lon).append("|#|");
		}
		return sb.append("$HarshBrakingInfo|").append(v == null ? "-" : v.driver).append('|').append(count).append('|').toString();
	}

	/** $VTSGettrpSumm|start time|start location|end time|end location|average speed|max speed|distance|violations|
	 * stoppages|; the average is over the records in motion, violations count records above the data file's limit. */
	private String tripSummary(String vno, Date from, Date to) {
		List<Rec> rs = range(recs(vno), from, to);
		if (rs.isEmpty()) return "$VTSGettrpSumm|-|-|-|-|0|0|0.00|0|0|";
		double sum = 0, max = 0;
		int moving = 0, viol = 0;
		for (Rec r : rs) {
			if (!r.stopped()) { sum += r.speed; moving++; }
			max = Math.max(max, r.speed);
			if (r.speed > speedLimit) viol++;
		}
		Rec a = rs.get(0), b = rs.get(rs.size() - 1);
		return "$VTSGettrpSumm|" + fmt(a.t) + "|" + a.loc + "|" + fmt(b.t) + "|" + b.loc + "|" + n(moving == 0 ? 0 : sum / moving)
				+ "|" + n(max) + "|" + d2(distance(rs, 0, rs.size() - 1)) + "|" + viol + "|" + stops(rs).size() + "|";
	}

	// ---------------------------------------------------------------- helpers

	private List<Rec> recs(String vno) {
		Veh v = vehicles.get(vno);
		return v == null ? List.of() : v.recs;
	}

	private static List<Rec> range(List<Rec> rs, Date from, Date to) {
		return rs.stream().filter(r -> !r.t.before(from) && !r.t.after(to)).toList();
	}

	/** Haversine km along the records from index a to index b. */
	private static double distance(List<Rec> rs, int a, int b) {
		double km = 0;
		for (int i = a + 1; i <= b; i++) {
			Rec p = rs.get(i - 1), q = rs.get(i);
			double dLat = Math.toRadians(q.lat - p.lat), dLon = Math.toRadians(q.lon - p.lon);
			double h = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(p.lat)) * Math.cos(Math.toRadians(q.lat)) * Math.pow(Math.sin(dLon / 2), 2);
			km += 2 * 6371 * Math.asin(Math.sqrt(h));
		}
		return km;
	}

	/** Request dates: "M/d/yyyy H:m:s" from the report screens, "MM/dd/yyyy hh:mm:ss AM" from the start/stop map. */
	private static Date date(String s) throws IOException {
		s = s.trim();
		try {
			return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).parse(s);
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).parse(s);
			} catch (ParseException e2) {
				throw new IOException("bad date in request: " + s);
			}
		}
	}

	private static String fmt(Date d) { return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(d); }

	private static String dur(long ms) {
		long s = ms / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	private static String d2(double x) { return String.format(Locale.US, "%.2f", x); }

	private static String n(double x) { return x == Math.rint(x) ? String.valueOf((long) x) : String.format(Locale.US, "%.1f", x); }

	private static double num(String s) { return Double.parseDouble(s.trim()); }

	private static boolean bool(String s) { return Boolean.parseBoolean(s.trim()); }

	private static double leadingNumber(String s) {
		String d = s.trim().replaceAll("^([0-9.]*).*$", "$1");
		return d.isEmpty() ? 0 : Double.parseDouble(d);
	}
}
