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
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the music server: answers the app's "rdp2/v5.5/<name>.do" requests with XML computed from its own small catalogue and the accounts it keeps (its billing part answers unpaid unless a test marks an account paid), and serves the images, songs and update package that its replies link to.
 */
public class MusicServer {

	// Every request and file path holds this part; the screens re-host links from "rdp2" on.
	static final String PATH = "rdp2/v5.5/";
	static final String FILE_PATH = PATH + "file/";

	static final String CODE_OK = "000000";
	static final String CODE_UNKNOWN = "999999";
	// accounts: the login and register screens know the first two
	static final String CODE_RESET_FAIL = "000001";
	static final String CODE_UNREGISTERED = "000002";
	static final String CODE_WRONG_PASSWORD = "000003";
	static final String CODE_BAD_AUTHCODE = "000004";
	static final String CODE_TAKEN = "000005";
	static final String CODE_BAD_PARAM = "000006";
	// a signed request whose randkey does not match, or whose mdn has no account
	static final String CODE_BAD_SIGN = "100001";
	// nothing of what was asked for
	static final String CODE_NO_DATA = "200001";
	// billing: not paid, cancel of a service the account lacks, no colour-ring service
	static final String CODE_PAY_NEEDED = "300001";
	static final String CODE_NOT_ORDERED = "300002";
	static final String CODE_NOT_RING_USER = "301001";

	// The key the app shares with the server: passwords (DES) and request signatures (MD5).
	static final String DES_KEY = "mm2dravx";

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
	// search results and a singer's songs
	static final String SEARCH_GROUP = "G600";
	// the "like" radio, first in the column list; its songs are liked
	static final String FAVOURITE_RADIO = "G301";

	static final int ITEM_COUNT = 3;

	static final Album[] ALBUMS = {
		new Album("G501", "Morning Light", "Anna Reed", "album_morning", "2012-05-02 09:00:00"),
		new Album("G502", "City Rain", "The Lanterns", "album_city", "2012-05-06 10:30:00"),
		new Album("G503", "Open Road", "Tom Hale", "album_road", "2012-05-09 11:15:00"),
		new Album("G504", "Winter Tales", "Mia Stone", "album_winter", "2012-05-04 15:00:00"),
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
		new Song("600013", "G504", "Snowfall", "Mia Stone", "song_snow", "[00:00.00]Snowfall\n[00:01.50]White on the hills"),
		new Song("600014", "G504", "Fireside", "Mia Stone", "song_fire", "[00:00.00]Fireside\n[00:01.50]Warm hands and stories"),
	};

	static final Column[] COLUMNS = {
		new Column(RECOMMEND_GROUP, 0, "Recommended", "column_recommend", "2012-05-10 08:00:00",
				new String[] { "600001", "600005", "600009", "600002", "600006", "600010", "600012" }),
		new Column("G101", 0, "Hot songs", "column_hot", "2012-05-08 09:30:00",
				new String[] { "600006", "600001", "600011", "600007", "600003", "600008" }),
		new Column("G102", 0, "New songs", "column_new", "2012-05-09 10:00:00",
				new String[] { "600012", "600011", "600010", "600009" }),
		new Column(COLUMN_GROUP, 1, "Columns", "column_list", "2012-05-09 10:00:00",
				new String[] { FAVOURITE_RADIO, "G101", "G102", "G103", "G302" }),
		new Column("G103", 1, "Album picks", "column_albums", "2012-05-09 10:00:00",
				new String[] { "G504", "G501", "G503" }),
		new Column(FAVOURITE_RADIO, 2, "Favourite radio", "radio_favourite", "2012-05-07 11:00:00",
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
		new News("N004", "Mia Stone wins the new artist award", "news_award", "2012-05-05 20:00:00",
				"Mia Stone, whose first album Winter Tales came out this month, won the new artist award."),
	};

	static final Tone[] TONES = {
		new Tone("T001", "600001", "2"),
		new Tone("T002", "600005", "2"),
		new Tone("T003", "600009", "3"),
	};

	static final String[] HOT_WORDS = { "Sunrise", "Rain", "Anna Reed", "Highway", "The Lanterns", "Starlight" };

	static final String HELP_TEXT = "Browse the online tabs to find music, tap a song to play it, "
			+ "and use the menu to search, download or set a colour ring.";

	static final String MEMBER_NOTICE = "Common members (3 yuan a month) listen to every song online. "
			+ "VIP members (10 yuan a month) also get the online-music package free. "
			+ "A membership runs month by month until it is cancelled.";

	static final String COLOR_TONE_INFO = "The colour-ring service plays a song to your callers "
			+ "instead of the ring: 5 yuan a month. Order it?";

	// Order texts of the login reply, by key, as the My MiGu screens look them up.
	// Whole-song packages: "0" + pid is the offer of a row of the subscribe screen (5 yuan row 0,
	// 10 yuan row 1; the screen sends the key without its "0" as pid), the pid alone its cancel text.
	static final String[][] QQ_INFO = {
		{ "013", "Whole-song package: 5 yuan a month, download up to 20 songs a month." },
		{ "014", "Whole-song package: 10 yuan a month, download up to 50 songs a month." },
		{ "13", "Cancel the 5 yuan whole-song package? Downloads stop at once." },
		{ "14", "Cancel the 10 yuan whole-song package? Downloads stop at once." },
	};

	// Online-music package: "2" for a VIP member, else "0", then the order state.
	static final String[][] ORDER_INFO = {
		{ "00", "Online-music package: 5 yuan a month, stream every song without limits." },
		{ "01", "You have the online-music package (5 yuan a month). Cancel it to stop the fee." },
		{ "20", "As a VIP member you get the online-music package free of charge." },
		{ "21", "You have the online-music package free with your VIP membership." },
	};

	// Membership: present level then wanted level (0 none, 1 common, 2 VIP).
	static final String[][] MEMBER_INFO = {
		{ "01", "Common membership: 3 yuan a month, every song online." },
		{ "10", "Cancel your common membership? It ends at once." },
		{ "02", "VIP membership: 10 yuan a month, every song online and the online-music package free." },
		{ "20", "Cancel your VIP membership? It ends at once, and so does the free package." },
		{ "12", "Upgrade to VIP membership: 10 yuan a month instead of 3." },
	};

	// Ringtones are free; songs download under one price policy.
	static final String RINGTONE_PROMPT = "Free";
	static final String DOWNLOAD_PID = "1";
	static final String DOWNLOAD_POLICY = "2 yuan a song";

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

	// One request as the handlers see it.
	record Request(String name, Map<String, String> params, String body, String host, Headers headers) {}

	interface Handler {
		String reply(Request req);
	}

	private HttpServer mServer;
	private ExecutorService mExecutor;
	// One reply per request name.
	private final Map<String, Handler> mHandlers = new HashMap<String, Handler>();

	// One registered account and its services, as login replies report them.
	static final class Account {
		final String mUsername;
		final String mMdn;
		String mPassword;
		// "0" none, "1" common member, "2" VIP
		String mMember = "0";
		// whole-song package: "00" none, else its pid ("13", "14")
		String mQqOrder = "00";
		// online-music package "0" / "1"
		String mOrder = "0";
		// colour-ring service "0" / "1"
		String mColorTone = "0";
		// colour-ring tones and the default one's id
		final List<Tone> mTones = new ArrayList<Tone>();
		String mDefaultTone = null;

		Account(String username, String password, String mdn) {
			mUsername = username;
			mPassword = password;
			mMdn = mdn;
		}
	}

	// accounts by user name
	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	// the last auth code of each number
	private final Map<String, String> mAuthCodes = new HashMap<String, String>();
	// numbers a test marked paid
	private final Set<String> mPaid = new HashSet<String>();
	// the account of the last login: a request that carries no mdn (the tone list) is its
	private Account mSession = null;
	private final Random mRandom = new SecureRandom();

	private MusicServer() {
		mHandlers.put("init", this::replyInit);
		mHandlers.put("startup", this::replyStartup);
		// accounts
		mHandlers.put("authcode", this::replyAuthCode);
		mHandlers.put("register", this::replyRegister);
		mHandlers.put("resetpassword", this::replyResetPassword);
		mHandlers.put("login", this::replyLogin);
		// content
		mHandlers.put("song", this::replySong);
		mHandlers.put("columns", this::replyColumns);
		mHandlers.put("songs", this::replySongs);
		mHandlers.put("contents", this::replyContents);
		mHandlers.put("content", this::replyContent);
		mHandlers.put("search", this::replySearch);
		mHandlers.put("batchdownload", this::replyBatchDownload);
		mHandlers.put("sharelink", this::replyShareLink);
		mHandlers.put("text", this::replyText);
		mHandlers.put("colorring", this::replyColorRing);
		mHandlers.put("ringtone", this::replyRingtone);
		mHandlers.put("songdownload", this::replySongDownload);
		// billing and tones
		mHandlers.put("orderonlinemusic", req -> order(req, "the online-music package", a -> a.mOrder = "1"));
		mHandlers.put("cancelonlinemusic", req -> cancel(req, "the online-music package",
				a -> a.mOrder.equals("1"), a -> a.mOrder = "0"));
		mHandlers.put("orderwholesong", this::replyOrderWholeSong);
		mHandlers.put("cancelwholesong", req -> cancel(req, "the whole-song package",
				a -> !a.mQqOrder.equals("00"), a -> a.mQqOrder = "00"));
		mHandlers.put("member", this::replyMember);
		mHandlers.put("ordercolorring", req -> order(req, "the colour-ring service", this::startColorTone));
		mHandlers.put("setcolorring", this::replySetColorRing);
		mHandlers.put("tonelist", this::replyToneList);
		mHandlers.put("setdefaulttone", this::replySetDefaultTone);
		mHandlers.put("deletetone", this::replyDeleteTone);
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

	// Marks the number's account paid, so that its orders and song rights succeed. Only tests call it, in-process.
	public synchronized void markPaid(String mdn) {
		mPaid.add(mdn);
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
			Request req = new Request(nameOf(path), params, body, hostOf(ex), ex.getRequestHeaders());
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

	static News news(String contentid) {
		for (News n : NEWS) {
			if (n.contentid().equals(contentid)) {
				return n;
			}
		}
		return null;
	}

	// The colour-ring tone of a song, null when it has none.
	static Tone tone(String contentid) {
		for (Tone t : TONES) {
			if (t.contentid().equals(contentid)) {
				return t;
			}
		}
		return null;
	}

	static List<Song> songsWhere(Predicate<Song> test) {
		List<Song> list = new ArrayList<Song>();
		for (Song s : SONGS) {
			if (test.test(s)) {
				list.add(s);
			}
		}
		return list;
	}

	static List<Song> songs(String[] contentids) {
		List<Song> list = new ArrayList<Song>();
		for (String id : contentids) {
			list.add(song(id));
		}
		return list;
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
		// "1" offers the update, "2" forces it; the system property musicserver.update.flag sets it
		xml.tag("flag", System.getProperty("musicserver.update.flag", LATEST.flag()));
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
		// rating 3 to 5, from the content id
		xml.tag("point", String.valueOf(3 + Integer.parseInt(s.contentid()) % 3));
		xml.close("item");
	}

	// One song to play as SongItem and the player read it (<music>).
	static void musicItem(Xml xml, Request req, Song s) {
		xml.open("music");
		xml.tag("contentid", s.contentid());
		xml.tag("songname", s.name());
		xml.tag("singer", s.singer());
		xml.tag("album", album(s.groupcode()).title());
		xml.tag("img", imageLink(req, s.img()));
		xml.tag("durl1", songLink(req, s));
		xml.tag("durl2", songLink(req, s));
		xml.tag("lrc", s.lyric());
		xml.tag("like", Arrays.asList(column(FAVOURITE_RADIO).members()).contains(s.contentid()) ? "1" : "0");
		xml.close("music");
	}

	// One column, album or singer as MusicListColumnItem reads it.
	static void columnItem(Xml xml, String url, String title, int category, String img) {
		xml.open("item");
		xml.tag("url", url);
		xml.tag("title", title);
		xml.tag("category_type", String.valueOf(category));
		xml.tag("img", img);
		xml.close("item");
	}

	// A column's or an album's item: a column list opens as columns, the others as songs.
	static void groupItem(Xml xml, Request req, String groupcode) {
		Column c = column(groupcode);
		if (c != null) {
			columnItem(xml, link(req, c.category() == 1 ? "columns" : "songs", "groupcode", groupcode),
					c.title(), c.category(), imageLink(req, c.img()));
		} else {
			Album a = album(groupcode);
			columnItem(xml, link(req, "songs", "groupcode", groupcode), a.title(), 0, imageLink(req, a.img()));
		}
	}

	static String error(String code, String info) {
		return new Xml(code, info).toString();
	}

	static int intParam(Request req, String name, int def) {
		try {
			int value = Integer.parseInt(req.params().get(name));
			return value > 0 ? value : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// The page that pageno and itemcount ask for: pagecount, the list's group code, then the items.
	static <T> String replyPage(Request req, List<T> all, String groupcode, BiConsumer<Xml, T> item) {
		int count = intParam(req, "itemcount", ITEM_COUNT);
		long from = (long) (intParam(req, "pageno", 1) - 1) * count;
		if (from >= all.size()) {
			return error(CODE_NO_DATA, all.isEmpty() ? "Nothing found." : "There are no more items.");
		}
		Xml xml = new Xml(CODE_OK, "Success");
		xml.tag("pagecount", String.valueOf((all.size() + count - 1) / count));
		// before the items: the screens read the first "groupcode" as the list's
		xml.tag("groupcode", groupcode);
		for (T t : all.subList((int) from, (int) Math.min(all.size(), from + count))) {
			item.accept(xml, t);
		}
		return xml.toString();
	}

	// song (1002/5005): one song to play, the shape the player parses.
	String replySong(Request req) {
		Song s = song(req.params().get("contentid"));
		if (s == null) {
			return error(CODE_NO_DATA, "No such song.");
		}
		Xml xml = new Xml(CODE_OK, "Success");
		xml.tag("groupcode", req.params().getOrDefault("groupcode", s.groupcode()));
		musicItem(xml, req, s);
		return xml.toString();
	}

	// songs (1005/5008): a song list (column or album) as items, a radio as music, or a singer's songs.
	String replySongs(Request req) {
		String singer = req.params().get("singer");
		if (singer != null) {
			return replyPage(req, songsWhere(s -> s.singer().equals(singer)), SEARCH_GROUP,
					(xml, s) -> songItem(xml, req, s, SEARCH_GROUP));
		}
		String groupcode = req.params().get("groupcode");
		Column c = column(groupcode);
		if (c != null && c.category() == 2) {
			return replyPage(req, songs(c.members()), groupcode, (xml, s) -> musicItem(xml, req, s));
		} else if (c != null && c.category() == 0) {
			return replyPage(req, songs(c.members()), groupcode, (xml, s) -> songItem(xml, req, s, groupcode));
		} else if (album(groupcode) != null) {
			return replyPage(req, songsWhere(s -> s.groupcode().equals(groupcode)), groupcode,
					(xml, s) -> songItem(xml, req, s, groupcode));
		} else if (c != null) {
			return replyColumns(req);
		}
		return error(CODE_NO_DATA, "No such group: " + groupcode);
	}

	// columns (1003/5006): a column list, or the album list; a song list's code gives its songs.
	String replyColumns(Request req) {
		String groupcode = req.params().get("groupcode");
		Column c = column(groupcode);
		List<String> codes = new ArrayList<String>();
		if (ALBUM_GROUP.equals(groupcode)) {
			for (Album a : ALBUMS) {
				codes.add(a.groupcode());
			}
		} else if (c != null && c.category() == 1) {
			codes.addAll(Arrays.asList(c.members()));
		} else if (c != null || album(groupcode) != null) {
			return replySongs(req);
		} else {
			return error(CODE_NO_DATA, "No such group: " + groupcode);
		}
		return replyPage(req, codes, groupcode, (xml, code) -> groupItem(xml, req, code));
	}

	// contents (1006/5009): the news page, or a song page (the recommend page).
	String replyContents(Request req) {
		if (!NEWS_GROUP.equals(req.params().get("groupcode"))) {
			return replySongs(req);
		}
		return replyPage(req, Arrays.asList(NEWS), NEWS_GROUP, (xml, n) -> {
			xml.open("item");
			xml.tag("contentid", n.contentid());
			xml.tag("groupcode", NEWS_GROUP);
			xml.tag("title", n.title());
			xml.tag("img", imageLink(req, n.img()));
			xml.tag("publish_time", n.publishTime());
			xml.close("item");
		});
	}

	// content (1007/5010): one news item, also a banner's information page.
	String replyContent(Request req) {
		News n = news(req.params().get("contentid"));
		if (n == null) {
			return error(CODE_NO_DATA, "No such news item.");
		}
		Xml xml = new Xml(CODE_OK, "Success");
		xml.tag("groupcode", NEWS_GROUP);
		xml.tag("contentid", n.contentid());
		xml.tag("title", n.title());
		xml.tag("img", imageLink(req, n.img()));
		xml.tag("publish_time", n.publishTime());
		xml.tag("detail", n.text());
		return xml.toString();
	}

	// search (1010/5014): title = Base64 of the keyword; searchtype 1 song, 4 lyric (songs),
	// 2 singer, 3 album (columns).
	String replySearch(Request req) {
		String keyword;
		try {
			keyword = new String(Base64.getDecoder().decode(req.params().getOrDefault("title", "")),
					StandardCharsets.UTF_8).trim().toLowerCase(Locale.ROOT);
		} catch (IllegalArgumentException e) {
			keyword = "";
		}
		if (keyword.isEmpty()) {
			return error(CODE_BAD_PARAM, "Type a keyword to search for.");
		}
		String key = keyword;
		switch (req.params().getOrDefault("searchtype", "")) {
		case "1":
			return replyPage(req, songsWhere(s -> s.name().toLowerCase(Locale.ROOT).contains(key)), SEARCH_GROUP,
					(xml, s) -> songItem(xml, req, s, SEARCH_GROUP));
		case "4":
			return replyPage(req, songsWhere(s -> s.lyric().toLowerCase(Locale.ROOT).contains(key)), SEARCH_GROUP,
					(xml, s) -> songItem(xml, req, s, SEARCH_GROUP));
		case "2":
			Set<String> singers = new LinkedHashSet<String>();
			for (Song s : songsWhere(s -> s.singer().toLowerCase(Locale.ROOT).contains(key))) {
				singers.add(s.singer());
			}
			return replyPage(req, new ArrayList<String>(singers), SEARCH_GROUP, (xml, singer) -> columnItem(xml,
					link(req, "songs", "singer", singer), singer, 0,
					imageLink(req, songsWhere(s -> s.singer().equals(singer)).get(0).img())));
		case "3":
			List<String> albums = new ArrayList<String>();
			for (Album a : ALBUMS) {
				if (a.title().toLowerCase(Locale.ROOT).contains(key)) {
					albums.add(a.groupcode());
				}
			}
			return replyPage(req, albums, SEARCH_GROUP, (xml, code) -> groupItem(xml, req, code));
		default:
			return error(CODE_BAD_PARAM, "No such search type.");
		}
	}

	// batchdownload (1013/5017): the body holds the content ids joined by "|".
	String replyBatchDownload(Request req) {
		List<Song> list = new ArrayList<Song>();
		for (String id : req.body().split("\\|")) {
			Song s = song(id.trim());
			if (s != null) {
				list.add(s);
			}
		}
		if (list.isEmpty()) {
			return error(CODE_NO_DATA, "None of the chosen songs can be downloaded.");
		}
		Xml xml = new Xml(CODE_OK, list.size() + " songs, " + list.size() * songSize() / 1024 + " KB in all");
		xml.tag("pid", DOWNLOAD_PID);
		for (Song s : list) {
			xml.open("item");
			xml.tag("link", songLink(req, s));
			xml.tag("filename", songFile(s));
			xml.tag("singer", s.singer());
			xml.tag("size", String.valueOf(songSize()));
			xml.tag("contentid", s.contentid());
			xml.tag("groupcode", req.params().getOrDefault("groupcode", s.groupcode()));
			xml.close("item");
		}
		return xml.toString();
	}

	// sharelink (1031/5012): a link to the song on this server.
	String replyShareLink(Request req) {
		Song s = song(req.params().get("contentid"));
		if (s == null) {
			return error(CODE_NO_DATA, "No such song.");
		}
		return new Xml(CODE_OK, "Success")
				.tag("link", link(req, "song", "contentid", s.contentid(), "groupcode", s.groupcode())).toString();
	}

	// text (1040/5043): type "Help" or "constitution" (the member notice).
	String replyText(Request req) {
		String type = req.params().getOrDefault("type", "");
		if (type.equalsIgnoreCase("Help")) {
			return new Xml(CODE_OK, "Success").tag("title", "Help").tag("detail", HELP_TEXT).toString();
		} else if (type.equalsIgnoreCase("constitution")) {
			return new Xml(CODE_OK, "Success").tag("title", "Member notice").tag("detail", MEMBER_NOTICE).toString();
		}
		return error(CODE_NO_DATA, "No text of type " + type + ".");
	}

	// colorring (1032/5035): the song's colour-ring tone.
	String replyColorRing(Request req) {
		Song s = song(req.params().get("contentid"));
		Tone t = tone(req.params().get("contentid"));
		if (s == null || t == null) {
			return error(CODE_NO_DATA, "This song has no colour ring.");
		}
		return new Xml(CODE_OK, "Success").tag("summary", "Colour ring: " + s.name() + " by " + s.singer()
				+ ", " + t.price() + " yuan a month.").toString();
	}

	// ringtone (1034/5037) and songdownload (1046/5049): the song's file, the latter with its price policy.
	String replyRingtone(Request req) {
		return replyFile(req, false);
	}

	// With the pid of its policy it asks for the rights to the song: the signed account's, paid by a
	// test's markPaid or by a whole-song package.
	String replySongDownload(Request req) {
		String pid = req.params().get("pid");
		if (pid == null) {
			return replyFile(req, true);
		}
		Account a = signedAccount(req);
		if (!pid.equals(DOWNLOAD_PID)) {
			return refuse(CODE_BAD_PARAM, "No such price policy.");
		} else if (a == null) {
			return refuse(CODE_BAD_SIGN, "Log in to download songs.");
		} else if (!mPaid.contains(a.mMdn) && a.mQqOrder.equals("00")) {
			return refuse(CODE_PAY_NEEDED, "Payment is needed to download this song (" + DOWNLOAD_POLICY
					+ "), and none was made.");
		}
		return replyFile(req, true);
	}

	// refused rights: the reason also in validerrorinfo, where the download manager reads it
	static String refuse(String code, String why) {
		return new Xml(code, why).tag("validerrorinfo", why).toString();
	}

	String replyFile(Request req, boolean policy) {
		Song s = song(req.params().get("contentid"));
		if (s == null) {
			return error(CODE_NO_DATA, "No such song.");
		}
		Xml xml = new Xml(CODE_OK, "Success");
		xml.tag("songname", s.name());
		xml.tag("singer", s.singer());
		if (policy) {
			xml.open("policy").tag("pid", DOWNLOAD_PID).tag("pdes", DOWNLOAD_POLICY).close("policy");
		} else {
			xml.tag("prompt", RINGTONE_PROMPT);
		}
		xml.tag("durl", songLink(req, s));
		xml.tag("filename", songFile(s));
		xml.tag("filesize", String.valueOf(songSize()));
		xml.tag("contentid", s.contentid());
		xml.tag("groupcode", req.params().getOrDefault("groupcode", s.groupcode()));
		return xml.toString();
	}

	static String songFile(Song s) {
		return s.name() + ".wav";
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	static Account accountOf(Map<String, Account> accounts, String mdn) {
		for (Account a : accounts.values()) {
			if (a.mMdn.equals(mdn)) {
				return a;
			}
		}
		return null;
	}

	// authcode (5000): makes a code for the number and prints it (it stands in for the SMS).
	String replyAuthCode(Request req) {
		String mdn = req.params().get("mdn");
		if (isEmpty(mdn)) {
			return error(CODE_BAD_PARAM, "A phone number is needed.");
		}
		String code = String.format("%06d", mRandom.nextInt(1000000));
		mAuthCodes.put(mdn, code);
		System.out.println("MusicServer: auth code for " + mdn + ": " + code);
		return new Xml(CODE_OK, "The auth code was sent to " + mdn + " by SMS.").toString();
	}

	// register (5001): username, password (DES), code, mdn.
	String replyRegister(Request req) {
		String username = req.params().get("username");
		String password = decryptDES(req.params().get("password"));
		String mdn = req.params().get("mdn");
		if (isEmpty(username) || isEmpty(password) || isEmpty(mdn)) {
			return error(CODE_BAD_PARAM, "A user name, a password and a phone number are needed.");
		}
		if (mAccounts.containsKey(username)) {
			return error(CODE_TAKEN, "The user name " + username + " is taken.");
		}
		if (accountOf(mAccounts, mdn) != null) {
			return error(CODE_TAKEN, "The number " + mdn + " has an account already.");
		}
		if (!mAuthCodes.containsKey(mdn) || !mAuthCodes.get(mdn).equals(req.params().get("code"))) {
			return error(CODE_BAD_AUTHCODE, "The auth code is wrong.");
		}
		mAuthCodes.remove(mdn);
		mAccounts.put(username, new Account(username, password, mdn));
		return new Xml(CODE_OK, "Welcome, " + username + ".").toString();
	}

	// resetpassword (5002): code, password (DES), mdn.
	String replyResetPassword(Request req) {
		String mdn = req.params().get("mdn");
		String password = decryptDES(req.params().get("password"));
		Account a = accountOf(mAccounts, mdn);
		if (a == null) {
			return error(CODE_UNREGISTERED, "No account has the number " + mdn + "; register first.");
		}
		if (isEmpty(password) || !mAuthCodes.containsKey(mdn)
				|| !mAuthCodes.get(mdn).equals(req.params().get("code"))) {
			return error(CODE_RESET_FAIL, "The auth code is wrong; the password stays as it was.");
		}
		mAuthCodes.remove(mdn);
		a.mPassword = password;
		return new Xml(CODE_OK, "The password of " + a.mUsername + " was reset.").toString();
	}

	// login (5003): username, password (DES); the account's number, a session key and its services.
	String replyLogin(Request req) {
		Account a = mAccounts.get(req.params().get("username"));
		if (a == null) {
			return error(CODE_UNREGISTERED, "No such user; register first.");
		}
		if (!a.mPassword.equals(decryptDES(req.params().get("password")))) {
			return error(CODE_WRONG_PASSWORD, "Wrong user name or password.");
		}
		mSession = a;
		Xml xml = new Xml(CODE_OK, "Welcome back, " + a.mUsername + ".");
		xml.tag("mdn", a.mMdn);
		xml.tag("randomsessionkey", String.format("%016x", mRandom.nextLong()));
		xml.tag("member", a.mMember);
		xml.tag("qqorder", a.mQqOrder);
		xml.tag("order", a.mOrder);
		xml.tag("colortone", a.mColorTone);
		xml.tag("colortoneinfo", COLOR_TONE_INFO);
		orderList(xml, "qqinfo", QQ_INFO);
		orderList(xml, "orderinfo", ORDER_INFO);
		orderList(xml, "memberinfo", MEMBER_INFO);
		return xml.toString();
	}

	// <name><item><type/><orderinfo/></item>...</name>
	static void orderList(Xml xml, String name, String[][] texts) {
		xml.open(name);
		for (String[] t : texts) {
			xml.open("item").tag("type", t[0]).tag("orderinfo", t[1]).close("item");
		}
		xml.close(name);
	}

	// DES/ECB/PKCS5 of a Base64 text under the shared key; null when it does not decrypt.
	static String decryptDES(String base64) {
		if (base64 == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
			return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	static String md5Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// The account of a signed request (headers mdn, timestep, randkey = MD5 hex of mdn + timestep
	// [+ contentid] + key); null when the number has no account or the key does not match.
	Account signedAccount(Request req) {
		String mdn = req.headers().getFirst("mdn");
		String time = req.headers().getFirst("timestep");
		Account a = accountOf(mAccounts, mdn);
		if (a == null || time == null) {
			return null;
		}
		String key = md5Hex(mdn + time + req.params().getOrDefault("contentid", "") + DES_KEY);
		return key.equals(req.headers().getFirst("randkey")) ? a : null;
	}

	static String badSign() {
		return error(CODE_BAD_SIGN, "The request is not signed by a known account; log in again.");
	}

	// Orders a paid service: unpaid unless a test marked the account paid.
	String order(Request req, String service, Consumer<Account> change) {
		Account a = signedAccount(req);
		if (a == null) {
			return badSign();
		}
		if (!mPaid.contains(a.mMdn)) {
			return error(CODE_PAY_NEEDED, "Payment is needed to order " + service + ", and none was made.");
		}
		change.accept(a);
		return new Xml(CODE_OK, "You have ordered " + service + ".").toString();
	}

	// Cancels a service the account has.
	String cancel(Request req, String service, Predicate<Account> has, Consumer<Account> change) {
		Account a = signedAccount(req);
		if (a == null) {
			return badSign();
		}
		if (!has.test(a)) {
			return error(CODE_NOT_ORDERED, "You have not ordered " + service + ".");
		}
		change.accept(a);
		return new Xml(CODE_OK, "You have cancelled " + service + ".").toString();
	}

	// orderwholesong (1039/5042): pid is a package's offer key without its "0".
	String replyOrderWholeSong(Request req) {
		String pid = req.params().get("pid");
		for (String[] t : QQ_INFO) {
			if (t[0].equals("0" + pid)) {
				return order(req, "the whole-song package", a -> a.mQqOrder = pid);
			}
		}
		return error(CODE_BAD_PARAM, "No such whole-song package.");
	}

	// member (1041/5044): type pt / gj apply for common / VIP membership, qxpt / qxgj cancel it.
	String replyMember(Request req) {
		switch (req.params().getOrDefault("type", "")) {
		case "pt":
			return order(req, "common membership", a -> a.mMember = "1");
		case "gj":
			return order(req, "VIP membership", a -> a.mMember = "2");
		case "qxpt":
			return cancel(req, "common membership", a -> a.mMember.equals("1"), a -> a.mMember = "0");
		case "qxgj":
			return cancel(req, "VIP membership", a -> a.mMember.equals("2"), a -> a.mMember = "0");
		default:
			return error(CODE_BAD_PARAM, "No such membership.");
		}
	}

	// An account that gets the colour-ring service starts with the catalogue's tones.
	void startColorTone(Account a) {
		a.mColorTone = "1";
		if (a.mTones.isEmpty()) {
			a.mTones.addAll(Arrays.asList(TONES));
			a.mDefaultTone = TONES[0].toneid();
		}
	}

	// The signed account when it has the colour-ring service; else the answer to send.
	String toneCheck(Account a) {
		if (a == null) {
			return badSign();
		}
		return a.mColorTone.equals("1") ? null
				: error(CODE_NOT_RING_USER, "You have no colour-ring service; order it first.");
	}

	static Tone toneOf(Account a, String toneid) {
		for (Tone t : a.mTones) {
			if (t.toneid().equals(toneid)) {
				return t;
			}
		}
		return null;
	}

	// setcolorring (1033/5036): the song's tone joins the account's tones as the default.
	String replySetColorRing(Request req) {
		Account a = signedAccount(req);
		String answer = toneCheck(a);
		if (answer != null) {
			return answer;
		}
		Tone t = tone(req.params().get("contentid"));
		if (t == null) {
			return error(CODE_NO_DATA, "This song has no colour ring.");
		}
		if (toneOf(a, t.toneid()) == null) {
			a.mTones.add(t);
		}
		a.mDefaultTone = t.toneid();
		return new Xml(CODE_OK, "Your colour ring is now " + song(t.contentid()).name() + ".").toString();
	}

	// tonelist (1044/5047): the tones of the number's account, or of the last login (the request
	// carries no number).
	String replyToneList(Request req) {
		String mdn = req.headers().getFirst("mdn");
		Account a = mdn != null ? accountOf(mAccounts, mdn) : mSession;
		String answer = toneCheck(a);
		if (answer != null) {
			return answer;
		}
		Xml xml = new Xml(CODE_OK, "Success");
		for (Tone t : a.mTones) {
			Song s = song(t.contentid());
			xml.open("tone");
			xml.tag("toneid", t.toneid());
			xml.tag("title", s.name());
			xml.tag("des", s.singer() + ", " + t.price() + " yuan a month");
			xml.tag("isdefault", t.toneid().equals(a.mDefaultTone) ? "1" : "0");
			xml.close("tone");
		}
		return xml.toString();
	}

	// setdefaulttone (1042/5045) and deletetone (1043/5046): param toneid.
	String replySetDefaultTone(Request req) {
		return changeTone(req, false);
	}

	String replyDeleteTone(Request req) {
		return changeTone(req, true);
	}

	String changeTone(Request req, boolean delete) {
		Account a = signedAccount(req);
		String answer = toneCheck(a);
		if (answer != null) {
			return answer;
		}
		Tone t = toneOf(a, req.params().get("toneid"));
		if (t == null) {
			return error(CODE_NO_DATA, "You have no such tone.");
		}
		if (delete) {
			a.mTones.remove(t);
			if (t.toneid().equals(a.mDefaultTone)) {
				a.mDefaultTone = null;
			}
			return new Xml(CODE_OK, "The tone was deleted.").toString();
		}
		a.mDefaultTone = t.toneid();
		return new Xml(CODE_OK, "The tone is now your default.").toString();
	}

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
					sendRange(ex, "audio/x-wav", makeWav(freq, SONG_SECONDS));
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

	static final int WAV_RATE = 8000;
	static final int SONG_SECONDS = 3;

	// Bytes of a song's file: the header and 16-bit samples.
	static long songSize() {
		return 44 + 2L * WAV_RATE * SONG_SECONDS;
	}

	// 16-bit mono 8000 Hz PCM WAV of a sine tone.
	static byte[] makeWav(double freq, int seconds) {
		int rate = WAV_RATE;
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
			ZipEntry entry = new ZipEntry("version.txt");
			// a fixed time, so that the package is the same bytes at every request
			entry.setTime(0L);
			zip.putNextEntry(entry);
			zip.write((v.version() + "\n" + v.info() + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}
