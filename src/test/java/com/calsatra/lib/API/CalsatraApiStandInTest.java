/*
 * Runs CalsatraApi calls against an ApiStandIn server that is started fresh for each test with one
 * seeded account, and checks what reaches the UI delegate and the post command. Each test builds
 * an API object through api(), fires a call, then spins the main looper in await() until the
 * delegate has set mCode. The delegate writes 200 on success, or the reply's code and description
 * on error. The command keeps the parsed data, so a test reads all three fields once await
 * returns. Because await stops on any non-null code, a second call must be preceded by clearing
 * mCode.
 */
package com.calsatra.lib.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calsatra.lib.R;
import com.calsatra.lib.API.parsers.ApiUserInfoParser;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.standin.ApiStandIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules every API call rests on, through CalsatraApi against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalsatraApiStandInTest {

	private ApiStandIn mServer;
	/**
	 * Set when a call ends: 200 on success, the error code otherwise; null means still pending,
	 * which is what await polls.
	 */
	private Integer mCode;
	private String mDesc;
	private Object mData;

	/** Records how the request left the background, as a UI delegate sees it. */
	private final ApiUIdelegate mDelegate = new ApiUIdelegate() {
		public void apiWillEnterBackground(int apiID) {
		}

		public void apiDidLeaveBackground(int apiID) {
			mCode = 200;
		}

		public void apiDidLeaveBackgroundWithError(int apiID, int code, String desc) {
			mCode = code;
			mDesc = desc;
		}
	};

	private final ApiPostCommand mCommand = new ApiPostCommand() {
		public void onSuccess(int apiID, Object data) {
			mData = data;
		}
	};

	@Before
	public void startServer() {
		mServer = ApiStandIn.start();
		mServer.addAccount("alice", "s3cr*t", "USD");
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/**
	 * Signs in as alice with the given password, so a wrong one can be tried. It also resets mCode
	 * and mData so an earlier call's outcome cannot satisfy await or the asserts.
	 */
	private CalsatraApi api(String password) {
		CalsatraUser user = new CalsatraUser();
		user.setUserInfo("alice", password, null);
		CalsatraApi api = new CalsatraApi(user, "YOUR_AGENT_ID");
		api.setLang("ENG");
		mCode = null;
		mData = null;
		return api;
	}

	/**
	 * Idles the main looper in 100 ms steps, with short real sleeps so background work can finish,
	 * until a code arrives or 10 s pass. On timeout it returns quietly, and the assert then fails
	 * on a null code.
	 */
	private void await() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (mCode == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	@Test
	public void requestIsSignedWithThePassword() throws Exception {
		api("s3cr*t").getUserinfo(Arrays.asList(100), mCommand, mDelegate);
		await();
		assertEquals(Integer.valueOf(200), mCode);
		assertEquals("Basic", ((Map<?, ?>) mData).get(ApiUserInfoParser.Data.TARIFF_PLAN));

		api("s3cr*x").getUserinfo(Arrays.asList(100), mCommand, mDelegate);
		await();
		assertEquals(Integer.valueOf(401), mCode);
		assertEquals(R.string.api_auth_error, ErrorResolver.codeToDescRes(mCode));
		assertNull(mData);
	}

	@Test
	public void profileCountryIsReadWhateverTheDeviceLocale() throws Exception {
		Locale device = Locale.getDefault();
		// Turkish case rules for the letter i differ from English ones, and the profile country
		// must still come back as Russia.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			CalsatraUser user = new CalsatraUser();
			user.setUserInfo("ilkay", "pw1234", null);
			CalsatraApi api = new CalsatraApi(user, "YOUR_AGENT_ID");
			api.setLang("ITA");
			api.register("+79161234567", mCommand, mDelegate);
			await();
			mCode = null;
			api.getUserinfo(Arrays.asList(100), mCommand, mDelegate);
			await();
			assertEquals(Integer.valueOf(200), mCode);
			assertEquals("Russia", ((CountryInfo) ((Map<?, ?>) mData).get(ApiUserInfoParser.Data.COUNTRY)).getName());
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void aLockedCallIsNotSentAgainUntilItHasEnded() throws Exception {
		mServer.setBalance("alice", "100.00");
		// The paused executor holds the async tasks, so both buyNumber calls are queued before
		// either runs; after runAll the server has counted one request, and a third call made
		// after the first ends is counted again.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		CalsatraApi api = api("s3cr*t");
		api.buyNumber("495", mDelegate);
		api.buyNumber("495", mDelegate);
		executor.runAll();
		await();
		assertEquals(1, mServer.requestCount(76));
		mCode = null;
		api.buyNumber("495", mDelegate);
		executor.runAll();
		await();
		assertEquals(2, mServer.requestCount(76));
	}

	@Test
	public void errorCodeOfTheReplyReachesTheDelegate() throws Exception {
		api("s3cr*t").buyNumber("495", mDelegate);
		await();
		assertEquals(Integer.valueOf(402), mCode);
		assertEquals("insufficient balance", mDesc);
		assertEquals(R.string.api_unsufficient_balance, ErrorResolver.codeToDescRes(mCode));
	}

	@Test
	public void refusedConnectionIsTheClientsConnectionError() throws Exception {
		mServer.stop();
		api("s3cr*t").getUserinfo(Arrays.asList(100), mCommand, mDelegate);
		await();
		assertEquals(Integer.valueOf(-12), mCode);
		assertEquals("connection failed", mDesc);
		assertEquals(R.string.api_conn_failed, ErrorResolver.codeToDescRes(mCode));
	}
}
