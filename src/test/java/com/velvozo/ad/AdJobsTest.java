/*
 * Robolectric tests that run the ad library against a local HttpServer set as the JVM's HTTP and
 * HTTPS proxy. Because of the proxy, the library's absolute URLs reach this server and are
 * recorded as full request URIs. Each test sets replies by path in answers, starts some work, then
 * uses await to idle the main looper until callbacks or requests appear. It then checks recorded
 * URLs, parsed fields, started intents and clipboard handling. setUp must run first to set the
 * proxy properties and build the activity, and tearDown undoes both.
 */
package com.velvozo.ad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdNativeListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of ../shared/JOBS.md, with the code's own hosts served by a local HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

	/**
	 * Canned reply for a bannerType 9 item. The NativeAd getters must return its bannerContent
	 * fields, and its impTarck path /imp is the impression request the first test waits for.
	 */
	private static final String NATIVE_AD = "{\"result\":\"1\",\"p\":\"0\",\"item\":{\"bannerType\":9,"
			+ "\"bannerUrl\":\"http://adv.example/landing\",\"impTarck\":\"http://t.adserver.example/imp\",\"P\":\"12:34\","
			+ "\"bannerContent\":{\"title\":\"Title\",\"content\":\"Body\",\"advertiser\":\"Shop\",\"button_text\":\"Go\","
			+ "\"image\":\"http://t.adserver.example/cover.png\"}}}";

	private HttpServer server;
	/**
	 * The server's handler thread appends every request URI in arrival order while the test thread
	 * reads, hence a concurrent list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Maps a request path to {status, body bytes}; the server thread reads it while tests write
	 * it.
	 */
	private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			// Replies are matched by path alone, so query strings are ignored; an unknown path
			// gets status 200 with an empty body.
			Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {200, new byte[0]});
			byte[] body = (byte[]) answer[1];
			// A length of -1 tells HttpExchange to send no body at all, which is how the empty
			// default reply and the error replies go out.
			exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// https goes to the same proxy too, which answers no tunnel: the trackers fail here, and nothing leaves the machine
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		// The activity is built after the proxy is set, so every connection made from it goes
		// through the server.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// These are JVM-wide properties, so they are cleared to keep them from leaking into later
		// tests in the same process.
		for (String scheme : new String[] {"http", "https"}) {
			System.clearProperty(scheme + ".proxyHost");
			System.clearProperty(scheme + ".proxyPort");
		}
		server.stop(0);
	}

	private void answer(String path, int status, String body) {
		answers.put(path, new Object[] {status, body.getBytes(StandardCharsets.UTF_8)});
	}

	/**
	 * Returns the first recorded URL that contains part, or null if no such request has arrived
	 * yet.
	 */
	private String request(String part) {
		for (String url : requests) {
			if (url.contains(part)) {
				return url;
			}
		}
		return null;
	}

	/** Idles the main looper until done holds, for at most ten seconds. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// Idling the main looper lets AsyncTask onPostExecute and Handler messages run on the test
		// thread; the final assert fails the test if the deadline passes.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Records each callback in a field that the await conditions poll.
	 */
	private static class NativeListener implements AdNativeListener {
		NativeAd result;
		String fbNativeId;
		boolean failed;
		boolean clicked;

		public void onNativeAdResult(NativeAd ad) { result = ad; }
		public void onNativeAdOnFailed() { failed = true; }
		public void onNativeAdClick() { clicked = true; }
		public void getFBNativeID(String id) { fbNativeId = id; }
	}

	/**
	 * The reply is registered before the ad is created so the request finds it. The listener is
	 * set before the id, and the tests call nothing after setAdID, so the load they wait on starts
	 * from these calls.
	 */
	private NativeListener loadNativeAd(String json) {
		answer("/adserver/app.json", 200, json);
		NativeListener listener = new NativeListener();
		NativeAd ad = new NativeAd(activity);
		ad.setOnNativeListener(listener);
		ad.setAdID("77");
		return listener;
	}

	@Test
	public void nativeAdAnswersItsContentAndSendsTheImpression() throws Exception {
		NativeListener listener = loadNativeAd(NATIVE_AD);
		await(() -> listener.result != null && request("/imp") != null);
		String adRequest = request("/adserver/app.json");
		// The zone parameter z carries the id 77 given to setAdID, followed by device parameters
		// such as lat, v and tcn.
		assertTrue(adRequest, adRequest.startsWith("http://serve.bannerhub.example/adserver/app.json?z=77&adid="));
		assertTrue(adRequest, adRequest.contains("&lat=") && adRequest.contains("&v=1.2.4&") && adRequest.contains("&tcn="));
		NativeAd ad = listener.result;
		assertEquals("Title", ad.getAdTitle());
		assertEquals("Body", ad.getAdContent());
		assertEquals("Shop", ad.getAdvertiser());
		assertEquals("Go", ad.getAdButtonText());
		assertEquals("http://t.adserver.example/cover.png", ad.getAdCoverImage());
	}

	@Test
	public void nativeAdHandsOnFacebookIdsAndFailsOtherTypes() throws Exception {
		// A bannerType 8 item with mediaType "FB Native" passes its string bannerContent to
		// getFBNativeID rather than to onNativeAdResult.
		NativeListener fb = loadNativeAd("{\"item\":{\"bannerType\":8,\"mediaType\":\"FB Native\",\"bannerContent\":\"123_456\",\"P\":\"1:2\"}}");
		await(() -> fb.fbNativeId != null);
		assertEquals("123_456", fb.fbNativeId);

		// A bannerType 3 item is not a native ad, so the load reports failure.
		NativeListener banner = loadNativeAd("{\"item\":{\"bannerType\":3,\"bannerContent\":\"http://x/b.png\",\"P\":\"1:2\"}}");
		await(() -> banner.failed);
		NativeListener empty = loadNativeAd("{\"result\":\"0\"}");
		await(() -> empty.failed);
		assertNull(empty.result);
		NativeListener down = loadNativeAd("");
		// The 500 replaces the empty 200 right after the load starts; the test expects failure
		// whichever of the two replies the request meets.
		answer("/adserver/app.json", 500, "");
		await(() -> down.failed);
	}

	@Test
	public void coverImageIsShownInTheImageView() throws Exception {
		// A 3 by 2 image encoded to PNG in memory; checking these sizes on the displayed bitmap
		// proves the downloaded bytes were decoded into the view.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Written into answers directly because the body is binary, while answer only takes a
		// String.
		answers.put("/cover.png", new Object[] {200, png.toByteArray()});
		ImageView view = new ImageView(activity);
		new NativeAd(activity).downloadAndDisplayImage("http://t.adserver.example/cover.png", view);
		await(() -> view.getDrawable() != null);
		assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertEquals(2, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void clickOpensTheAdUrl() throws Exception {
		NativeListener listener = loadNativeAd(NATIVE_AD);
		await(() -> listener.result != null);
		LinearLayout cell = new LinearLayout(activity);
		// After registration, a click on the view must start an ACTION_VIEW intent for the item's
		// bannerUrl and call onNativeAdClick.
		listener.result.registerViewForInteraction(cell);
		cell.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://adv.example/landing", opened.getDataString());
		assertTrue(listener.clicked);
	}

	@Test
	public void installIsReportedOnceFromTheClipboard() throws Exception {
		// The device id fills the {2} placeholder of the install URL template.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("DEV1");
		AdCheck check = new AdCheck(activity);
		// In the template, {0}, {1} and {2} become the ad id, the OS release and the device id, as
		// the expected URL below shows.
		check.writeClipboard(activity.getPackageName(), "AD1", "http://t.adserver.example/install?ad={0}&os={1}&dev={2}");
		assertTrue(check.matchDownloadData());
		await(() -> request("/install") != null);
		assertEquals("http://t.adserver.example/install?ad=AD1&os=" + Build.VERSION.RELEASE + "&dev=DEV1", request("/install"));
		// A second check answers false, so the install is reported only once.
		assertFalse(check.matchDownloadData());
	}

	@Test
	public void clipboardOfAnotherAppOrOlderThanThirtyDaysIsNoInstall() {
		AdCheck check = new AdCheck(activity);
		check.writeClipboard("com.other.app", "AD1", "http://t.adserver.example/install");
		assertFalse(check.matchDownloadData());
		// A timestamp 30 days plus one second in the past, just outside the accepted window.
		long old = System.currentTimeMillis() - AdCheck.THIRTY_DAYS_MILLIS - 1000;
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip format is package, time, ad id and URL separated by "!".
		clipboard.setPrimaryClip(ClipData.newPlainText("AdClip", activity.getPackageName() + "!" + old + "!AD1!http://t.adserver.example/install"));
		assertFalse(check.matchDownloadData());
		// A stale clip is rejected but not cleared from the clipboard.
		assertFalse(clipboard.getPrimaryClip().getItemAt(0).getText().toString().isEmpty());
		// A clip with only three fields is rejected as well.
		clipboard.setPrimaryClip(ClipData.newPlainText("AdClip", activity.getPackageName() + "!" + System.currentTimeMillis() + "!AD1"));
		assertFalse(check.matchDownloadData());
	}

	@Test
	public void adJsonIsParsedForTheListenerAndErrorsReportTheirUrl() throws Exception {
		// For bannerType 6, background maps to bannerImage, video to videoUrl and topUrl to
		// bannerUrl, while the part of P before the colon becomes bannerCode (5 here).
		answer("/video.json", 200, "{\"result\":\"1\",\"p\":\"9\",\"item\":{\"bannerType\":6,\"P\":\"5:6\",\"bannerContent\":"
				+ "{\"background\":\"http://x/bg.png\",\"video\":\"http://x/v.mp4\",\"topUrl\":\"http://x/top\"}}}");
		answer("/missing.json", 404, "");
		answer("/broken.json", 500, "");
		Map<String, WebServiceDO.ResultDO> results = new ConcurrentHashMap<>();
		List<String> errors = new CopyOnWriteArrayList<>();
		for (String name : new String[] {"video", "missing", "broken"}) {
			// A separate connection is made per URL. A null result is stored as an empty ResultDO
			// because ConcurrentHashMap rejects null values, and the wait below needs all three
			// entries.
			AdManage.webserviceConnect connect = new AdManage.webserviceConnect(activity);
			connect.setOnAdManageLoaded(new AdManageListener() {
				public void getJsonObj(WebServiceDO.ResultDO result) {
					results.put(name, result == null ? new WebServiceDO().new ResultDO() : result);
				}
				public void getOnRequestErrorURL(String url) {
					errors.add(url);
				}
			});
			connect.execute("http://serve.bannerhub.example/" + name + ".json");
		}
		await(() -> results.size() == 3);
		WebServiceDO.ItemDO item = results.get("video").item;
		assertEquals("http://x/v.mp4", item.videoUrl);
		assertEquals("http://x/bg.png", item.bannerImage);
		assertEquals("http://x/top", item.bannerUrl);
		assertEquals("5", item.bannerCode);
		// The 404 reply is reported with errorType=4 and the 500 reply with errorType=5, both with
		// p=0.
		assertEquals(List.of("http://t.adserver.example/e?p=0&errorType=4", "http://t.adserver.example/e?p=0&errorType=5"), errors);
	}

	@Test
	public void adItemWithoutPOrContentObjectIsStillParsed() {
		// A P value without a colon is taken whole as bannerCode. A missing bannerContent, or a
		// string where an object is expected, leaves the fields as empty strings.
		assertEquals("7", AdManage.parserAd("{\"item\":{\"bannerType\":3,\"bannerContent\":\"http://x/b.png\",\"P\":\"7\"}}").item.bannerCode);
		assertEquals("", AdManage.parserAd("{\"item\":{\"bannerType\":6}}").item.videoUrl);
		assertEquals("", AdManage.parserAd("{\"item\":{\"bannerType\":9,\"bannerContent\":\"text\",\"P\":\"1:2\"}}").item.tilte);
	}

	@Test
	public void trackingPingGetsItsUrl() throws Exception {
		// feebackURL issues a GET to the given URL, which the local server records.
		new AdManage.feebackURL().execute("http://t.adserver.example/ping?p=1");
		await(() -> request("/ping?p=1") != null);
	}

	@Test
	public void tabletIsALargeScreenAtAKnownDensity() {
		// The default Robolectric screen is not counted as a tablet. Qualifiers apply only to
		// activities built afterwards, so a new activity is built for the large-mdpi case.
		assertFalse(AdManage.isTabletDevice(activity));
		RuntimeEnvironment.setQualifiers("large-mdpi");
		assertTrue(AdManage.isTabletDevice(Robolectric.buildActivity(Activity.class).setup().get()));
	}

	@Test
	public void adLayoutIsScaledToTheScreenWidth() {
		AdScaleManage scale = new AdScaleManage(activity);
		// With the 320-pixel screen width asserted below, the expected values equal 320 × 0.5 =
		// 160 for width, 160 × 100 / 640 = 25 for height, and 160 × 0.25 = 40 for each side of the
		// click icon.
		scale.setScale(640, 100, 0.5);
		assertEquals(160, scale.getAdLayoutWidth());
		assertEquals(25, scale.getAdLayoutHeight());
		assertEquals(40, scale.setClickIcon(0.25).width);
		assertEquals(40, scale.setClickIcon(0.25).height);
	}

	@Test
	public void downloadAnswersTheBodyOrNull() {
		answer("/file.bin", 200, "bytes");
		answer("/gone.bin", 404, "");
		// A 200 reply yields its body bytes, while a 404 yields null.
		assertArrayEquals("bytes".getBytes(StandardCharsets.UTF_8), ByteArrayHttpClient.get("http://t.adserver.example/file.bin"));
		assertNull(ByteArrayHttpClient.get("http://t.adserver.example/gone.bin"));
	}

	@Test
	public void deviceParametersDescribeTheScreenCarrierNetworkAndBrand() {
		DeviceInfo info = new DeviceInfo();
		DeviceInfo.DeviceDo device = info.getConnectionPara(activity);
		// Each parameter is already formatted as a key=value pair, here using Robolectric's
		// default screen of 320 by 470.
		assertEquals("w=320", device.screenWidth);
		assertEquals("h=470", device.screenHigh);
		assertEquals("appid=" + activity.getPackageName(), device.appID);
		assertEquals("osVer=" + Build.VERSION.RELEASE, device.osVer);

		TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
		// A known operator name maps to a short code, and any other name maps to "0".
		shadowOf(tm).setNetworkOperatorName("中華電信");
		assertEquals("CHT", info.getTcnSt(tm));
		shadowOf(tm).setNetworkOperatorName("Other");
		assertEquals("0", info.getTcnSt(tm));

		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// The default networks are removed so the connected WIFI network added here is the only
		// one, and its type name is what getNetWork returns.
		shadowOf(connectivity).clearAllNetworks();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
		assertEquals("WIFI", info.getNetWork(activity));

		// Build.BRAND is static, so it is set through reflection: a brand the code knows maps to
		// an id, and an unknown one maps to "0".
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "samsung");
		assertEquals("3", info.getBrandId());
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "robolectric");
		assertEquals("0", info.getBrandId());
	}
}
