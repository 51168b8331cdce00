/*
 * Tests the info board flow. The SDK fetches a list of boards and starts CytalorInfoBoardActivity
 * with it under the "htmlList" extra, and the activity shows one board at a time in its WebView.
 * Each back key moves to the next board; after the last, the activity finishes and reports
 * INFO_BOARD_CLOSED. A failed fetch or an empty html reports SHOW_INFO_BOARD_FAILED. A stored "not
 * today" flag suppresses the request until a day has passed since the last show.
 */
package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class InfoBoardTest extends SdkTestBase {

	/**
	 * One day in milliseconds, used to put the last show time a minute inside or a minute outside
	 * the suppression window.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** What the page shows: base64 data decoded, other data read as a URL, where # ends it. */
	private String shownHtml(CytalorInfoBoardActivity board) {
		// Only the most recent loadData call is read, so this is the board currently on screen.
		ShadowWebView.LoadData page = shadowOf(board.getWebView()).getLastLoadData();
		if ("base64".equals(page.encoding)) {
			return new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8);
		}
		// Data that is not base64 is read as percent-encoded text, and anything after a # is
		// dropped.
		return Uri.decode(page.data.split("#", -1)[0]);
	}

	/**
	 * Arguments come in html, url pairs, so the count must be even.
	 */
	private static ArrayList<HashMap<String, String>> boards(String... htmlThenUrl) {
		ArrayList<HashMap<String, String>> list = new ArrayList<>();
		for (int i = 0; i < htmlThenUrl.length; i += 2) {
			HashMap<String, String> entry = new HashMap<>();
			entry.put("html", htmlThenUrl[i]);
			entry.put("url", htmlThenUrl[i + 1]);
			list.add(entry);
		}
		return list;
	}

	/**
	 * setup() takes the activity through create, start and resume, so the first board is already
	 * loaded on return.
	 */
	private ActivityController<CytalorInfoBoardActivity> open(ArrayList<HashMap<String, String>> list) {
		return Robolectric.buildActivity(CytalorInfoBoardActivity.class,
				new Intent(app, CytalorInfoBoardActivity.class).putExtra("htmlList", list)).setup();
	}

	private static void close(CytalorInfoBoardActivity board) {
		// A single ACTION_DOWN back key is enough to close the current board.
		board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void tap(View view) {
		// Down and up share a down time and a point and are 10 ms apart, so the view sees a tap,
		// not a drag.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 20, 20, 0));
	}

	@Test
	public void boardsShowOneAfterAnotherAndTheLastCloseReportsTen() {
		sdk.initialize(game, "app-7", 1);
		sdk.showInfoBoard(game);
		// showInfoBoard fetches in the background, so the test waits until an activity start is
		// queued before reading the request.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The request's md5 is the device id and a fixed key joined by "|".
		assertEquals(Tools.getMD5Str(DEVICE_ID + "|INFO_BOARD_SALT_PLACEHOLDER"),
				requests("/api/info/board").get(0).get("md5"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		CytalorInfoBoardActivity board = Robolectric.buildActivity(CytalorInfoBoardActivity.class, intent).setup().get();
		assertTrue(shownHtml(board).contains("News 1 for app-7"));

		// The first close only moves on to the second board, without finishing or reporting
		// closed.
		close(board);
		assertTrue(shownHtml(board).contains("News 2"));
		assertFalse(board.isFinishing());
		assertFalse(statuses.contains(Constants.INFO_BOARD_CLOSED));

		close(board);
		waitForStatus(Constants.INFO_BOARD_CLOSED);
		assertTrue(board.isFinishing());
	}

	@Test
	public void aFailedReplyReportsEleven() {
		// The next one reply on this path fails, so no board activity is started.
		server.failNext("/api/info/board", 1);
		sdk.showInfoBoard(game);
		waitForStatus(Constants.SHOW_INFO_BOARD_FAILED);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aBoardWithoutHtmlReportsElevenAndCloses() {
		// An empty html counts as a failed board even when a url is present.
		CytalorInfoBoardActivity board = open(boards("", "http://127.0.0.1/news")).get();
		waitForStatus(Constants.SHOW_INFO_BOARD_FAILED);
		assertTrue(board.isFinishing());
	}

	@Test
	public void aNewListStartsAgainFromItsFirstBoard() {
		ActivityController<CytalorInfoBoardActivity> controller = open(boards("<p>Old 1</p>", "", "<p>Old 2</p>", ""));
		CytalorInfoBoardActivity board = controller.get();
		close(board);
		// newIntent replaces the list on the running activity, and display restarts at the new
		// list's first board although the old list had already advanced.
		controller.newIntent(new Intent(app, CytalorInfoBoardActivity.class)
				.putExtra("htmlList", boards("<p style=\"color:#c00\">New 1</p>", "", "<p>New 2</p>", "")));
		assertTrue(shownHtml(board).contains("New 1"));
		close(board);
		assertTrue(shownHtml(board).contains("New 2"));
		assertFalse(board.isFinishing());
	}

	@Test
	public void tappingABoardOpensItsLinkAndABoardWithoutOneOpensNothing() {
		// With activity checking on, an intent that nothing resolves cannot pass silently, so the
		// null result shows the linkless board started nothing.
		shadowOf(app).checkActivities(true);
		CytalorInfoBoardActivity board = open(boards("<p>No link</p>", "", "<p>Linked</p>", "http://127.0.0.1/news")).get();
		tap(board.getWebView());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Checking is turned off before the linked board, so its view intent can be recorded
		// without a matching app.
		shadowOf(app).checkActivities(false);
		close(board);
		tap(board.getWebView());
		// The link is started from the board activity itself, so it is read from that activity's
		// shadow, not the application's.
		assertEquals("http://127.0.0.1/news", shadowOf(board).getNextStartedActivity().getDataString());
	}

	@Test
	public void dontShowTodaySkipsTheRequestForADay() {
		PreferenceHelper.setIsNotShowBoardToday(app, true);
		// The last show was a minute short of a day ago, so the flag still applies: no request
		// goes out, yet the game hears SHOW_INFO_BOARD_FAILED.
		PreferenceHelper.setLastShowInfoBoardTime(app, System.currentTimeMillis() - DAY + 60000);
		sdk.showInfoBoard(game);
		waitForStatus(Constants.SHOW_INFO_BOARD_FAILED);
		assertTrue(requests("/api/info/board").isEmpty());

		// A minute past a day lets the request through again.
		PreferenceHelper.setLastShowInfoBoardTime(app, System.currentTimeMillis() - DAY - 60000);
		sdk.showInfoBoard(game);
		waitForRequest("/api/info/board");
	}
}
