// Stand-in, on loopback, for the feed API, the app's own server (config, breaking news and votes, purchase tracking) and the stream relay.
package com.zalberel.policeradiolib.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the requests the app makes, from the data files beside this class: feeds.xml,
 * breaking_news.json and config.properties. Bound to 127.0.0.1 on a port the system picks.
 */
public class StandInServer {

	private static final String HOST_PLACEHOLDER = "@HOST@";
	private static final int TOP_COUNT = 50;
	private static final long STREAM_PACE_MILLIS = 50;

	/** One silent MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, no padding. */
	private static final byte[] SILENT_FRAME = new byte[417];

	static {
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
		SILENT_FRAME[3] = (byte) 0xC4;
	}

	/** One feed element of feeds.xml, as text, with what the server needs from it. */
	private static class FeedBlock {
		String xml;
		int listeners;
		String mount;
		int bitrate;
	}

	/** A fixed answer for a path, set by override(). */
	private static class Canned {
		int status;
		String body;
	}

	private final String feedsXml;
	private final String feedsPrefix;
	private final String feedsSuffix;
	private final List<FeedBlock> feeds = new ArrayList<FeedBlock>();
	private final Map<String, FeedBlock> feedsByMount = new HashMap<String, FeedBlock>();
	private final JSONArray breakingNews;
	private final byte[] config;

	private final List<String> purchases = new ArrayList<String>();
	private final Map<String, Canned> overrides = new ConcurrentHashMap<String, Canned>();

	private HttpServer server;
	private ExecutorService executor;
	private int port;

	public StandInServer() {
		feedsXml = readResource("feeds.xml");
		config = readResource("config.properties").getBytes(StandardCharsets.UTF_8);
		try {
			breakingNews = new JSONObject(readResource("breaking_news.json")).getJSONArray("BreakingNewsInfo");
		} catch (JSONException e) {
			throw new IllegalStateException("Bad breaking_news.json", e);
		}

		// Each feed element is kept as text; the list ends with the last closing tag.
		int first = feedsXml.indexOf("<feed ");
		int end = first;
		int start = first;
		while (start >= 0) {
			end = feedsXml.indexOf("</feed>", start) + "</feed>".length();
			FeedBlock feed = new FeedBlock();
			feed.xml = feedsXml.substring(start, end);
			feed.listeners = Integer.parseInt(attribute(feed.xml, "listeners"));
			feed.mount = attribute(feed.xml, "mount");
			feed.bitrate = Integer.parseInt(attribute(feed.xml, "bitrate"));
			feeds.add(feed);
			feedsByMount.put(feed.mount, feed);
			start = feedsXml.indexOf("<feed ", end);
		}
		feedsPrefix = feedsXml.substring(0, first);
		feedsSuffix = feedsXml.substring(end);
	}

	/** Binds 127.0.0.1 on a port the system picks, and starts answering. */
	public void start() {
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "StandInServer-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot bind the stand-in server", e);
		}
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	/** Closes the socket at once; streams still being sent are interrupted. host() stays as it was. */
	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	public String host() {
		return "127.0.0.1:" + port;
	}

	public String url(String pathAndQuery) {
		return "http://" + host() + pathAndQuery;
	}

	public List<String> getPurchases() {
		synchronized (purchases) {
			return new ArrayList<String>(purchases);
		}
	}

	/** From now on, requests to this path (no query) answer this status and body. */
	public void override(String path, int status, String body) {
		Canned canned = new Canned();
		canned.status = status;
		canned.body = body;
		overrides.put(path, canned);
	}

	public void clearOverrides() {
		overrides.clear();
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

		Canned canned = overrides.get(path);
		if (canned != null) {
			send(exchange, canned.status, "text/plain; charset=utf-8", canned.body);
		} else if ("/audio/".equals(path)) {
			String xml = "50".equals(query.get("top")) ? topFeedsXml() : feedsXml;
			send(exchange, 200, "text/xml; charset=utf-8", xml.replace(HOST_PLACEHOLDER, host()));
		} else if ("/breakingnews".equals(path)) {
			send(exchange, 200, "application/json", breakingNews(query.get("feedId"), query.get("dir")));
		} else if ("/config.properties".equals(path)) {
			send(exchange, 200, "text/plain; charset=utf-8", config);
		} else if ("/purchase".equals(path)) {
			String sku = query.get("sku");
			if (sku == null || sku.length() == 0) {
				send(exchange, 400, "text/plain; charset=utf-8", "missing sku");
			} else {
				synchronized (purchases) {
					purchases.add(sku);
				}
				send(exchange, 200, "text/plain; charset=utf-8", "OK");
			}
		} else if (feedsByMount.containsKey(path)) {
			stream(exchange, feedsByMount.get(path).bitrate);
		} else {
			send(exchange, 404, "text/plain; charset=utf-8", "not found");
		}
	}

	/** The feeds with the most listeners, most first; equal counts keep file order. */
	private String topFeedsXml() {
		List<FeedBlock> sorted = new ArrayList<FeedBlock>(feeds);
		Collections.sort(sorted, new Comparator<FeedBlock>() {
			public int compare(FeedBlock lhs, FeedBlock rhs) {
				return Integer.compare(rhs.listeners, lhs.listeners);
			}
		});
		StringBuilder xml = new StringBuilder(feedsPrefix);
		for (int i = 0; i < sorted.size() && i < TOP_COUNT; i++) {
			if (i > 0) {
				xml.append("\n\t");
			}
			xml.append(sorted.get(i).xml);
		}
		return xml.append(feedsSuffix).toString();
	}

	/** Applies a vote when feedId and dir are given, then answers the whole list. */
	private String breakingNews(String feedId, String dir) {
		synchronized (breakingNews) {
			try {
				int delta = "up".equals(dir) ? 1 : ("down".equals(dir) ? -1 : 0);
				for (int i = 0; i < breakingNews.length() && feedId != null && delta != 0; i++) {
					JSONObject report = breakingNews.getJSONObject(i);
					if (feedId.equals(report.getString("feedId"))) {
						int votes = Integer.parseInt(report.getString("votes")) + delta;
						report.put("votes", String.valueOf(votes));
					}
				}
				return new JSONObject().put("BreakingNewsInfo", breakingNews).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Silent frames, 4 × (bitrate × 1250) bytes in all, about one second of audio
	 * (bitrate × 125 bytes) every 50 ms. A client that goes away just ends it.
	 */
	private void stream(HttpExchange exchange, int bitrate) {
		// A live relay sends the feed's audio until the listener leaves, but this one sends only
		// repeated silent frames and then ends. For example, bitrate 16 gives 2000-byte chunks and
		// 80000 bytes in all, which is 40 chunks and about 2 seconds of wall time.
		long total = 4L * bitrate * 1250;
		int chunkSize = bitrate * 125;
		byte[] chunk = new byte[chunkSize];
		long sent = 0;
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (sent < total) {
				int length = (int) Math.min(chunkSize, total - sent);
				for (int i = 0; i < length; i++) {
					chunk[i] = SILENT_FRAME[(int) ((sent + i) % SILENT_FRAME.length)];
				}
				out.write(chunk, 0, length);
				out.flush();
				sent += length;
				if (sent < total) {
					Thread.sleep(STREAM_PACE_MILLIS);
				}
			}
			out.close();
		} catch (IOException e) {
			// The client went away.
		} catch (InterruptedException e) {
			// The server is stopping.
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// -1 means no body at all, which 204 and 304 require.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(decode(name), decode(value));
			}
		}
		return query;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String attribute(String xml, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
		if (!m.find()) {
			throw new IllegalStateException("feeds.xml: feed without " + name);
		}
		return m.group(1);
	}

	private static String readResource(String name) {
		InputStream in = StandInServer.class.getResourceAsStream(name);
		if (in == null) {
			throw new IllegalStateException("Missing stand-in data file: " + name);
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Unreadable stand-in data file: " + name, e);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}
}
