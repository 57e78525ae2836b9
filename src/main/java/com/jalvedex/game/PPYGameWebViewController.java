package com.jalvedex.game;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYDatabase;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.PPYWebViewController;

import java.net.URL;
import java.util.Vector;

public class PPYGameWebViewController extends PPYWebViewController implements PapayaThread.CmdHandler {
	/**
	 * Connection captured once from EntryActivity.papaya when the controller is built; every
	 * request and engine check goes through it.
	 */
	final PapayaThread papaya = EntryActivity.papaya;
	
	/**
	 * Relative page URL to open once the guide game started by entertablelist closes; null when
	 * nothing is pending.
	 */
	private String _urlAfterGuide;
	
	/**
	 * Registers this object for the listed reply codes so handleServerResponse receives them;
	 * codes without a case below, such as 38 and 69, only reach the default log branch.
	 */
	public PPYGameWebViewController(RelativeLayout webView, String initialURL) {
		super(webView, initialURL);

		// register callbacks
		papaya.registerCmds(this, 121, 22, 38, 39, 40, 41, 43, 44, 46, 51, 52, 53, 55, 64, 65, 69, 74, 78, 79, 81, 82,
				183);
	}

	/**
	 * Most branches parse arg with LangUtils.parseInt and treat -1 as an invalid id that skips the
	 * request; unmatched commands go to the superclass.
	 */
	@Override
	protected void handlePapayaUrl(PPYWebView webView, String cmd, String arg, String relativeUrlString, URL baseUri) {
		if ("joingametable".equals(cmd)) {
			int tableId = LangUtils.parseInt(arg);
			if (tableId != -1) {
				papaya.send(65, tableId);
				showLoading();
			}
		} else if ("leavegametable".equals(cmd)) {
			// The stored "tid" is overwritten with null before the leave request (35) is sent.
			PPYDatabase db = PPYWebDatabaseManager.getInstance().connectionDB();
			db.kvSave("tid", null, -1);

			int tableId = LangUtils.parseInt(arg);
			if (tableId != -1) {
				papaya.send(35, tableId);
			}
			if (relativeUrlString != null)
				callJS(LangUtils.format("document.location='papaya://slidetoleft?%s'", relativeUrlString));
		} else if ("playnow".equals(cmd)) {
			int gameId = LangUtils.parseInt(arg);
			if (gameId != -1) {
				papaya.send(66, gameId);
				showLoading();
			}
		} else if ("playsinglegame".equals(cmd)) {
			int gameId = LangUtils.parseInt(arg);
			if (gameId != -1) {
				papaya.send(56, 0, gameId);
				showLoading();
			}
		} else if ("cancelplay".equals(cmd)) {
			// The stored table id is read before it is overwritten; swapping these steps would
			// lose the id before the leave request could use it.
			PPYDatabase db = PPYWebDatabaseManager.getInstance().connectionDB();
			int tableId = db.kvInt("tid", -1);
			db.kvSave("tid", null);
			
			if (tableId != -1)
				papaya.send(35, tableId);
		} else if ("invitefriend".equals(cmd)) {
			if (arg != null) {
				// arg must be "gameId~friendId"; for example "12~345" sends (43, 345, 12), friend
				// first, while any other part count or an unparsable half sends nothing.
				String[] ss = arg.split("~");
				if (ss.length == 2) {
					int gameId = LangUtils.parseInt(ss[0]);
					int friendId = LangUtils.parseInt(ss[1]);
					if (gameId != -1 && friendId != -1)
						papaya.send(43, friendId, gameId);
				}
			}
		} else if ("creategametable".equals(cmd)) {
			final int gameId = LangUtils.parseInt(arg);
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivityContext());
			customBuilder.setTitle(EntryActivity.instance.getString(RR.string("createtable")));
			customBuilder.setIcon(RR.drawable("alert_icon_check"));
			customBuilder.setNegativeButton(EntryActivity.instance.getString(RR.string("base_cancel")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((CustomDialog) dialog).dismiss();
						}
					}).setPositiveButton(EntryActivity.instance.getString(RR.string("create")),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// An empty name returns before dismiss, so the dialog stays
									// open until a name is entered or Cancel is pressed.
									CustomDialog currentDialog = (CustomDialog) dialog;
									EditText tableNameText = (EditText) currentDialog
											.findViewById(RR.id("tablename"));
									String roomname = tableNameText.getText().toString();
									if (roomname == null || roomname.length() <= 0)
										return;
									currentDialog.dismiss();
									papaya.send(41, roomname, gameId, 9, 1, 0);
									showLoading();
								}
							});

			// The inflated dialog_edittext layout becomes the dialog view before create, which is
			// where the positive button finds the "tablename" field.
			View layout = getActivityContext().getLayoutInflater().inflate(RR.layout("dialog_edittext"), null);
			customBuilder.setView(layout);
			CustomDialog customDialog = customBuilder.create();
			customDialog.show();
		} else if ("rereadygame".equals(cmd)) {
			int tableId = LangUtils.parseInt(arg);
			if (tableId != -1) {
				papaya.send(36, tableId);
			}
		} else if ("startsinglegame".equals(cmd)) {
			int gameId = LangUtils.parseInt(arg);
			if (gameId != -1) {
				papaya.send(56, 0, gameId);
			}
		} else if ("howtoplay".equals(cmd)) {
			int gameId = LangUtils.parseInt(arg);
			if (gameId != -1) {
				papaya.send(74, gameId);
				showLoading();
			}
		} else if ("entertablelist".equals(cmd)) {
			int gameId = LangUtils.parseInt(arg);
			if (gameId != -1) {
				// The guide runs once per game: the first entry marks displayGuide, saves it,
				// requests 74 and keeps the target URL; later entries navigate straight away.
				if (!papaya.displayGuide.containsKey(gameId)) {
					papaya.displayGuide.put(gameId, 1);
					papaya.saveGameGuide();
					papaya.send(74, gameId);
					showLoading();
					_urlAfterGuide = relativeUrlString;
				} else if (relativeUrlString != null)
					callJS(LangUtils.format("document.location='papaya://slidenewpage?%s'", relativeUrlString));
			}
		} else {
			super.handlePapayaUrl(webView, cmd, arg, relativeUrlString, baseUri);
		}
	}

	/* (non-Javadoc)
	 * @see com.jalvedex.base.PapayaThread.CmdHandler#handleServerResponse(java.util.Vector)
	 */
	@Override
	public void handleServerResponse(final Vector<Object> data) {
		// Every registered reply is reposted through ViewUtils.runInHandlerThread instead of being
		// handled on the caller's thread.
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				handlerServerResponseInUIThread(data);
			}
		});
	}
	
	/**
	 * Element 0 is read as the command code, and the remaining layout differs per case; an early
	 * return ends the whole method, and nothing follows the switch.
	 */
	public void handlerServerResponseInUIThread(final Vector<Object> data) {
		int cmd = LangUtils.intValue(data.get(0));
		switch (cmd) {
		case 52:
		case 82:
			hideLoading();
			break;
		case 64:
			break;
		// The new table id is stored as "tid" and reported to the page with status 0.
		case 40: {
			int tableId = LangUtils.intValue(data.get(1));
			
			PPYDatabase db = PPYWebDatabaseManager.getInstance().connectionDB();
			db.kvSaveInt("tid", tableId, -1);
			
			callJS(LangUtils.format("joingametable(%d,0);", tableId));
			hideLoading();
		}
			break;
		case 44: {
			hideLoading();
			int tableId = LangUtils.intValue(data.get(1));
			String msg = (String) data.get(2);
			// Failure text maps to a page status: del 1, full 2, exist 3, more 4, logout 5, so
			// "full" for table 7 calls joingametable(7,2); other text passes its integer value,
			// and a value of 0 calls nothing.
			if ("del".equals(msg))
				callJS(LangUtils.format("joingametable(%d,1);", tableId));
			else if ("full".equals(msg))
				callJS(LangUtils.format("joingametable(%d,2);", tableId));
			else if ("exist".equals(msg))
				callJS(LangUtils.format("joingametable(%d,3);", tableId));
			else if ("more".equals(msg))
				callJS(LangUtils.format("joingametable(%d,4);", tableId));
			else if ("logout".equals(msg))
				callJS(LangUtils.format("joingametable(%d,5);", tableId));
			else if (LangUtils.intValue(msg) != 0)
				callJS(LangUtils.format("joingametable(%d,%d);", tableId, LangUtils.intValue(msg)));
		}
			break;
		// body holds the message at index 0 and, for logout, a player name at index 3; both logout
		// and left answer with 36, and only logout shows a dialog.
		case 39: {
			final int tableId = LangUtils.intValue(data.get(1));
			final Vector<Object> body = (Vector<Object>) data.get(2);
			String msg = (String) body.get(0);
			if ("logout".equals(msg)) {
				papaya.send(36, tableId);
				final String name = (String) body.get(3);
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivityContext());
						customBuilder.setTitle(EntryActivity.instance.getString(RR.string("info")));
						customBuilder.setMessage(name + EntryActivity.instance.getString(RR.string("gameleft")));
						customBuilder.setPositiveButton(EntryActivity.instance.getString(RR.string("base_ok")),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										((CustomDialog) dialog).dismiss();
									}
								});
						customBuilder.create().show();
					}
				});
			} else if ("left".equals(msg)) {
				papaya.send(36, tableId);
			}
		}
			break;
		case 41: {
			int tableId = LangUtils.intValue(data.get(1));
			Vector<Object> body = (Vector<Object>) data.get(2);
			LangUtils.intValue(body.get(0));
			// Chat reaches the canvas only when the engine's room matches; type -2 becomes a
			// system message, -1 a normal one, and other types are dropped.
			if (papaya.engine != null && papaya.engine.room == tableId) {
				int type = (Integer) body.elementAt(0);
				String msg = (String) body.elementAt(1);
				if (type == -2)
					CanvasActivity.instance.addSystemMessage(msg);
				else if (type == -1)
					CanvasActivity.instance.addMessage(0, msg);
			}
		}
			break;
		case 22: {
			int scriptGameId = LangUtils.intValue(data.get(1));
			if (papaya.engine == null || papaya.engine.room != scriptGameId)
				return;
			papaya.engine.handleGameScript(data);
		}
			break;
		case 43: {
			hideLoading();
			final Vector<Object> carryData = (Vector<Object>) data.get(2);
			final int gameId = LangUtils.intValue((carryData.get(0)));
			final int maxuser = LangUtils.intValue(carryData.get(6));
			// The name goes through jsStringContent so its quotes cannot end the single-quoted
			// literal; maxuser comes from index 6.
			callJS(LangUtils.format("creategametable(%d,'%s','%d')", gameId,
					jsStringContent((String) carryData.get(1)), maxuser));
		}
			break;
		// Both buttons answer with 56 and the value at index 3: reject adds 0, accept adds the
		// value at index 4.
		case 46: {
			final Vector<Object> carryData = (Vector<Object>) data.get(1);

			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivityContext());
					customBuilder.setTitle(EntryActivity.instance.getString(RR.string("gameinvite")));
					customBuilder.setMessage(LangUtils.format(EntryActivity.instance.getString(RR.string("invitesplay")),
							(String) carryData.get(2), (String) carryData.get(5)));
					customBuilder.setNegativeButton(EntryActivity.instance.getString(RR.string("reject")),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((CustomDialog) dialog).dismiss();
									papaya.send(56, carryData.get(3), 0);
								}
							}).setPositiveButton(EntryActivity.instance.getString(RR.string("accept")),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											((CustomDialog) dialog).dismiss();
											papaya.send(56, carryData.get(3),
													LangUtils.intValue(carryData.get(4)));
										}
									});
					customBuilder.create().show();
				}
			});
		}
			break;
		case 51: {
			final int specialTableId = LangUtils.intValue(data.get(1));
			// An id of zero or below means no table: "tid" is overwritten and the page gets
			// playnow(-1).
			if (specialTableId <= 0) {

				PPYDatabase db = PPYWebDatabaseManager.getInstance().connectionDB();
				db.kvSave("tid", null, -1);
				
				callJS("playnow(-1);");
				hideLoading();
			} else {
				// Otherwise the first player entry gives the table id, which is stored, joined
				// with the same request (65) as joingametable, and passed to the page.
				Vector<Object> players = (Vector<Object>) data.get(2);
				int tableId = LangUtils.intValue((players.get(0)));
				
				PPYDatabase db = PPYWebDatabaseManager.getInstance().connectionDB();
				db.kvSaveInt("tid", tableId, -1);
				
				papaya.send(65, tableId);
				callJS(LangUtils.format("playnow(%d);", tableId));
				hideLoading();
			}
		}
			break;
		case 53: {
			final int specialTableId = LangUtils.intValue(data.get(1));
			final int nowScore = LangUtils.intValue(data.get(2));
			if (papaya.engine == null || papaya.engine.room != specialTableId)
				return;
			final int specialGameId = papaya.engine.gameid;
			if (CanvasActivity.instance != null)
				CanvasActivity.instance.finish();
			// More than three elements picks the multiplayer score page, otherwise the hall of
			// fame; game 7, table 12, score 300 opens static_multigamescore_7?tid=12&score=300.
			if (data.size() > 3)
				callJS(LangUtils.format(
						"document.location='papaya://slidenewpage?static_multigamescore_%d?tid=%d&score=%d';",
						specialGameId, specialTableId, nowScore));
			else
				callJS(LangUtils.format(
						"document.location='papaya://slidenewpage?static_halloffame_%d?tid=%d&score=%d';",
						specialGameId, specialTableId, nowScore));
		}
			break;
		case 65: {
			final int specialTableId = LangUtils.intValue(data.get(1));
			final int nowScore = LangUtils.intValue(data.get(2));
			if (papaya.engine == null || papaya.engine.room != specialTableId)
				return;
			final int specialGameId = papaya.engine.gameid;

			if (CanvasActivity.instance != null)
				CanvasActivity.instance.finish();
			callJS(LangUtils.format(
					"document.location='papaya://slidenewpage?static_singlegamescore_%d?tid=%d&score=%d';",
					specialGameId, specialTableId, nowScore));
		}
			break;
		// Cases 55 and 79 copy a score only for the matching room: opponent into foescore, user
		// into _userScore.
		case 55: {
			int tableId = LangUtils.intValue(data.get(1));
			int nowScore = LangUtils.intValue(data.get(2));
			if (papaya.engine == null || papaya.engine.room != tableId)
				return;
			papaya.engine.foescore = nowScore;
		}
			break;
		case 79: {
			int tableId = LangUtils.intValue(data.get(1));
			int nowScore = LangUtils.intValue(data.get(2));
			if (papaya.engine == null || papaya.engine.room != tableId)
				return;
			papaya.engine._userScore = nowScore;
		}
			break;
		// Cases 78 and 81 replace the engine's id and name lists from elements 4 and 3 before
		// calling its join or leave with element 2.
		case 78: {
			int tableId = LangUtils.intValue(data.get(1));
			if (papaya.engine != null && papaya.engine.room == tableId) {
				papaya.engine.ids = (String[]) data.get(4);
				papaya.engine.names = (String[]) data.get(3);
				papaya.engine.call("join", new Object[] { data.get(2) });
			}
		}
			break;
		case 81: {
			int tableId = LangUtils.intValue(data.get(1));
			if (papaya.engine != null && papaya.engine.room == tableId) {
				papaya.engine.ids = (String[]) data.get(4);
				papaya.engine.names = (String[]) data.get(3);
				papaya.engine.call("leave", new Object[] { data.get(2) });
			}
		}
			break;
		// Answers 74 with the same request (56) as playsinglegame; this is how the guide requested
		// by entertablelist starts.
		case 74: {
			int gameId = LangUtils.intValue(data.get(1));
			papaya.send(56, 0, gameId);
		}
			break;
		// Launch data comes from fixed positions: table 2, own id 3, names 4, user ids 5, script
		// 6, game 7, attributes 9 and 10.
		case 121: {
			int tableId = LangUtils.intValue(data.get(2));
			int myId = LangUtils.intValue(data.get(3));
			String[] names = (String[]) data.get(4);
			String[] userIds = (String[]) data.get(5);
			byte[] script = (byte[]) data.get(6);
			int gameId = LangUtils.intValue(data.get(7));
			int attribute = LangUtils.intValue(data.get(9));
			int roomAttr = LangUtils.intValue(data.get(10));
			// restart the running game in place when the same game is already shown
			if ((attribute & 0x40) > 0 && CanvasActivity.instance != null
					&& CanvasActivity.instance.engine != null && CanvasActivity.instance.engine.gameid == gameId) {
				CanvasActivity.instance.engine.reinitialize(tableId);
				break;
			}
			// a new table's game replaces the running one (not only with bit 4): a canvas left under it could never close
			if (CanvasActivity.instance != null)
				CanvasActivity.instance.finish();

			Intent intent = new Intent(EntryActivity.instance, CanvasActivity.class);
			intent.putExtra("script", script).putExtra("attribute", attribute).putExtra("roomid", tableId)
					.putExtra("myid", myId).putExtra("gameid", gameId).putExtra("playernames", names)
					.putExtra("playerids", userIds).putExtra("roomattr", roomAttr);
			// Bit 8 of attribute adds a landscape extra: attribute 12 gets it, attribute 4 does
			// not.
			if ((attribute & 8) > 0)
				intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			EntryActivity.instance.startActivity(intent);
			hideLoading();
		}
			break;
		case 183: {
			hideLoading();
			// A reply that arrives while an engine is running is ignored once the loading view is
			// hidden.
			if (EntryActivity.papaya.engine != null) {
				LogUtils.w("duplicate active games");
				break;
			}
			Object bytes = data.get(1);
			// A script starts a canvas with only script and attribute extras; null runs
			// onGameClosed to open any deferred URL.
			if (bytes != null) {
				int attribute = LangUtils.intValue(data.get(2));
				
				Intent intent = new Intent(EntryActivity.instance, CanvasActivity.class);
				intent.putExtra("script", (byte[]) bytes)
					.putExtra("attribute", attribute);
				if ((attribute & 8) > 0)
					intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				EntryActivity.instance.startActivity(intent);
			} else
				onGameClosed();
		}
			break;
		default:
			LogUtils.w("unknown cmd %d", cmd);
		}
	}
	
	private static String jsStringContent(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Opens the URL saved by entertablelist once and clears it, so later calls do nothing; reached
	 * from reply 183 and from PapayaGameWebActivity.
	 */
	public void onGameClosed() {
		if (_urlAfterGuide != null) {
			callJS("document.location='papaya://slidenewpage?" + _urlAfterGuide + "'");
			_urlAfterGuide = null;
		}
	}
}
