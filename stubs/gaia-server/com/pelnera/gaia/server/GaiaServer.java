// Stand-in for the Gaia game server: plain, in memory, on 127.0.0.1 and a free port. Janus 7
// registers (u, a), 8 issues a session key to a registered one; a request carrying an i that was
// never issued gets "-300". Hesperia keeps saves ("user|timestamp|md5|data") and item tags; Ricah 1
// is the billing side and answers unpaid. Every other request is answered with its own parameters.
// A request in proxy form for another host gets 200, so that a client whose http.proxyHost and
// http.proxyPort point here sees the Internet as reachable.
package com.pelnera.gaia.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class GaiaServer {

	private static GaiaServer shared;

	private final ServerSocket server;
	private final Set<String> accounts = new HashSet<>();
	private final Set<String> sessionKeys = new HashSet<>();
	private final Map<String, String> saves = new HashMap<>();
	private final Map<String, Map<String, String>> tags = new HashMap<>();
	private long lastTimestamp;
	/** The method of the last request, GET or POST. */
	public volatile String lastMethod;

	/** Starts a server; each line of the saves file, if one is given, is "u|a|user|data". */
	public GaiaServer(String savesFile) throws IOException {
		if (savesFile != null) {
			for (String line : Files.readAllLines(Paths.get(savesFile))) {
				String[] save = line.split("\\|", 4);
				putSave(save[0], save[1], save[2], save[3]);
			}
		}
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket client = server.accept()) {
					handle(client);
				} catch (Exception e) {
					System.err.println("GaiaServer: " + e);
				}
			}
		}, "gaia-server");
		thread.setDaemon(true);
		thread.start();
	}

	/** One server for a whole run, as the client reads its URL once. */
	public static synchronized GaiaServer shared() throws IOException {
		if (shared == null) {
			shared = new GaiaServer(null);
		}
		return shared;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** What Gaia.SERVER_URL takes. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/v6/";
	}

	/** Stores a save of (u, a) with a new timestamp, and answers the timestamp. */
	public synchronized String putSave(String u, String a, String user, String data) {
		lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
		String head = user + "|" + lastTimestamp;
		saves.put(u + "|" + a, head + "|" + md5(head + "|" + data) + "|" + data);
		return String.valueOf(lastTimestamp);
	}

	// one request a connection: "METHOD target HTTP/1.x", headers, and a form body for POST
	private void handle(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
		String[] requestLine = in.readLine().split(" ");
		int length = 0;
		for (String header; !(header = in.readLine()).isEmpty();) {
			if (header.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(header.substring(15).trim());
			}
		}
		lastMethod = requestLine[0];
		String target = requestLine[1];
		String answer = "ok";
		if (target.startsWith("/")) {
			char[] body = new char[length];
			for (int n = 0; n < length; n += in.read(body, n, length - n));
			int query = target.indexOf('?');
			String path = query < 0 ? target : target.substring(0, query);
			answer = answer(path.substring(path.lastIndexOf('/') + 1),
					parse(lastMethod.equals("POST") ? new String(body) : query < 0 ? null : target.substring(query + 1)));
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private synchronized String answer(String service, Map<String, String> p) {
		String u = p.get("u"), a = p.get("a"), i = p.get("i"), f = p.get("f");
		String request = service + " " + p.get("r");
		if (request.equals("janus 7")) {
			accounts.add(u + "|" + a);
			return "0";
		}
		if (request.equals("janus 8")) {
			if (!accounts.contains(u + "|" + a)) {
				return "-1";
			}
			String key = UUID.randomUUID().toString();
			sessionKeys.add(key);
			return key;
		}
		if (i != null && !sessionKeys.contains(i)) {
			return "-300";
		}
		switch (request) {
		case "hesperia 0":
			return saves.getOrDefault(u + "|" + a, "-2");
		case "hesperia 1": {
			// "a|record" is refused when the stored save is newer; "o|record" overwrites it
			String[] record = f.split("\\|", 5);
			String stored = saves.get(u + "|" + a);
			if (record[0].equals("a") && stored != null
					&& Long.parseLong(stored.split("\\|")[1]) > Long.parseLong(record[2])) {
				return "-3";
			}
			return putSave(u, a, record[1], record[4]);
		}
		case "hesperia 2":
			return String.join(",", tags.getOrDefault(f, Map.of()).values());
		case "hesperia 3":
			tags.computeIfAbsent(u, user -> new LinkedHashMap<>()).put(f.split("\\|")[0], f);
			return "0";
		case "ricah 1":
			return "1:" + f.split("\\|")[0];
		default:
			return new TreeMap<>(p).toString();
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> parameters = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	// as the client signs a save
	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
