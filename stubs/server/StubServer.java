/*
 * StubServer: a stand-in for the app's own servers (account, cloud sync, content, update, remote config,
 * push registration), for tries and tests only. JDK only, one file, run from the project root with Java 17:
 *
 *     java stubs/server/StubServer.java [stateDir]        (stateDir defaults to target/stub-server)
 *
 * It serves HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (key stubs/server/stub-server.p12, password
 * changeit, whose SAN lists the app's host names; stubs/hosts points those names at 127.0.0.1), with the same
 * answers for every Host. Accounts, codes, tokens and synced records live in memory; pages, images, version
 * and config come from stubs/server/data. Replies are JSON; a refusal is {"error_code":N,"error_msg":"..."}.
 * At start it removes what an earlier run left in stateDir (sms, expire, push, sync, *.properties).
 *
 * How a try or test drives it (paths relative to stateDir):
 *   - read an SMS code: each code sent is printed and written to sms/<phone>, e.g. sms/+8613812345678
 *     holds the last 4-digit code for that phone.
 *   - set the version: write version.properties (androidVersion=2.0, androidApkUrl=...); get_version and
 *     get_conf report it instead of data/version.properties. Keys of conf.properties override data/ the same
 *     way (ttl, www, api, invite_*, content_update_time). Delete the file to go back.
 *   - expire a code: create an empty file expire/<phone>; on that phone's next request its codes count as
 *     sent CODE_TTL+1 seconds earlier, so they are expired and a new code may be sent at once.
 *   - publish a page: a file tool/<name>.html or howto/<name>.html here wins over data/; a file
 *     <dir>/<name>.md5 makes ?meta=1 report its text as the md5 (a page damaged on the way).
 *   - see what reached the server: push/<device_token> (cid, app_identifier), sync/<uid>/fetalMovement
 *     (one movement in seconds a line) and sync/<uid>/pregnantInfo, rewritten at each send_commit.
 *   - make send_handle refuse: send a movement more than a day in the future (error 30002).
 *
 * Error codes: 20001 missing or bad parameter, 20002 bad oauth_token, 20003 phone not +86 and 11 digits,
 * 20004 phone registered, 20005 password not 6-15 characters or wrong, 20006 wrong code, 20007 code expired
 * (older than CODE_TTL), 20008 phone not registered, 20009 partner account already tied to an account,
 * 20010 a code was sent to that phone within RESEND seconds, 30001 unknown sendId/recvId/batchNum,
 * 30002 bad records.
 *
 * Sync (per account, per kind fetalMovement | pregnantInfo, cid = the device):
 *   get_remote_synctime: fetalMovement: the newest movement (seconds) this device has sent, so it sends only
 *     newer ones; pregnantInfo: this device's last synctime. send_begin gives sendId and batchSize;
 *     send_handle takes every "records" field (fetalMovement [{"hour","data":"t1 t2 ..."}], pregnantInfo
 *     [{"expected_date","mode"}]); send_commit merges (a movement is kept once, with the synctime it arrived
 *     at; the due date sent wins unless the server's changed after startTime, then the server's comes back)
 *     and answers synctime (rising per account), recvId and batchCount for what changed after startTime
 *     and the device lacks; recv_handle gives each batch, recv_commit closes it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	/**
	 * Seconds a code stays valid, seconds between codes to one phone, and records per receive
	 * batch.
	 */
	static final long CODE_TTL = 600, RESEND = 60;
	static final int BATCH = 50;
	/**
	 * Codes, ids and tokens all come from this.
	 */
	static final Random rnd = new SecureRandom();
	static Path data = Paths.get("stubs/server/data"), state;
	/**
	 * uids start here and only rise; a new partner account's nickname ends with the uid it is
	 * about to get.
	 */
	static int nextUid = 1001;
	static final Map<String, Account> byPhone = new HashMap<String, Account>(), byPartner = new HashMap<String, Account>(),
			byToken = new HashMap<String, Account>();
	static final Map<String, Code> codes = new HashMap<String, Code>();
	static final Map<String, Long> lastSent = new HashMap<String, Long>();
	static final Map<String, Send> sends = new HashMap<String, Send>();
	static final Map<String, Recv> recvs = new HashMap<String, Recv>();

	static class Account {
		int uid;
		String phone, password, nickname;
		TreeMap<Long, Long> moves = new TreeMap<Long, Long>(); // movement second -> synctime it arrived at
		Map<String, Object> due;
		/**
		 * dueStamp is the synctime the due date was last set at; lastStamp is the last synctime
		 * handed out, kept so each commit's synctime rises.
		 */
		long dueStamp, lastStamp;
		Map<String, Long> remote = new HashMap<String, Long>(); // kind/cid -> remote synctime
	}

	static class Code {
		String phone, type, code;
		long time;
	}

	static class Send {
		Account a;
		String kind, cid;
		/**
		 * Movements gathered over all send_handle calls of one send, sorted, each kept once.
		 */
		TreeSet<Long> moves = new TreeSet<Long>();
		Map<String, Object> due;
	}

	static class Recv {
		Account a;
		String kind;
		List<List<Object>> batches = new ArrayList<List<Object>>();
	}

	/**
	 * serve turns this into a refusal with its own code; any other RuntimeException becomes 20001.
	 */
	static class Fail extends RuntimeException {
		int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		state = Paths.get(args.length > 0 ? args[0] : "target/stub-server");
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/server/stub-server.p12")) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// tool and howto are cleared too, so pages published by an earlier run don't win over
		// data/.
		for (String n : new String[] { "sms", "expire", "push", "sync", "tool", "howto", "version.properties", "conf.properties" }) {
			if (Files.exists(state.resolve(n))) {
				// Deepest paths first, so each directory is empty by the time it is deleted.
				List<Path> l = Files.walk(state.resolve(n)).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
				for (Path x : l) {
					Files.delete(x);
				}
			}
		}
		HttpHandler h = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		};
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", h);
			// Requests run on pool threads of both servers at once, hence the lock in serve.
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("StubServer on 127.0.0.1:80 and :443, state in " + state.toAbsolutePath());
	}

	static void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
			Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
			// Query first, then body, into one map; opt and req read the first value, so for a
			// repeated key the query wins.
			form(query, p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			Object r;
			try {
				// One lock over all routing: the static maps are plain HashMaps shared by both
				// servers.
				synchronized (StubServer.class) {
					r = route(path, query, p);
				}
			} catch (Fail f) {
				r = map("error_code", f.code, "error_msg", f.getMessage());
			} catch (RuntimeException e) {
				r = map("error_code", 20001, "error_msg", "bad request: " + e);
			}
			byte[] b;
			String type = "application/json;charset=utf-8", shown;
			int status = 200;
			// A Path is sent as a file: .png as an image, anything else as HTML.
			if (r instanceof Path) {
				b = Files.readAllBytes((Path) r);
				type = r.toString().endsWith(".png") ? "image/png" : "text/html;charset=utf-8";
				shown = r.toString();
			} else if (r == null) {
				status = 404;
				b = "not found".getBytes(StandardCharsets.UTF_8);
				shown = "404";
			} else {
				shown = json(r);
				b = shown.getBytes(StandardCharsets.UTF_8);
			}
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + p + " -> "
					+ (shown.length() > 300 ? shown.substring(0, 300) + "..." : shown));
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
		} finally {
			ex.close();
		}
	}

	static Object route(String path, String query, Map<String, List<String>> p) throws IOException {
		String[] s = path.split("/");
		// "/sync/<kind>/<op>" splits to "", "sync", kind, op. auth runs before the op is looked
		// at, so a bad token fails even for an unknown op.
		if (path.startsWith("/sync/") && s.length == 4 && (s[2].equals("fetalMovement") || s[2].equals("pregnantInfo"))) {
			return sync(s[2], s[3], auth(p), opt(p, "cid"), p);
		}
		if ((path.startsWith("/fetalMovement/tool/") || path.startsWith("/fetalMovement/howto/")) && s.length == 4) {
			// The optional ".html" is dropped; the allowed characters keep the name to one file in
			// that folder.
			String name = s[3].replaceAll("\\.html$", "");
			if (!name.matches("[A-Za-z0-9_-]+")) {
				return null;
			}
			// The state copy wins; an md5 override is looked for only in state.
			Path f = state.resolve(s[2]).resolve(name + ".html"), m = state.resolve(s[2]).resolve(name + ".md5");
			if (!Files.isRegularFile(f)) {
				f = data.resolve(s[2]).resolve(name + ".html");
			}
			if (!Files.isRegularFile(f)) {
				return null;
			}
			// A substring test on the raw query, so any query containing "meta=1" asks for the
			// meta.
			if (query == null || !query.contains("meta=1")) {
				return f;
			}
			String md5 = Files.exists(m) ? Files.readString(m).trim()
					: String.format("%032x", new BigInteger(1, md5(Files.readAllBytes(f))));
			return map("update_time", Files.getLastModifiedTime(f).toMillis() / 1000, "md5", md5);
		}
		Account a;
		String phone, pw;
		Code c;
		switch (path) {
		case "/account/register_verify":
			phone = phone(p);
			if (byPhone.containsKey(phone)) {
				throw new Fail(20004, "phone registered");
			}
			password(p);
			return map("result", 1);
		case "/account/phone_send_code":
			phone = phone(p);
			String type = req(p, "type");
			// Applied before the resend check, so one marker lets a new code go out at once.
			expire(phone);
			if (type.equals("register") && byPhone.containsKey(phone)) {
				throw new Fail(20004, "phone registered");
			} else if (type.equals("findPassword") && !byPhone.containsKey(phone)) {
				throw new Fail(20008, "phone not registered");
			} else if (!type.equals("register") && !type.equals("findPassword")) {
				throw new Fail(20001, "bad type");
			}
			// The resend limit is per phone, whatever the type.
			Long last = lastSent.get(phone);
			if (last != null && now() - last < RESEND) {
				throw new Fail(20010, "code sent within a minute");
			}
			c = new Code();
			c.phone = phone;
			c.type = type;
			// Four digits with leading zeros kept: 42 gives "0042".
			c.code = String.format("%04d", rnd.nextInt(10000));
			c.time = now();
			String id = token();
			codes.put(id, c);
			lastSent.put(phone, c.time);
			System.out.println("SMS to " + phone + ": code " + c.code + " (" + type + ", codeId " + id + ")");
			// The file holds only the latest code for that phone.
			write(state.resolve("sms").resolve(phone), c.code);
			return map("codeId", id);
		case "/account/register":
			phone = phone(p);
			pw = password(p);
			// The code is checked first, and removed only on success, so a refused register leaves
			// it usable.
			c = code(p, phone, "register");
			if (byPhone.containsKey(phone)) {
				throw new Fail(20004, "phone registered");
			}
			codes.values().remove(c);
			a = account(phone);
			a.phone = phone;
			a.password = pw;
			byPhone.put(phone, a);
			return map("uid", a.uid);
		case "/oauth2/token":
			if (!"password".equals(opt(p, "grant_type")) || opt(p, "client_id").isEmpty() || opt(p, "client_secret").isEmpty()) {
				throw new Fail(20001, "unsupported grant or client");
			}
			String user = req(p, "username");
			// Eleven bare digits get +86, so "13812345678" and "+8613812345678" reach the same
			// account.
			a = byPhone.get(user.matches("\\d{11}") ? "+86" + user : user);
			if (a == null) {
				throw new Fail(20008, "phone not registered");
			}
			if (!a.password.equals(req(p, "password"))) {
				throw new Fail(20005, "wrong password");
			}
			// Every login adds a token; earlier ones stay valid.
			return map("access_token", login(a));
		case "/account/get_basic_account":
			a = auth(p);
			return map("uid", String.valueOf(a.uid), "nickname", a.nickname);
		case "/account/phone_verify_code":
			// Checks without removing the code, so update_password can use it afterwards.
			code(p, phone(p), "findPassword");
			return map("result", 1);
		case "/account/update_password":
			phone = phone(p);
			c = code(p, phone, "findPassword");
			pw = password(p);
			if (!byPhone.containsKey(phone)) {
				throw new Fail(20008, "phone not registered");
			}
			byPhone.get(phone).password = pw;
			codes.values().remove(c);
			return map("result", 1);
		case "/account/partner_login":
			req(p, "client");
			String key = partner(p);
			a = byPartner.get(key);
			if (a == null) {
				a = account((key.startsWith("qq:") ? "QQ用户" : "百度用户") + nextUid);
				byPartner.put(key, a);
			}
			return map("access_token", login(a));
		case "/account/partner_bind":
			req(p, "client");
			a = auth(p);
			key = partner(p);
			if (!"1".equals(opt(p, "bind"))) {
				throw new Fail(20001, "bad bind");
			}
			// A partner key belongs to one account only; one account may bind several keys.
			if (byPartner.containsKey(key)) {
				throw new Fail(20009, "partner account already bound");
			}
			byPartner.put(key, a);
			return map("result", 1);
		case "/fetalMovement/get_version":
			Properties v = props("version.properties");
			// A key in neither file comes back null.
			return map("androidVersion", v.getProperty("androidVersion"), "androidApkUrl", v.getProperty("androidApkUrl"));
		case "/fetalMovement/get_conf":
			Properties cf = props("conf.properties");
			v = props("version.properties");
			return map("inviteInfo", map("title", cf.getProperty("invite_title"), "text", cf.getProperty("invite_text"), "link",
					cf.getProperty("invite_link")), "version", map("androidVersion", v.getProperty("androidVersion"), "androidApkUrl",
					v.getProperty("androidApkUrl")), "server", map("www", cf.getProperty("www"), "api", cf.getProperty("api")), "ttl",
					Integer.parseInt(cf.getProperty("ttl")));
		case "/fetalMovement/content/get_update_time":
			String t = props("conf.properties").getProperty("content_update_time");
			// conf.properties may fix the time; else it is the content page's modification time in
			// seconds.
			return map("update_time", t != null ? Long.parseLong(t.trim())
					: Files.getLastModifiedTime(data.resolve("www/fm/content.html")).toMillis() / 1000);
		case "/push/register":
			String dt = req(p, "device_token");
			// Characters outside the set become "_", so the token stays one file name in push/.
			write(state.resolve("push").resolve(dt.replaceAll("[^A-Za-z0-9._-]", "_")),
					"cid=" + opt(p, "cid") + "\napp_identifier=" + req(p, "app_identifier") + "\n");
			return map("result", 1);
		}
		// Anything else is served from data/www; normalize plus startsWith keeps ".." from leaving
		// it, and a path without a file there tries "<path>.html".
		Path www = data.resolve("www").normalize(), f = www.resolve(path.substring(1)).normalize();
		if (f.startsWith(www) && !Files.isRegularFile(f)) {
			f = Paths.get(f + ".html");
		}
		return f.startsWith(www) && Files.isRegularFile(f) ? f : null;
	}

	static Object sync(String kind, String op, Account a, String cid, Map<String, List<String>> p) throws IOException {
		// Remote synctimes are kept per kind and per device.
		String rk = kind + "/" + cid;
		boolean fm = kind.equals("fetalMovement");
		if (op.equals("get_remote_synctime")) {
			return map("synctime", a.remote.containsKey(rk) ? a.remote.get(rk) : 0L);
		}
		if (op.equals("send_begin")) {
			Send se = new Send();
			se.a = a;
			se.kind = kind;
			se.cid = cid;
			String id = token();
			sends.put(id, se);
			return map("sendId", id, "batchSize", BATCH);
		}
		if (op.equals("send_handle") || op.equals("send_commit")) {
			Send se = sends.get(req(p, "sendId"));
			// The sendId must belong to this account and kind; cid is not compared.
			if (se == null || se.a != a || !se.kind.equals(kind)) {
				throw new Fail(30001, "unknown sendId");
			}
			if (op.equals("send_handle")) {
				// Every records field is read, so one send_handle may carry several.
				List<String> rs = p.containsKey("records") ? p.get("records") : Collections.<String>emptyList();
				try {
					for (String r : rs) {
						for (Object o : (List<?>) new Json(r).value()) {
							Map<?, ?> m = (Map<?, ?>) o;
							if (fm) {
								long hour = num(m.get("hour"));
								for (String x : String.valueOf(m.get("data")).trim().split(" +")) {
									long sec = Long.parseLong(x);
									// Each second must lie in [hour, hour+3600) and at most a day
									// ahead: hour 7200 takes 7200 to 10799.
									if (sec < hour || sec >= hour + 3600 || sec > now() + 86400) {
										throw new Fail(30002, "movement " + x + " not in hour " + hour + " or in the future");
									}
									se.moves.add(sec);
								}
							} else {
								// The last pregnantInfo record wins; its update_time is set at
								// commit.
								se.due = map("expected_date", num(m.get("expected_date")), "update_time", 0L, "mode", num(m.get("mode")));
							}
						}
					}
				} catch (Fail f) {
					// Keeps the Fail's own code instead of the general 30002.
					throw f;
				} catch (RuntimeException e) {
					throw new Fail(30002, "bad records: " + e);
				}
				return map();
			}
			long start = Long.parseLong(req(p, "startTime"));
			Long.parseLong(req(p, "endTime"));
			Long.parseLong(req(p, "currentRemoteSynctime"));
			sends.remove(req(p, "sendId"));
			// Rises even within one second: lastStamp 500 with now() 500 gives 501.
			long st = Math.max(now(), a.lastStamp + 1);
			a.lastStamp = st;
			List<Object> out = new ArrayList<Object>();
			StringBuilder saved = new StringBuilder();
			if (fm) {
				TreeMap<Long, StringBuilder> hours = new TreeMap<Long, StringBuilder>();
				for (Map.Entry<Long, Long> e : a.moves.entrySet()) {
					long sec = e.getKey();
					// Sends back movements that arrived after startTime, compared by the synctime
					// they arrived at, and that this send lacks.
					if (e.getValue() > start && !se.moves.contains(sec)) {
						// Floors to the hour: 7325 goes to 7200.
						if (!hours.containsKey(sec - sec % 3600)) {
							hours.put(sec - sec % 3600, new StringBuilder());
						}
						hours.get(sec - sec % 3600).append(hours.get(sec - sec % 3600).length() > 0 ? " " : "").append(sec);
					}
				}
				for (Map.Entry<Long, StringBuilder> e : hours.entrySet()) {
					out.add(map("hour", String.valueOf(e.getKey()), "data", e.getValue().toString()));
				}
				// Merged only after out is built, so movements stored at this synctime are not
				// sent back.
				for (Long sec : se.moves) {
					if (!a.moves.containsKey(sec)) {
						a.moves.put(sec, st);
					}
				}
				long newest = se.moves.isEmpty() ? 0 : se.moves.last();
				// Never goes down; an empty send keeps the earlier value.
				a.remote.put(rk, Math.max(newest, a.remote.containsKey(rk) ? a.remote.get(rk) : 0L));
				// The file lists every movement of the account, from all devices.
				for (Long sec : a.moves.keySet()) {
					saved.append(sec).append('\n');
				}
			} else {
				// A due date the server changed after startTime wins and goes back; the one sent
				// is dropped.
				if (a.due != null && a.dueStamp > start) {
					out.add(a.due);
				} else if (se.due != null) {
					se.due.put("update_time", st);
					a.due = se.due;
					a.dueStamp = st;
				}
				a.remote.put(rk, st);
				saved.append(a.due == null ? "" : json(a.due) + "\n");
			}
			write(state.resolve("sync").resolve(String.valueOf(a.uid)).resolve(kind), saved.toString());
			Recv rv = new Recv();
			rv.a = a;
			rv.kind = kind;
			// 120 records give batches of 50, 50 and 20; none gives batchCount 0.
			for (int i = 0; i < out.size(); i += BATCH) {
				rv.batches.add(new ArrayList<Object>(out.subList(i, Math.min(out.size(), i + BATCH))));
			}
			String id = token();
			recvs.put(id, rv);
			return map("synctime", st, "recvId", id, "batchCount", rv.batches.size());
		}
		// Any other op needs a valid recvId first, so one without it gets 20001 rather than 404.
		Recv rv = recvs.get(req(p, "recvId"));
		if (rv == null || rv.a != a || !rv.kind.equals(kind)) {
			throw new Fail(30001, "unknown recvId");
		}
		if (op.equals("recv_handle")) {
			int n = Integer.parseInt(req(p, "batchNum"));
			// batchNum counts from 0.
			if (n < 0 || n >= rv.batches.size()) {
				throw new Fail(30001, "unknown batchNum");
			}
			return map("records", rv.batches.get(n));
		}
		if (op.equals("recv_commit")) {
			return map();
		}
		// An unknown op gives null, which serve answers with 404.
		return null;
	}

	static String phone(Map<String, List<String>> p) {
		String phone = req(p, "phone");
		if (!phone.matches("\\+86\\d{11}")) {
			throw new Fail(20003, "wrong phone format");
		}
		return phone;
	}

	static String password(Map<String, List<String>> p) {
		String pw = req(p, "password");
		// Length counts UTF-16 chars.
		if (pw.length() < 6 || pw.length() > 15) {
			throw new Fail(20005, "password must be 6-15 characters");
		}
		return pw;
	}

	static Code code(Map<String, List<String>> p, String phone, String type) throws IOException {
		expire(phone);
		Code c = codes.get(opt(p, "codeId"));
		// A missing codeId or code looks up "" and is refused as 20006, not 20001.
		if (c == null || !c.phone.equals(phone) || !c.type.equals(type) || !c.code.equals(opt(p, "code"))) {
			throw new Fail(20006, "wrong code");
		}
		// A code exactly CODE_TTL seconds old is still accepted.
		if (now() - c.time > CODE_TTL) {
			throw new Fail(20007, "code expired");
		}
		return c;
	}

	static void expire(String phone) throws IOException {
		if (Files.deleteIfExists(state.resolve("expire").resolve(phone))) {
			for (Code c : codes.values()) {
				if (c.phone.equals(phone)) {
					// Shifting by CODE_TTL+1 makes now() - time at least 601, past the limit.
					c.time -= CODE_TTL + 1;
				}
			}
			if (lastSent.containsKey(phone)) {
				// Also lifts the resend limit for that phone.
				lastSent.put(phone, lastSent.get(phone) - CODE_TTL - 1);
			}
		}
	}

	static String partner(Map<String, List<String>> p) {
		String partner = req(p, "partner");
		if (!partner.equals("qq") && !partner.equals("baidu")) {
			throw new Fail(20001, "unknown partner");
		}
		// The prefix keeps the same token from different partners apart.
		return partner + ":" + req(p, "partner_token");
	}

	static Account account(String nickname) {
		Account a = new Account();
		a.uid = nextUid++;
		a.nickname = nickname;
		return a;
	}

	static Account auth(Map<String, List<String>> p) {
		Account a = byToken.get(opt(p, "oauth_token"));
		if (a == null) {
			throw new Fail(20002, "bad oauth_token");
		}
		return a;
	}

	static String login(Account a) {
		String t = token();
		byToken.put(t, a);
		return t;
	}

	static String req(Map<String, List<String>> p, String k) {
		String v = opt(p, k);
		if (v.isEmpty()) {
			throw new Fail(20001, "missing " + k);
		}
		return v;
	}

	static String opt(Map<String, List<String>> p, String k) {
		// Only the first value of a repeated key; a missing key gives "".
		return p.containsKey(k) ? p.get(k).get(0) : "";
	}

	static long num(Object o) {
		// Takes a number or a numeric string; a Double is cut to its whole part, while a string
		// like "1.5" throws.
		return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String token() {
		// 32 hex digits.
		return String.format("%016x%016x", rnd.nextLong(), rnd.nextLong());
	}

	static byte[] md5(byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void write(Path f, String s) throws IOException {
		Files.createDirectories(f.getParent());
		Files.write(f, s.getBytes(StandardCharsets.UTF_8));
	}

	static Properties props(String name) throws IOException {
		Properties pr = new Properties();
		// state is loaded after data, so its keys override one by one and the rest of data stays.
		for (Path f : new Path[] { data.resolve(name), state.resolve(name) }) {
			if (Files.exists(f)) {
				try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
					pr.load(r);
				}
			}
		}
		return pr;
	}

	static void form(String s, Map<String, List<String>> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			// A pair without "=" gets the value ""; URLDecoder turns "+" into a space.
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			if (!p.containsKey(k)) {
				p.put(k, new ArrayList<String>());
			}
			p.get(k).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			// Arguments go key, value; keys must be Strings and an odd count throws.
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(b.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
			}
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof List) {
			for (Object x : (List<?>) o) {
				b.append(b.length() == 0 ? "[" : ",").append(json(x));
			}
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (!(o instanceof String)) {
			return String.valueOf(o);
		}
		b.append('"');
		for (char c : ((String) o).toCharArray()) {
			// Only quotes, backslashes and control chars are escaped; all else goes out as is.
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}

	/** Just enough of a JSON reader for the records the app sends. */
	static class Json {
		String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			// Reads one value from i and leaves i just past it; cut-off input throws, which
			// send_handle reports as 30002.
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				List<Object> l = new ArrayList<Object>();
				i++;
				while (true) {
					// Commas are skipped like whitespace; separators are not checked.
					while (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',') {
						i++;
					}
					if (s.charAt(i) == (c == '{' ? '}' : ']')) {
						i++;
						return c == '{' ? m : l;
					}
					if (c == '[') {
						l.add(value());
						continue;
					}
					String k = (String) value();
					while (s.charAt(i) != ':') {
						i++;
					}
					i++;
					m.put(k, value());
				}
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char x = s.charAt(i);
					if (x == '\\') {
						x = s.charAt(++i);
						if (x == 'u') {
							x = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if ("bfnrt".indexOf(x) >= 0) {
							// Any other escaped char, such as " or \, stands for itself.
							x = "\b\f\n\r\t".charAt("bfnrt".indexOf(x));
						}
					}
					b.append(x);
				}
				i++;
				return b.toString();
			}
			int j = i;
			while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String t = s.substring(j, i);
			// Integers come back as Long, other numbers as Double.
			return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t)
					: t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
		}
	}
}
