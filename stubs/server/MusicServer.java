// Stand-in for the music server: answers the app's "rdp2/v5.5/<name>.do" requests with XML computed from its own small catalogue, and serves the images, songs and update package that its replies link to.
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MusicServer {

	// Every request and file path holds this part; the screens re-host links from "rdp2" on.
	static final String PATH = "rdp2/v5.5/";
	static final String FILE_PATH = PATH + "file/";

	static final String CODE_OK = "000000";
	static final String CODE_UNKNOWN = "999999";

	// ---- catalogue ----

	record Song(String contentid, String groupcode, String name, String singer, String img, String lyric) {}

	// category 0 = song list (members are content ids), 1 = column list (members are group codes),
	// 2 = radio (members are content ids).
	record Column(String groupcode, int category, String title, String img, String publishTime, String[] members) {}

	// Songs of an album are the songs with the album's group code.
	record Album(String groupcode, String title, String singer, String img, String publishTime) {}

	record News(String contentid, String title, String img, String publishTime, String text) {}

	record Tone(String toneid, String contentid, String price) {}

	// Tab of the online home: category_type as MusicOnlineMusicActivity reads it, and the reply it opens.
	record Tab(int category, String title, String name, String groupcode) {}

	// Banner of the recommend tab; ref is what the content type points at (content id, news id,
	// group code or image name).
	record Banner(int contentType, String title, String img, String ref) {}

	record Version(String version, String info, String flag) {}

	static final String RECOMMEND_GROUP = "G100";
	static final String COLUMN_GROUP = "G200";
	static final String NEWS_GROUP = "G400";
	static final String ALBUM_GROUP = "G500";

	static final int ITEM_COUNT = 5;

	static final Album[] ALBUMS = {
		new Album("G501", "Morning Light", "Anna Reed", "album_morning", "2012-05-02 09:00:00"),
		new Album("G502", "City Rain", "The Lanterns", "album_city", "2012-05-06 10:30:00"),
		new Album("G503", "Open Road", "Tom Hale", "album_road", "2012-05-09 11:15:00"),
	};

	static final Song[] SONGS = {
		new Song("600001", "G501", "Sunrise", "Anna Reed", "song_sunrise", "[00:00.00]Sunrise\n[00:01.50]The sky turns gold"),
		new Song("600002", "G501", "Blue Window", "Anna Reed", "song_blue", "[00:00.00]Blue Window\n[00:01.50]I watch the street below"),
		new Song("600003", "G501", "Paper Boats", "Anna Reed", "song_boats", "[00:00.00]Paper Boats\n[00:01.50]They float away"),
		new Song("600004", "G501", "Quiet Hours", "Anna Reed", "song_quiet", "[00:00.00]Quiet Hours\n[00:01.50]Nobody calls"),
		new Song("600005", "G502", "Rain on Glass", "The Lanterns", "song_rain", "[00:00.00]Rain on Glass\n[00:01.50]Drops keep time"),
		new Song("600006", "G502", "Neon Street", "The Lanterns", "song_neon", "[00:00.00]Neon Street\n[00:01.50]Lights all night"),
		new Song("600007", "G502", "Last Train", "The Lanterns", "song_train", "[00:00.00]Last Train\n[00:01.50]Run to the platform"),
		new Song("600008", "G502", "Umbrella", "The Lanterns", "song_umbrella", "[00:00.00]Umbrella\n[00:01.50]Stay close to me"),
		new Song("600009", "G503", "Highway Song", "Tom Hale", "song_highway", "[00:00.00]Highway Song\n[00:01.50]Miles behind us"),
		new Song("600010", "G503", "Desert Wind", "Tom Hale", "song_desert", "[00:00.00]Desert Wind\n[00:01.50]Sand in the air"),
		new Song("600011", "G503", "Home Again", "Tom Hale", "song_home", "[00:00.00]Home Again\n[00:01.50]The door is open"),
		new Song("600012", "G503", "Starlight", "Tom Hale", "song_star", "[00:00.00]Starlight\n[00:01.50]Sleep under the sky"),
	};

	static final Column[] COLUMNS = {
		new Column(RECOMMEND_GROUP, 0, "Recommended", "column_recommend", "2012-05-10 08:00:00",
				new String[] { "600001", "600005", "600009", "600002", "600006", "600010", "600012" }),
		new Column("G101", 0, "Hot songs", "column_hot", "2012-05-08 09:30:00",
				new String[] { "600006", "600001", "600011", "600007", "600003", "600008" }),
		new Column("G102", 0, "New songs", "column_new", "2012-05-09 10:00:00",
				new String[] { "600012", "600011", "600010", "600009" }),
		new Column(COLUMN_GROUP, 1, "Columns", "column_list", "2012-05-09 10:00:00",
				new String[] { "G101", "G102", "G301", "G302" }),
		new Column("G301", 2, "Favourite radio", "radio_favourite", "2012-05-07 11:00:00",
				new String[] { "600002", "600004", "600008" }),
		new Column("G302", 2, "Pop radio", "radio_pop", "2012-05-07 11:00:00",
				new String[] { "600005", "600006", "600007", "600001" }),
	};

	static final News[] NEWS = {
		new News("N001", "Anna Reed announces a summer tour", "news_tour", "2012-05-10 09:00:00",
				"Anna Reed will play ten cities this summer, starting in June."),
		new News("N002", "The Lanterns release City Rain", "news_release", "2012-05-06 10:30:00",
				"The new album City Rain is out now with eight new songs."),
		new News("N003", "Tom Hale on writing Open Road", "news_interview", "2012-05-09 11:15:00",
				"Tom Hale talks about the long drives behind his new album."),
	};

	static final Tone[] TONES = {
		new Tone("T001", "600001", "2"),
		new Tone("T002", "600005", "2"),
		new Tone("T003", "600009", "3"),
	};

	static final String[] HOT_WORDS = { "Sunrise", "Rain", "Anna Reed", "Highway", "The Lanterns", "Starlight" };

	static final String HELP_TEXT = "Browse the online tabs to find music, tap a song to play it, "
			+ "and use the menu to search, download or set a colour ring.";

	static final Version LATEST = new Version("2.0", "Version 2.0: faster start-up and a new player screen.", "1");

	static final Tab[] TABS = {
		new Tab(0, "Recommend", "contents", RECOMMEND_GROUP),
		new Tab(1, "Columns", "columns", COLUMN_GROUP),
		new Tab(2, "News", "contents", NEWS_GROUP),
		new Tab(4, "Albums", "columns", ALBUM_GROUP),
	};

	static final Banner[] BANNERS = {
		new Banner(1, "Play Sunrise", "banner_song", "600001"),
		new Banner(2, "Summer tour", "banner_news", "N001"),
		new Banner(3, "Now playing: Rain on Glass", "banner_player", "600005"),
		new Banner(4, "Hot songs", "banner_songs", "G101"),
		new Banner(5, "Music news", "banner_newslist", NEWS_GROUP),
		new Banner(6, "All columns", "banner_columns", COLUMN_GROUP),
		new Banner(7, "Poster", "banner_poster", "poster"),
	};

	// ---- server ----

	// One request as the handlers see it.
	record Request(String name, Map<String, String> params, String body, String host) {}

	interface Handler {
		String reply(Request req);
	}

	private HttpServer mServer;
	private ExecutorService mExecutor;
	// One reply per request name.
	private final Map<String, Handler> mHandlers = new HashMap<String, Handler>();

	private MusicServer() {
		mHandlers.put("init", this::replyInit);
		mHandlers.put("startup", this::replyStartup);
	}

	public static MusicServer start(int port) throws IOException {
		MusicServer server = new MusicServer();
		server.mServer = HttpServer.create(new InetSocketAddress(port), 0);
		server.mServer.createContext("/", server::handle);
		server.mExecutor = Executors.newCachedThreadPool();
		server.mServer.setExecutor(server.mExecutor);
		server.mServer.start();
		return server;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
		MusicServer server = start(port);
		System.out.println("MusicServer listening on port " + server.getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// A WAP proxy sends the absolute URI; the path is read the same way.
			URI uri = ex.getRequestURI();
			String path = uri.getRawPath() == null ? "" : uri.getRawPath();
			System.out.println("MusicServer: " + ex.getRequestMethod() + " " + uri);
			int pos = path.indexOf(FILE_PATH);
			if (pos >= 0) {
				sendFile(ex, path.substring(pos + FILE_PATH.length()));
				return;
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseParams(uri.getRawQuery(), params);
			String body = readBody(ex.getRequestBody());
			if (body.contains("=")) {
				Map<String, String> bodyParams = new LinkedHashMap<String, String>();
				parseParams(body, bodyParams);
				for (Map.Entry<String, String> e : bodyParams.entrySet()) {
					params.putIfAbsent(e.getKey(), e.getValue());
				}
			}
			Request req = new Request(nameOf(path), params, body, hostOf(ex));
			Handler handler = mHandlers.get(req.name());
			String xml;
			// Replies may read and change the server's state, one at a time.
			synchronized (this) {
				xml = handler != null ? handler.reply(req) : replyUnknown(req);
			}
			send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	// "rdp2/v5.5/<name>.do" -> name; any other path is its own (unknown) name.
	static String nameOf(String path) {
		int pos = path.indexOf(PATH);
		String name = pos >= 0 ? path.substring(pos + PATH.length()) : path;
		if (name.endsWith(".do")) {
			name = name.substring(0, name.length() - 3);
		}
		return name;
	}

	// Links go back to the host the client asked for.
	private String hostOf(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) {
			host = ex.getRequestURI().getRawAuthority();
		}
		if (host == null || host.isEmpty()) {
			host = "localhost:" + getPort();
		}
		return host;
	}

	// Pairs split on "&" and also on a second "?" (a param appended to a link that has a query).
	static void parseParams(String raw, Map<String, String> params) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("[&?]")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			params.put(decode(key), decode(value));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String readBody(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.flush();
	}

	// ---- links ----

	// Absolute link to a request on this server.
	static String link(Request req, String name, String... params) {
		StringBuilder sb = new StringBuilder("http://" + req.host() + "/" + PATH + name + ".do");
		for (int i = 0; i + 1 < params.length; i += 2) {
			sb.append(i == 0 ? '?' : '&');
			sb.append(encode(params[i])).append('=').append(encode(params[i + 1]));
		}
		return sb.toString();
	}

	static String fileLink(Request req, String file) {
		return "http://" + req.host() + "/" + FILE_PATH + file;
	}

	static String imageLink(Request req, String img) {
		return fileLink(req, "img/" + img + ".png");
	}

	static String songLink(Request req, Song song) {
		return fileLink(req, "song/" + song.contentid() + ".wav");
	}

	static String updateFile(Version v) {
		return "MobileMusic_" + v.version() + ".apk";
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	// ---- catalogue look-ups ----

	static Song song(String contentid) {
		for (Song s : SONGS) {
			if (s.contentid().equals(contentid)) {
				return s;
			}
		}
		return null;
	}

	static Album album(String groupcode) {
		for (Album a : ALBUMS) {
			if (a.groupcode().equals(groupcode)) {
				return a;
			}
		}
		return null;
	}

	static Column column(String groupcode) {
		for (Column c : COLUMNS) {
			if (c.groupcode().equals(groupcode)) {
				return c;
			}
		}
		return null;
	}

	// Publish time of every group the app caches: columns, albums, the news and album groups.
	static Map<String, String> publishTimes() {
		Map<String, String> times = new LinkedHashMap<String, String>();
		for (Column c : COLUMNS) {
			times.put(c.groupcode(), c.publishTime());
		}
		String latestAlbum = "";
		for (Album a : ALBUMS) {
			times.put(a.groupcode(), a.publishTime());
			latestAlbum = later(latestAlbum, a.publishTime());
		}
		times.put(ALBUM_GROUP, latestAlbum);
		String latestNews = "";
		for (News n : NEWS) {
			latestNews = later(latestNews, n.publishTime());
		}
		times.put(NEWS_GROUP, latestNews);
		return times;
	}

	static String later(String a, String b) {
		return a.compareTo(b) >= 0 ? a : b;
	}

	static boolean isImage(String img) {
		for (Song s : SONGS) {
			if (s.img().equals(img)) {
				return true;
			}
		}
		for (Album a : ALBUMS) {
			if (a.img().equals(img)) {
				return true;
			}
		}
		for (Column c : COLUMNS) {
			if (c.img().equals(img)) {
				return true;
			}
		}
		for (News n : NEWS) {
			if (n.img().equals(img)) {
				return true;
			}
		}
		for (Banner b : BANNERS) {
			if (b.img().equals(img) || (b.contentType() == 7 && b.ref().equals(img))) {
				return true;
			}
		}
		return false;
	}

	// ---- replies ----

	// <response><code>..</code><info>..</info> ... </response>
	static final class Xml {
		private final StringBuilder mSb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");

		Xml(String code, String info) {
			tag("code", code);
			tag("info", info);
		}

		Xml tag(String name, String value) {
			mSb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
			return this;
		}

		Xml open(String name) {
			mSb.append('<').append(name).append('>');
			return this;
		}

		Xml open(String name, String attr, String value) {
			mSb.append('<').append(name).append(' ').append(attr).append("=\"").append(escape(value)).append("\">");
			return this;
		}

		Xml close(String name) {
			mSb.append("</").append(name).append('>');
			return this;
		}

		@Override
		public String toString() {
			return mSb + "</response>";
		}

		static String escape(String s) {
			if (s == null) {
				return "";
			}
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}

	String replyUnknown(Request req) {
		return new Xml(CODE_UNKNOWN, "Unknown request: " + req.name()).toString();
	}

	// init (1000/5004): tabs, banners and the server parameters.
	String replyInit(Request req) {
		Xml xml = new Xml(CODE_OK, "Success");
		xml.tag("itemcount", String.valueOf(ITEM_COUNT));
		xml.tag("searchinfo", String.join("|", HOT_WORDS));
		xml.open("list", "category", "0");
		for (Tab t : TABS) {
			xml.open("item");
			xml.tag("category_type", String.valueOf(t.category()));
			xml.tag("url", link(req, t.name(), "groupcode", t.groupcode()));
			xml.tag("title", t.title());
			xml.close("item");
		}
		xml.close("list");
		xml.open("list", "category", "1");
		for (Banner b : BANNERS) {
			xml.open("item");
			xml.tag("img", imageLink(req, b.img()));
			xml.tag("groupcode", bannerGroup(b));
			xml.tag("content_type", String.valueOf(b.contentType()));
			xml.tag("url", bannerLink(req, b));
			xml.tag("title", b.title());
			xml.close("item");
		}
		xml.close("list");
		return xml.toString();
	}

	// Group the banner's target belongs to.
	static String bannerGroup(Banner b) {
		switch (b.contentType()) {
		case 1:
		case 3:
			return song(b.ref()).groupcode();
		case 2:
			return NEWS_GROUP;
		case 7:
			return RECOMMEND_GROUP;
		default:
			return b.ref();
		}
	}

	// Where the banner leads, as MusicOnlineMusicRcommendActivity opens it.
	static String bannerLink(Request req, Banner b) {
		switch (b.contentType()) {
		case 1:
		case 3:
			// a song to play
			return link(req, "song", "contentid", b.ref(), "groupcode", song(b.ref()).groupcode());
		case 2:
			// one news item
			return link(req, "content", "contentid", b.ref(), "groupcode", NEWS_GROUP);
		case 4:
			// a song list
			return link(req, "songs", "groupcode", b.ref());
		case 5:
			// the news list
			return link(req, "contents", "groupcode", b.ref());
		case 6:
			// a column list
			return link(req, "columns", "groupcode", b.ref());
		default:
			// a page the phone's browser opens
			return imageLink(req, b.ref());
		}
	}

	// startup (1008/5011): update info, cache publish times, the recommended songs.
	String replyStartup(Request req) {
		Xml xml = new Xml(CODE_OK, "Success");
		xml.tag("updateversion", LATEST.version());
		xml.tag("updateinfo", LATEST.info());
		xml.tag("updateurl", fileLink(req, "update/" + updateFile(LATEST)));
		xml.tag("flag", LATEST.flag());
		// Cache items come before the song items, so a lookup of every "item" meets them first.
		xml.open("cachelist");
		for (Map.Entry<String, String> e : publishTimes().entrySet()) {
			xml.open("item");
			xml.tag("groupcode", e.getKey());
			xml.tag("publish_time", e.getValue());
			xml.close("item");
		}
		xml.close("cachelist");
		Column recommend = column(RECOMMEND_GROUP);
		xml.open("musiclist", "groupcode", recommend.groupcode());
		for (String id : recommend.members()) {
			songItem(xml, req, song(id), recommend.groupcode());
		}
		xml.close("musiclist");
		return xml.toString();
	}

	// One song as a SongListItem reads it, in the group it is listed in.
	static void songItem(Xml xml, Request req, Song s, String groupcode) {
		xml.open("item");
		xml.tag("contentid", s.contentid());
		xml.tag("groupcode", groupcode);
		xml.tag("songname", s.name());
		xml.tag("title", s.name());
		xml.tag("singer", s.singer());
		xml.tag("album", album(s.groupcode()).title());
		xml.tag("img", imageLink(req, s.img()));
		xml.tag("url", songLink(req, s));
		xml.close("item");
	}

	// ---- files ----

	// "img/<name>.png", "song/<contentid>.wav", "update/<file>.apk"
	private void sendFile(HttpExchange ex, String file) throws IOException {
		if (file.startsWith("img/") && file.endsWith(".png")) {
			String img = file.substring(4, file.length() - 4);
			if (isImage(img)) {
				sendRange(ex, "image/png", makePng(img));
				return;
			}
		} else if (file.startsWith("song/") && file.endsWith(".wav")) {
			String id = file.substring(5, file.length() - 4);
			for (int i = 0; i < SONGS.length; i++) {
				if (SONGS[i].contentid().equals(id)) {
					// each song its own pitch, a semitone apart from A3
					double freq = 220.0 * Math.pow(2, i / 12.0);
					sendRange(ex, "audio/x-wav", makeWav(freq, 3));
					return;
				}
			}
		} else if (file.equals("update/" + updateFile(LATEST))) {
			sendRange(ex, "application/vnd.android.package-archive", makePackage(LATEST));
			return;
		}
		send(ex, 404, "text/plain; charset=UTF-8", ("No such file: " + file).getBytes(StandardCharsets.UTF_8));
	}

	// The file, or with "Range: bytes=<from>-" (a download going on from its part file) the rest of it (206).
	static void sendRange(HttpExchange ex, String type, byte[] data) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.matches("bytes=\\d+-")) {
			send(ex, 200, type, data);
			return;
		}
		int from = Integer.parseInt(range.substring(6, range.length() - 1));
		if (from >= data.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(ex, 416, type, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		send(ex, 206, type, java.util.Arrays.copyOfRange(data, from, data.length));
	}

	// Solid colour from the image name; banners are wide.
	static byte[] makePng(String img) throws IOException {
		boolean banner = img.startsWith("banner_");
		int w = banner ? 240 : 96;
		int h = 96;
		float hue = (img.hashCode() & 0xffff) / 65536f;
		Color color = Color.getHSBColor(hue, 0.5f, 0.85f);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// 16-bit mono 8000 Hz PCM WAV of a sine tone.
	static byte[] makeWav(double freq, int seconds) {
		int rate = 8000;
		int samples = rate * seconds;
		int dataLen = samples * 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataLen);
		writeAscii(out, "RIFF");
		writeLe(out, 36 + dataLen, 4);
		writeAscii(out, "WAVE");
		writeAscii(out, "fmt ");
		writeLe(out, 16, 4);
		writeLe(out, 1, 2); // PCM
		writeLe(out, 1, 2); // mono
		writeLe(out, rate, 4);
		writeLe(out, rate * 2, 4); // bytes a second
		writeLe(out, 2, 2); // bytes a frame
		writeLe(out, 16, 2); // bits a sample
		writeAscii(out, "data");
		writeLe(out, dataLen, 4);
		for (int i = 0; i < samples; i++) {
			int v = (int) (Math.sin(2 * Math.PI * freq * i / rate) * 8000);
			writeLe(out, v, 2);
		}
		return out.toByteArray();
	}

	static void writeAscii(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
	}

	static void writeLe(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((v >> (8 * i)) & 0xff);
		}
	}

	// The update package: a zip, as an APK is, holding the version and its notes.
	static byte[] makePackage(Version v) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write((v.version() + "\n" + v.info() + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}
