package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class InfoBoardTest extends SdkTestBase {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private String shownHtml(CytalorInfoBoardActivity board) {
		return shadowOf(board.getWebView()).getLastLoadData().data;
	}

	@Test
	public void boardsShowOneAfterAnotherAndTheLastCloseReportsTen() {
		sdk.initialize(game, "app-7", 1);
		sdk.showInfoBoard(game);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(Tools.getMD5Str(DEVICE_ID + "|INFO_BOARD_SALT_PLACEHOLDER"),
				requests("/api/info/board").get(0).get("md5"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		CytalorInfoBoardActivity board = Robolectric.buildActivity(CytalorInfoBoardActivity.class, intent).setup().get();
		assertTrue(shownHtml(board).contains("News 1 for app-7"));

		board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shownHtml(board).contains("News 2"));
		assertFalse(board.isFinishing());
		assertFalse(statuses.contains(Constants.INFO_BOARD_CLOSED));

		board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForStatus(Constants.INFO_BOARD_CLOSED);
		assertTrue(board.isFinishing());
	}

	@Test
	public void aFailedReplyReportsEleven() {
		server.failNext("/api/info/board", 1);
		sdk.showInfoBoard(game);
		waitForStatus(Constants.SHOW_INFO_BOARD_FAILED);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aBoardWithoutHtmlReportsEleven() {
		HashMap<String, String> entry = new HashMap<>();
		entry.put("url", "http://127.0.0.1/news");
		ArrayList<HashMap<String, String>> list = new ArrayList<>();
		list.add(entry);
		Intent intent = new Intent(app, CytalorInfoBoardActivity.class).putExtra("htmlList", list);
		Robolectric.buildActivity(CytalorInfoBoardActivity.class, intent).setup();
		waitForStatus(Constants.SHOW_INFO_BOARD_FAILED);
	}

	@Test
	public void dontShowTodaySkipsTheRequestForADay() {
		PreferenceHelper.setIsNotShowBoardToday(app, true);
		PreferenceHelper.setLastShowInfoBoardTime(app, System.currentTimeMillis() - DAY + 60000);
		sdk.showInfoBoard(game);
		waitForStatus(Constants.SHOW_INFO_BOARD_FAILED);
		assertTrue(requests("/api/info/board").isEmpty());

		PreferenceHelper.setLastShowInfoBoardTime(app, System.currentTimeMillis() - DAY - 60000);
		sdk.showInfoBoard(game);
		waitForRequest("/api/info/board");
	}
}
