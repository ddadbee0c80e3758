/*
 * Checks XMLParser's lookups on replies fetched from a local MusicServer, and on XML written out
 * in the test. One server is started on a free port before the class runs and is stopped after it,
 * and every test that calls fetch reads from it. fetch reads the whole reply into a byte array,
 * and each parser is built from those bytes. The lookups tested are: text by tag, attribute by
 * tag, lists of typed items chosen by an attribute or by position, and the order-info list.
 * Lookups that match nothing return null rather than an empty list.
 */
package com.cylevia.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cylevia.lib.http.item.AdListItem;
import com.cylevia.lib.http.item.OrderInfoItem;
import com.cylevia.lib.http.item.SongListItem;
import com.cylevia.lib.http.item.TabItem;
import com.cylevia.lib.http.item.UpdateCacheDataItem;

import server.MusicServer;

/**
 * XMLParser's lookups on real replies of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {
	private static MusicServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and getPort gives the one it chose, which fetch
		// puts in its URLs.
		sServer = MusicServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	private static XMLParser fetch(String name) throws Exception {
		InputStream in = new URL("http://localhost:" + sServer.getPort() + "/rdp2/v5.5/" + name + ".do").openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads to end of stream, so the parser always gets the complete document.
		in.transferTo(out);
		in.close();
		return new XMLParser(out.toByteArray());
	}

	@Test
	public void initReplyGivesTabsAndBannersByListCategory() throws Exception {
		XMLParser xml = fetch("init");
		assertEquals("000000", xml.getValueByTag("code"));
		// Chooses the list element whose category attribute is "0" and maps its item children to
		// TabItem; category "1" gives the banners, and a category with no list gives null.
		List<TabItem> tabs = xml.getListByTagsAndAttributeID("list", "category", "0", "item", TabItem.class);
		assertEquals("0", tabs.get(0).category_type);
		assertTrue(tabs.get(0).url.contains("rdp2"));
		List<AdListItem> banners = xml.getListByTagsAndAttributeID("list", "category", "1", "item", AdListItem.class);
		assertEquals("1", banners.get(0).content_type);
		assertTrue(banners.get(0).img.endsWith(".png"));
		assertNull(xml.getListByTagsAndAttributeID("list", "category", "9", "item", TabItem.class));
		assertNull(xml.getValueByTag("nosuchtag"));
	}

	@Test
	public void startupReplyGivesMusicListAndCacheTimes() throws Exception {
		XMLParser xml = fetch("startup");
		List<SongListItem> songs = xml.getListByTagsAndID("musiclist", "item", 0, SongListItem.class);
		assertTrue(songs.size() > 0);
		assertTrue(songs.get(0).contentid.length() > 0);
		// Every song carries the groupcode attribute of its enclosing musiclist element.
		assertEquals(xml.getAttributeByTag("musiclist", "groupcode"), songs.get(0).groupcode);
		assertNull(xml.getAttributeByTag("musiclist", "nosuch"));
		List<UpdateCacheDataItem> cache = xml.getListByTagAndAttribute("item", UpdateCacheDataItem.class);
		assertTrue(cache.get(0).publish_time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void orderInfoTakesTheParentsOwnItemsAndBadXmlHasNoRoot() {
		XMLParser xml = new XMLParser(("<response><orderinfo><item><type>3</type><orderinfo>whole song</orderinfo></item>"
				+ "</orderinfo><qqinfo/></response>").getBytes());
		// Only items directly under the outer orderinfo count; the orderinfo inside the item fills
		// that item's field, so the result has one entry.
		List<OrderInfoItem> items = xml.getListForOrderInfo("orderinfo", "item", OrderInfoItem.class);
		assertEquals(1, items.size());
		assertEquals("whole song", items.get(0).orderinfo);
		// An element with no item children gives null, not an empty list.
		assertNull(xml.getListForOrderInfo("qqinfo", "item", OrderInfoItem.class));
		// A truncated document leaves the parser without a root.
		assertNull(new XMLParser("<response><code>".getBytes()).getRoot());
	}
}
