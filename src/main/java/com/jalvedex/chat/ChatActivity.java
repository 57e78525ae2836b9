/*
 * Runs a chat screen inside a host activity reached through parent. It shows the conversation
 * picked by the shared index chattingidx in the global chatting list, and reads the matching entry
 * of the parallel chattinggroup list for avatars. onCreate looks up and wires the widgets, then
 * calls changeFocusHead, which wraps the index, sets which buttons show for the current card type
 * and draws the neighbouring heads. ChatAdapter draws either the messages or, in member mode, the
 * members of the current card. It caches its row count until notifyChattingchanged resets it to
 * -1. Dialogs are built by numeric id in onCreateDialog and opened with parent.showDialog, reading
 * fields such as kick, blockgroup, selecteduser and pvfunctionnum that the caller sets first.
 */
package com.jalvedex.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.base.SubActivity;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.AppIconView;
import com.jalvedex.web.PapayaOtherWebActivity;

import java.util.Vector;

public class ChatActivity extends SubActivity implements AdapterView.OnItemClickListener {
	ListView listtalk;
	/**
	 * When true, the list shows the members of the current room or group instead of its messages.
	 * ChatAdapter, changeFocusHead and the users button all read it.
	 */
	boolean showusers;
	EditText userText;
	Button photo;
	Button photo2;
	Button privatechat;
	Button privatechat1;
	Button block;
	Button users;
	/**
	 * Group waiting for confirmation in dialog 5. The block button sets it just before it shows
	 * the dialog.
	 */
	ChatgroupCard blockgroup;
	ImageButton statusbtn;
	ImageButton toleft;
	ImageView chatleft;
	ImageView chatnow;
	ImageView headimg;
	ImageView chatright;
	ImageButton toright;
	Bitmap urlbitmap;
	/**
	 * Picture address cut out of a tapped message row. onPrepareDialog hands it to the photo
	 * viewer each time dialog 2 opens.
	 */
	String url;
	/**
	 * Room and member for the kick confirmation in dialog 3. A long press by a room admin sets
	 * both together, and nothing in this class clears them afterwards.
	 */
	ChatroomCard kickroom;
	UserCard kick;
	/**
	 * Member last long-pressed in the room member list. The actions in dialog 6 use it, and
	 * RoomuserAdapter uses it for the allow or disallow label.
	 */
	UserCard selecteduser;
	/**
	 * Number of rows RoomuserAdapter offers in dialog 6: 4 for a room admin, which includes kick
	 * at position 3, or 3 otherwise, which leaves kick out.
	 */
	int pvfunctionnum = 0;
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static ChatActivity instance;
	GridView ims;
	LinearLayout input;
	/**
	 * Drawable ids and images for the 42 emoticons, filled by getimgdrawable from the resources
	 * named e0 to e41. The indexes match both the grid positions and the Integer entries inside
	 * split messages.
	 */
	public static int[] imgid = new int[42];
	public static Drawable[] img = new Drawable[42];
	/**
	 * Text codes for the first 15 grid positions. onItemClick appends these as plain text instead
	 * of an image tag.
	 */
	public static String[] emoticonCodes = { ":)", ":D", ":p", ":(", ":'(", "|-)", ":@", ":s",
		":o", ":$", "(y)", "(n)", "(h)", "8o|", "(l)"
	};
	/**
	 * Takes the TitleActivity that hosts this screen; views are later found and dialogs shown
	 * through parent.
	 */
	public ChatActivity(TitleActivity p) {
		super(p);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before any view is wired, so code that reaches this screen through the static
		// field sees it while it is being set up.
		instance = this;
		// Must run before the list adapter is attached, because message rows index img when they
		// draw emoticons.
		getimgdrawable();
		listtalk = (ListView)parent.findViewById(RR.id("list"));
		listtalk.setFocusable(false);
		listtalk.setPadding(0, 4, 0, 0);
		listtalk.setDividerHeight(5);
		listtalk.setFocusableInTouchMode(false);
		// The adapter gets the host as its Context and this activity so it can read showusers and
		// the dialog fields.
		listtalk.setAdapter(new ChatAdapter(parent, this));
		listtalk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
				// Taps do something only in member mode, where idx is a member position and the
				// tap opens that user's home page. In message mode, the click listeners set on
				// each row in getView handle taps instead.
				if(showusers) {
					PapayaCard v = EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
					if(v instanceof ChatroomCard) {
						ChatroomCard cv = (ChatroomCard)v;
						UserCard u = cv.users.elementAt(idx);
						String addr = "static_home?uid=" + u.userid;
						PapayaOtherWebActivity.view(addr);
					}else if(v instanceof ChatgroupCard) {
						ChatgroupCard cv = (ChatgroupCard)v;
						UserCard u = cv.users.elementAt(idx);
						String addr = "static_home?uid=" + u.userid;
						PapayaOtherWebActivity.view(addr);
					}
				}
			}
		});
		input = (LinearLayout)parent.findViewById(RR.id("input"));
		headimg = (ImageView)parent.findViewById(RR.id("headphoto"));
		statusbtn = (ImageButton)parent.findViewById(RR.id("statusbtnchat"));
		statusbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dialog 4 is the online status chooser.
				parent.showDialog(4);
			}
		});
		toleft = (ImageButton)parent.findViewById(RR.id("leftarrow"));
		toleft.setBackgroundColor(0);
		// ACTION_DOWN shows the pressed image, and ACTION_UP restores it and steps to the next
		// chat. The left arrow raises chattingidx, and changeFocusHead wraps an index equal to the
		// size back to 0. Returning false leaves the event to the button's normal handling.
		toleft.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					toleft.setImageResource(RR.drawable("left_down"));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					toleft.setImageResource(RR.drawable("left_normal"));
					EntryActivity.papaya.chattingidx++;
					changeFocusHead();
				}
				return false;
			}
		});
		toright = (ImageButton)parent.findViewById(RR.id("rightarrow"));
		toright.setBackgroundColor(0);
		toright.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					toright.setImageResource(RR.drawable("right_down"));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					toright.setImageResource(RR.drawable("right_normal"));
					// The right arrow lowers chattingidx; changeFocusHead turns -1 into the last
					// index.
					EntryActivity.papaya.chattingidx--;
					changeFocusHead();
				}
				return false;
			}
		});
		userText = (EditText)parent.findViewById(RR.id("messages"));
		userText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter sends only when the index is in range and the field is not empty. The
				// field is then cleared and the list recounted. The listener returns false, so the
				// EditText still receives the key.
				if(keyCode == KeyEvent.KEYCODE_ENTER) {
					if(EntryActivity.papaya.chattingidx >= 0 && EntryActivity.papaya.chattingidx < EntryActivity.papaya.chatting.size()) {
						if (!userText.getText().toString().equals("")) {
							String content = userText.getText().toString();
							PapayaCard v = EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
							EntryActivity.papaya.sendCardMessage(v, content);
							notifysendmsg("");
							notifyChattingchanged();
						}
					}
				}
				return false;
			}
		});
		chatnow = (ImageView)parent.findViewById(RR.id("chating"));
		// Fetches the same two arrow views again; the touch listeners set above stay attached to
		// them.
		toright = (ImageButton)parent.findViewById(RR.id("rightarrow"));
		toleft = (ImageButton)parent.findViewById(RR.id("leftarrow"));
		chatleft = (ImageView)parent.findViewById(RR.id("chatleft"));
		chatright = (ImageView)parent.findViewById(RR.id("chatright"));
		// The current chat's head is drawn at 34 by 42 and the neighbouring heads at 25 by 30,
		// each with weight 1 in the row.
		chatnow.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.rp(34), ViewUtils.rp(42), 1));

		chatleft.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.rp(25), ViewUtils.rp(30), 1));
		chatright.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.rp(25), ViewUtils.rp(30), 1));
		Button close = (Button)parent.findViewById(RR.id("closechat"));
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing true keeps the screen open on the first remaining chat instead of going
				// back.
				closeChat(true);
			}			
		});
		ImageButton chaticon = (ImageButton)parent.findViewById(RR.id("chaticon"));
		chaticon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dialog 0 is the emoticon picker.
				parent.showDialog(0);
			}			
		});
		photo = (Button)parent.findViewById(RR.id("takephoto"));
		photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both photo buttons open dialog 1, which chooses between camera and local image.
				parent.showDialog(1);
			}			
		});
		photo2 = (Button)parent.findViewById(RR.id("takephoto2"));
		photo2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parent.showDialog(1);
			}			
		});
		users = (Button)parent.findViewById(RR.id("listuser"));
		users.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips the mode, then labels the button with the view it will return to. Requires
				// a valid chattingidx, because elementAt is called without a range check.
				showusers = !showusers;
				PapayaCard vv = EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
				if(showusers) {
					if(vv instanceof ChatroomCard)
						users.setText(EntryActivity.instance.getString(RR.string("chatroom")));
					else
						users.setText(EntryActivity.instance.getString(RR.string("chatgroup")));
					// In member mode the input row is hidden whatever the card type. Leaving
					// member mode shows the input again, and shows photo2 only for a group that is
					// not blocked.
					photo2.setVisibility(View.GONE);
					if(vv instanceof ChatroomCard || vv instanceof ChatgroupCard)
						input.setVisibility(View.GONE);
					else
						input.setVisibility(View.GONE);
				}else {
					users.setText(EntryActivity.instance.getString(RR.string("users")));
					if(vv instanceof ChatgroupCard && !((ChatgroupCard)vv).blocked)
						photo2.setVisibility(View.VISIBLE);
					input.setVisibility(View.VISIBLE);
				}
				// Resets the cached count, so the list recounts members or messages for the new
				// mode.
				notifyChattingchanged();
			}			
		});
		privatechat = (Button)parent.findViewById(RR.id("privatechat"));
		privatechat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vi) {
				PapayaCard cv = EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
				if(cv instanceof ChatroomCard) {
					ChatroomCard c = (ChatroomCard)cv;
					// The label is chosen from allowall as it stands before chatroomallPrivate is
					// called. changeFocusHead maps true to privateoff, so this click sets the
					// opposite of that mapping.
					if(c.allowall) {
						privatechat.setText(EntryActivity.instance.getString(RR.string("privateon")));
					}
					else {
						privatechat.setText(EntryActivity.instance.getString(RR.string("privateoff")));
					}
					EntryActivity.papaya.chatroomallPrivate(c);
				}

			}			
		});
		privatechat1 = (Button)parent.findViewById(RR.id("privatechat1"));
		privatechat1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vi) {
				PapayaCard cv = EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
				if(cv instanceof UserCard) {
					UserCard c = (UserCard)cv;
					// Like the room toggle: the label is picked from pvallow before allowchange
					// runs. It is the reverse of what changeFocusHead shows for the same
					// membership.
					if(EntryActivity.papaya.pvallow.contains(c.userid)) {
						privatechat1.setText(EntryActivity.instance.getString(RR.string("allow")));
					}
					else {
						privatechat1.setText(EntryActivity.instance.getString(RR.string("disallow")));
					}
					EntryActivity.papaya.allowchange(c);
				}

			}			
		});
		block = (Button)parent.findViewById(RR.id("block"));
		block.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vi) {
				PapayaCard vv = EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
				if(vv instanceof ChatgroupCard) {
					ChatgroupCard v = (ChatgroupCard)vv;
					// A blocked group is unblocked at once. Otherwise the group is stored in
					// blockgroup and the user must confirm in dialog 5 before it is blocked.
					if(v.blocked) {
						block.setText(EntryActivity.instance.getString(RR.string("block")));
						EntryActivity.papaya.unblockChatGroup(v);
					}
					else {
						blockgroup = v;
						parent.showDialog(5);						
					}
				}
			}			
		});
		// Needs at least one card in chatting, since changeFocusHead reads the card at
		// chattingidx.
		changeFocusHead();
		setHeadImg(headimg);
	}
	/**
	 * Resolves each drawable id by its name through RR and loads it from FriendActivity's
	 * resources, so FriendActivity.instance must already be set. The arrays are static and are
	 * reloaded on every onCreate.
	 */
	private void getimgdrawable() {
		Resources r = FriendActivity.instance.getResources();
		for(int i = 0; i < imgid.length; i++) {
			imgid[i] = RR.drawable("e" + i);
			img[i] = r.getDrawable(imgid[i]);
		}
	}
	/**
	 * Only drops the static reference, so later instance checks see no open chat screen.
	 */
	public void onDestroy() {
		instance = null;
	}
	
	/**
	 * Drops the current chat: a room is logged out first, then its messages are cleared. The card
	 * is removed from both parallel lists at the same index. If keep is true and at least one chat
	 * remains, focus moves to index 0. Otherwise the host goes back. The friend list's chatting
	 * group is told in both cases.
	 */
	public void closeChat(boolean keep) {
		PapayaCard vv = EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
		if(vv instanceof ChatroomCard)
			EntryActivity.papaya.logoutChatroom((ChatroomCard)vv);
		vv.removeAllmsg();
		// Removing from chatting and chattinggroup together keeps each card lined up with its
		// group entry.
		EntryActivity.papaya.chatting.removeElementAt(EntryActivity.papaya.chattingidx);
		EntryActivity.papaya.chattinggroup.removeElementAt(EntryActivity.papaya.chattingidx);
		if(EntryActivity.papaya.chatting.size() >= 1 && keep) {
			EntryActivity.papaya.chattingidx = 0;
			changeFocusHead();			
		}
		else
			parent.back();
		FriendActivity.instance.group.chatting.notifyContentChanged();
	}
	/**
	 * Replaces the input text through FriendActivity's UI thread, so it can be called from any
	 * thread. Passing "" clears the field.
	 */
	protected void notifysendmsg(final String s) {
		FriendActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				userText.setText(s);
			}
		});
	}
	/**
	 * Appends to the input text on the UI thread without replacing what the user typed.
	 */
	protected void notifymsgappend(final String s) {
		FriendActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				userText.append(s);
			}
		});		
	}
	/**
	 * Shows the local user's avatar if one is loaded, or the avatar_unknown image if not.
	 */
	void setHeadImg(ImageView img) {
		if (EntryActivity.papaya.headimg != null) {
			img.setImageBitmap(EntryActivity.papaya.headimg);
		} else {
			img.setImageResource(RR.drawable("avatar_unknown"));
		}
	}

	/**
	 * Refreshes the status icon, wraps chattingidx, recounts the list and shows the buttons that
	 * fit the card type. Groups get block, users and photo2. Rooms get the room private toggle and
	 * users. User cards get the per-user allow toggle. Any other card gets photo. It then sets the
	 * title and the current, left and right heads.
	 */
	public void changeFocusHead() {
		setStatusBtn();
		// Only one step past either end is wrapped. With 3 chats, -1 becomes 2 and 3 becomes 0;
		// any other out-of-range value would make elementAt throw.
		if(EntryActivity.papaya.chattingidx == -1)
			EntryActivity.papaya.chattingidx = EntryActivity.papaya.chatting.size() - 1;
		if(EntryActivity.papaya.chattingidx == EntryActivity.papaya.chatting.size())
			EntryActivity.papaya.chattingidx = 0;
		int total = EntryActivity.papaya.chatting.size();
		int idx = EntryActivity.papaya.chattingidx;
		notifyChattingchanged();
		PapayaCard v = EntryActivity.papaya.chatting.elementAt(idx);
		PGroup p = EntryActivity.papaya.chattinggroup.elementAt(idx);
		TextView friendname = (TextView)parent.findViewById(RR.id("friendname"));
		// Each branch sets the visibility of every button it uses. The row stays consistent even
		// when focus jumps between card types.
		if(v instanceof ChatgroupCard) {
			privatechat.setVisibility(View.GONE);
			privatechat1.setVisibility(View.GONE);
			ChatgroupCard cc = (ChatgroupCard)v;
			block.setVisibility(View.VISIBLE);
			if(cc.blocked)
				block.setText(EntryActivity.instance.getString(RR.string("unblock")));
			else
				block.setText(EntryActivity.instance.getString(RR.string("block")));
			
			users.setVisibility(View.VISIBLE);
			// photo2 is hidden while the group is blocked or its members are listed.
			if(cc.blocked || showusers) {
				photo2.setVisibility(View.GONE);
			}
			else {
				photo2.setVisibility(View.VISIBLE);
			}
			photo.setVisibility(View.GONE);
			// For groups and rooms, input is touched only in member mode. Outside it, the input
			// keeps whatever visibility it already had.
			if(showusers) {
				users.setText(EntryActivity.instance.getString(RR.string("chatgroup")));
				input.setVisibility(View.GONE);
			}
		}
		else if(v instanceof ChatroomCard) {
			privatechat.setVisibility(View.VISIBLE);
			if(((ChatroomCard)v).allowall)
				privatechat.setText(EntryActivity.instance.getString(RR.string("privateoff")));
			else
				privatechat.setText(EntryActivity.instance.getString(RR.string("privateon")));
			privatechat1.setVisibility(View.GONE);
			block.setVisibility(View.GONE);
			photo.setVisibility(View.GONE);
			users.setVisibility(View.VISIBLE);

			photo2.setVisibility(View.GONE);
			if(showusers) {
				users.setText(EntryActivity.instance.getString(RR.string("chatroom")));
				input.setVisibility(View.GONE);
			}
		}
		else if(v instanceof UserCard) {
			UserCard uc = (UserCard)v;
			privatechat.setVisibility(View.GONE);
			privatechat1.setVisibility(View.VISIBLE);
			if(EntryActivity.papaya.pvallow.contains(uc.userid))
				privatechat1.setText(EntryActivity.instance.getString(RR.string("disallow")));
			else
				privatechat1.setText(EntryActivity.instance.getString(RR.string("allow")));
			block.setVisibility(View.GONE);
			photo.setVisibility(View.GONE);
			users.setVisibility(View.GONE);
			photo2.setVisibility(View.GONE);
			input.setVisibility(View.VISIBLE);
		}
		else {
			privatechat.setVisibility(View.GONE);
			privatechat1.setVisibility(View.GONE);
			block.setVisibility(View.GONE);
			photo.setVisibility(View.VISIBLE);
			users.setVisibility(View.GONE);
			photo2.setVisibility(View.GONE);
			input.setVisibility(View.VISIBLE);
		}
		
		// Group names are cut to 4 characters plus "...", so "Weekend" shows as "Week...". Other
		// names are cut to 20 characters with no ellipsis.
		if(v instanceof ChatgroupCard) {
			if(v.getname().length() > 4)
				friendname.setText(v.getname().substring(0, 4) + "...");
			else
				friendname.setText(v.getname());
		}
		else {
			if(v.getname().length() > 20)
				friendname.setText(v.getname().substring(0, 20));
			else
				friendname.setText(v.getname());
		}
		setHead(v, p, chatnow);
		// With a single chat there is nothing to cycle through, so the arrows and both
		// neighbouring heads are hidden.
		if(total == 1) {
			toright.setVisibility(View.GONE);
			toleft.setVisibility(View.GONE);
			chatright.setVisibility(View.GONE);
			chatleft.setVisibility(View.GONE);
		}
		else {
			toright.setVisibility(View.VISIBLE);
			toleft.setVisibility(View.VISIBLE);
			
			// The left head shows idx-1 when it exists. At index 0 it wraps to the last card,
			// unless that card is idx itself or idx+1, which happens when there are only 2 chats.
			// For example, with 4 chats at index 0, the left shows card 3 and the right shows card
			// 1.
			if(idx - 1 >= 0) {
				PapayaCard v1 = EntryActivity.papaya.chatting.elementAt(idx - 1);
				PGroup p1 = EntryActivity.papaya.chattinggroup.elementAt(idx - 1);
				setHead(v1, p1, chatleft);
				chatleft.setVisibility(View.VISIBLE);
			}
			else {
				if(total - 1 == idx || total - 1 == idx + 1) {
					chatleft.setVisibility(View.GONE);
				}
				else {
					PapayaCard v1 = EntryActivity.papaya.chatting.elementAt(total - 1);
					PGroup p1 = EntryActivity.papaya.chattinggroup.elementAt(total - 1);
					setHead(v1, p1, chatleft);
					chatleft.setVisibility(View.VISIBLE);
				}
			}

			// The right head shows idx+1 when it exists. Otherwise it wraps to card 0, unless idx
			// is 0 or 1. With 4 chats at index 3, the right shows card 0 and the left shows card
			// 2. With 2 chats at index 1, the right is hidden.
			if(idx + 1 < total) {
				PapayaCard v1 = EntryActivity.papaya.chatting.elementAt(idx + 1);
				PGroup p1 = EntryActivity.papaya.chattinggroup.elementAt(idx + 1);
				setHead(v1, p1, chatright);
				chatright.setVisibility(View.VISIBLE);
			}
			else {
				if(idx == 0 || idx - 1 == 0)
					chatright.setVisibility(View.GONE);
				else {
					PapayaCard v1 = EntryActivity.papaya.chatting.elementAt(0);
					PGroup p1 = EntryActivity.papaya.chattinggroup.elementAt(0);
					setHead(v1, p1, chatright);
					chatright.setVisibility(View.VISIBLE);
				}
			}
		}		
	}
	/**
	 * Uses the card's own head if it has one, or else the group's default picture. If neither
	 * exists, the view keeps its previous image.
	 */
	void setHead(PapayaCard v, PGroup p, ImageView view) {
		if(v.getheadimg() != null) {
			view.setImageBitmap(v.getheadimg());
		}
		else {
			if(p.defaultpic != null)
				view.setImageBitmap(p.defaultpic);
		}
		// vCard and IMCard heads turn grey when state is 0. Every other path clears the filter,
		// because the same views are reused for different neighbours.
		if(v instanceof vCard) {
			if(((vCard)v).state == 0)
				view.setColorFilter(PGroup.greyFilter);
			else
				view.setColorFilter(null);
		}
		else if(v instanceof IMCard) {
			if(((IMCard)v).state == 0)
				view.setColorFilter(PGroup.greyFilter);
			else
				view.setColorFilter(null);
		}
		else {
			view.setColorFilter(null);
		}
	}
	/**
	 * Builds the dialog for each id: 0 emoticons, 1 photo source, 2 photo viewer, 3 kick
	 * confirmation, 4 status, 5 block confirmation, 6 member actions. An unknown id returns null.
	 * Each dialog is closed with removeDialog, so the next showDialog builds it again and picks up
	 * fresh field values.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0: {
			View view = getParent().getLayoutInflater().inflate(RR.layout("chaticon"), null);
	        GridView ims = (GridView)view.findViewById(RR.id("emoticongrid"));
	        // Grid taps go to this activity's onItemClick, which appends to the input and closes
	        // dialog 0.
	        ims.setAdapter(new ChatActivity.IconAdapter(parent));
	        ims.setOnItemClickListener(this);
			dialog = new CustomDialog.Builder(parent)
				.setView(view)
				.setTitle(RR.string("selemoticon"))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						parent.removeDialog(0);
					}
				}).create();
				break;
			}
		case 1:
			dialog = new CustomDialog.Builder(parent)
				.setItems(new CharSequence[] {EntryActivity.instance.getString(RR.string("fromcamera")),
						EntryActivity.instance.getString(RR.string("fromlocal"))}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Position 0 takes a photo and position 1 picks a local image. The dialog
						// is removed after either choice.
						if(which == 0)
							EntryActivity.papaya.sendCamera();
						else if(which == 1)
							EntryActivity.papaya.sendLocal();
						parent.removeDialog(1);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						parent.removeDialog(1);
					}
				}).create();
			break;
		case 2:
			dialog = new PhotoViewDialog(parent);
			// Left with back, it goes as Close does, so the friend list's dialog 2 is not this one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					parent.removeDialog(2);
				}
			});
			break;
			
		case 3:
			// No kick asked: the friend list's own dialog 3 (IM login failed) shares the id.
			if (kick == null) return FriendActivity.instance.onMyDialog(id);
			// Reached only when kick is set; the question ends with the member's name.
			dialog = new CustomDialog.Builder(parent)
				.setMessage(EntryActivity.instance.getString(RR.string("kick_confirm")) + " " + kick.getname() + "?")
				.setTitle(EntryActivity.instance.getString(RR.string("warning")))
				.setNegativeButton(EntryActivity.instance.getString(RR.string("base_no")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						parent.removeDialog(3);
					}
				})
				.setPositiveButton(EntryActivity.instance.getString(RR.string("base_yes")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Uses kickroom and kick exactly as the long press set them together.
						// Because kick is never reset here, later requests for dialog 3 keep
						// building this confirmation.
						EntryActivity.papaya.send(48, kickroom.roomid, kick.userid);
						parent.removeDialog(3);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						parent.removeDialog(3);
					}
				}).create();
			break;
		case 4:
			dialog = new CustomDialog.Builder(parent)
				.setAdapter(new StatusAdapter(parent), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// Positions 0, 1 and 2 map to states 1, 2 and 3. setStatusBtn shows the
						// icon named after papaya.state.
						if(which == 0) {
							EntryActivity.papaya.changeState(1);
						}
						else if(which == 1) {
							EntryActivity.papaya.changeState(2);
						}
						else if(which == 2) {
							EntryActivity.papaya.changeState(3);
						}
						// Dismissed and then removed, so the next request builds a fresh dialog.
						parent.dismissDialog(4);
						parent.removeDialog(4);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						parent.removeDialog(4);
					}
				}).create();
			break;
		case 5:
			dialog = new CustomDialog.Builder(parent)
				.setMessage(LangUtils.format(EntryActivity.instance.getString(RR.string("group_block_tip")), blockgroup.getname()))
				.setTitle(EntryActivity.instance.getString(RR.string("warning")))
				.setNegativeButton(EntryActivity.instance.getString(RR.string("base_cancel")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						parent.removeDialog(5);
					}
				})
				.setPositiveButton(EntryActivity.instance.getString(RR.string("block")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The button label changes to unblock before blockChatGroup is asked to
						// block the group.
						block.setText(EntryActivity.instance.getString(RR.string("unblock")));
						EntryActivity.papaya.blockChatGroup(blockgroup);
						parent.removeDialog(5);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						parent.removeDialog(5);
					}
				}).create();
			break;
		case 6:
			dialog = new CustomDialog.Builder(parent)
			.setAdapter(new RoomuserAdapter(parent), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Positions match RoomuserAdapter's rows. Position 3, kick, can only be chosen
					// when pvfunctionnum is 4, and it opens dialog 3 before dialog 6 is closed.
					if(which == 0) {
						goHomepage();
					}
					else if(which == 1) {
						EntryActivity.papaya.privatechat(selecteduser);
					}
					else if(which == 2) {
						EntryActivity.papaya.allowchange(selecteduser);
					}
					else if(which == 3) {
						parent.showDialog(3);
					}
					parent.dismissDialog(6);
					parent.removeDialog(6);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					parent.removeDialog(6);
				}
			}).create();
			break;
		}
		return dialog;
	}
	/**
	 * Opens the member chosen in the room list. selecteduser must be set, which the long press
	 * always does first.
	 */
	protected void goHomepage() {
		String addr = "static_home?uid=" + selecteduser.userid;
		PapayaOtherWebActivity.view(addr);
	}
	/**
	 * Runs each time a dialog is shown. The photo viewer loads the url taken from the tapped
	 * message row.
	 */
	protected void onPrepareDialog(int id, Dialog dlg) {
		switch(id) {
		case 2:
			((PhotoViewDialog)dlg).loadRequest(url);
			break;
		}
	}
	/**
	 * Handles taps in the emoticon grid. The first 15 positions append the text codes from emoticonCodes.
	 * Later positions append an image tag that wraps the index shifted down by 15, so position 20
	 * becomes imgtag[0] + 5 + imgtag[1]. Any other grid appends a font tag with the raw position.
	 */
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		if (adapterView.getId() == RR.id("emoticongrid")) {
			if (position < 15)
				notifymsgappend(emoticonCodes[position]);
			else
				notifymsgappend(PapayaThread.imgtag[0] + (position - 15)
						+ PapayaThread.imgtag[1]);
		} else
			notifymsgappend(PapayaThread.fonttag[0] + position
					+ PapayaThread.fonttag[1]);
		notifysendmsg(userText.getText().toString());
		// The picker closes after one choice, and removing it means the next open builds a new
		// grid.
		parent.dismissDialog(0);
		parent.removeDialog(0);
	}
	/**
	 * Serves one ImageView for each loaded emoticon (42 in total), in the same order as img.
	 * getItem is never needed, so it returns null.
	 */
	public class IconAdapter extends BaseAdapter {
		Context context;
		public IconAdapter(Context c) {
			context = c;
		}
		public int getCount() {
			return img.length;
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A new view is made only when there is no recycled one; a reused view just gets a new
			// drawable.
			if (convertView == null) { 
				imageView = new ImageView(context);
				imageView.setLayoutParams(new AbsListView.LayoutParams(ViewUtils.rp(30), ViewUtils.rp(30)));
				imageView.setAdjustViewBounds(false); 
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(2, 2, 2, 2);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setImageDrawable(img[position]);
			return imageView;
		}
	}
	/**
	 * Setting count to -1 makes the next getCount recompute. Call this whenever chattingidx,
	 * showusers or the current card's messages change, or the list keeps its old length.
	 */
	public void notifyChattingchanged() {
		ChatAdapter adapter = (ChatAdapter)listtalk.getAdapter();
		adapter.count = -1;
		adapter.notifyDataSetChanged();
	}
	@Override
	public int myLayout() {
		return RR.layout("imchat");
	}
	@Override
	public String title() {
		return EntryActivity.instance.getString(RR.string("friendim"));
	}
	/**
	 * Draws rows for the card at chattingidx: members in member mode, messages otherwise. The row
	 * count is kept in count between calls to notifyChattingchanged.
	 */
	public class ChatAdapter extends BaseAdapter {
		Context context;
		ChatActivity parent;
		int count = -1;
		public ChatAdapter(Context c, ChatActivity p) {
			context = c;
			parent = p;
		}
		public int getCount() {
			// An index out of range or a null card gives 0 rows. A room or group in member mode
			// counts its users. Any other case counts messages, with null messages counting as 0.
			if(count == -1) {
				if(EntryActivity.papaya.chattingidx >= 0 && EntryActivity.papaya.chattingidx < EntryActivity.papaya.chatting.size()) {
					PapayaCard v = EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
					if (v == null)
						count = 0;
					else if (!(v instanceof ChatroomCard 
							|| v instanceof ChatgroupCard))
						count = v.messages == null ? 0 : v.messages.size();
					else if (v instanceof ChatroomCard && parent.showusers)
						count = ((ChatroomCard) v).users.size();
					else if (v instanceof ChatgroupCard && parent.showusers)
						count = ((ChatgroupCard) v).users.size();
					else
						count = v.messages == null ? 0 : v.messages.size();
				}
				else
					count = 0;
			}
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new row on every call and never reuses convertView. An empty LinearLayout is
		 * the fallback row.
		 */
		public View getView(final int idx, View convertView, ViewGroup group) {
			LinearLayout row = new LinearLayout(context);
			// The chats may have gone (a new login clears them) while the list still holds its
			// count: an index past the end draws an empty row.
			if(EntryActivity.papaya.chatting.size() <= EntryActivity.papaya.chattingidx)
				return row;
			PapayaCard v = EntryActivity.papaya.chatting.elementAt(EntryActivity.papaya.chattingidx);
			PGroup p = EntryActivity.papaya.chattinggroup.elementAt(EntryActivity.papaya.chattingidx);
			// In member mode, room rows check the index against users and return an empty row when
			// it is out of range. Group rows read the member directly.
			if(parent.showusers) {
				if(v instanceof ChatroomCard) {
					final ChatroomCard cv = (ChatroomCard)v;
					if (idx < 0 || idx >= cv.users.size())
        				return row;
					final UserCard u = cv.users.elementAt(idx);
					final ImageView iv = new ImageView(context);
					iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					iv.setImageBitmap(u.getheadimg() == null ? FriendActivity.instance.group.papayafriend.defaultpic : u.getheadimg());
					row.addView(iv);
					final TextView tv = new TextView(context);
					tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					tv.setText(u.getname());
					tv.setTextSize(24.0f);
					row.addView(tv);					
					// A long press always records the member. A room admin pressing someone else
					// gets 4 actions, including kick. A non-admin gets 3 actions. An admin
					// pressing themself opens nothing. Returning true consumes the press, so no
					// click follows it.
					row.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							selecteduser = u;
							if(cv.isadmin && EntryActivity.papaya.userid != u.userid) {
								parent.kickroom = cv;
								parent.kick = u;
								pvfunctionnum = 4;
								parent.parent.showDialog(6);
							}
							else if(!cv.isadmin) {
								pvfunctionnum = 3;
								parent.parent.showDialog(6);							
							}
							return true;
						}
					});
					return row;
				}
				else if(v instanceof ChatgroupCard) {
					ChatgroupCard cv = (ChatgroupCard)v;
					UserCard u = cv.users.elementAt(idx);
					ImageView iv = new ImageView(context);
					iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					iv.setImageBitmap(u.getheadimg() == null ? FriendActivity.instance.group.papayafriend.defaultpic : u.getheadimg());
					// Members whose state is 0 are drawn greyed.
					if(u.state == 0)
						iv.setColorFilter(PGroup.greyFilter);
					row.addView(iv);
					TextView tv = new TextView(context);
					tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					tv.setText(u.getname());
					tv.setTextSize(24.0f);
					row.addView(tv);
					return row;
				}
			}
			// From here on the row is a message. Drawing any message row resets the card's unread
			// counter to 0.
			final PapayaCard.Message msg = v.messages.elementAt(idx);
			v.unread = 0;
			Vector<Object> messages = null;
			// Messages keep two pre-split line lists, and the one for the current orientation is
			// chosen (split320 in portrait, split480 otherwise).
			messages = (ViewUtils.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) ? msg.split320
					: msg.split480;
			// Flag 0 draws a left bubble with the local user's avatar. Flag 1 draws a right bubble
			// with an app icon and the sender's head. Flag 2 draws plain text. Flags 30 and 31
			// draw photo notices on the left and the right. Any other flag leaves the row empty.
			switch (msg.flag) {
			case 0:
				row.setPadding(0, 0, 5, 0);
				ImageView iv = new ImageView(context);
				setHeadImg(iv);
				iv.setPadding(0, 0, 6, 0);
				iv.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
				row.addView(iv);
				ImageView arrow = new ImageView(context);
				arrow.setImageResource(RR.drawable("dialog_left"));
				arrow.setPadding(0, 7, 0, 0);
				row.addView(arrow);
				LinearLayout tx = new LinearLayout(context);
				tx.setOrientation(LinearLayout.VERTICAL);
				tx.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				tx.setBackgroundResource(RR.drawable("dialog"));
				setSubItem(messages, tx);
				row.addView(tx);
				break;
			case 1:
				row.setPadding(5, 0, 0, 0);
				row.setGravity(Gravity.RIGHT);
				tx = new LinearLayout(context);
				tx.setOrientation(LinearLayout.HORIZONTAL);
				tx.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				tx.setBackgroundResource(RR.drawable("dialogopp"));
				AppIconView aiv = new AppIconView(context);
				aiv.setMaxAnimationCount(0);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewUtils.rp(16), ViewUtils.rp(16));
				aiv.setLayoutParams(layoutParams);
				aiv.setPadding(0, ViewUtils.rp(2), ViewUtils.rp(4), 0);
				aiv.setApp(msg.appID);
				tx.addView(aiv);

				LinearLayout msgLL = new LinearLayout(context);
				msgLL.setOrientation(LinearLayout.VERTICAL);
				msgLL.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				tx.addView(msgLL);
				setSubItem(messages, msgLL);
				row.addView(tx);
				arrow = new ImageView(context);
				arrow.setImageResource(RR.drawable("dialog_right"));
				arrow.setPadding(0, 7, 0, 0);
				row.addView(arrow);
				iv = new ImageView(context);
				// In rooms and groups the sender is looked up by msg.userid, falling back to the
				// group's default picture. Otherwise the card's own head is used through setHead.
				if(msg.userid > 0 
						&& (v instanceof ChatroomCard 
								|| v instanceof ChatgroupCard)) {
					UserCard u = UserCard.get(msg.userid);
					if (u != null && u.getheadimg() != null)
						iv.setImageBitmap(u.getheadimg());
					else if (p.defaultpic != null)
						iv.setImageBitmap(p.defaultpic);
				}
				else 
					setHead(v, p, iv);
				iv.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
				iv.setPadding(6, 0, 0, 0);
				row.addView(iv);
				break;
			case 2:
				TextView tv = new TextView(context);
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tv.setText(msg.text);
				tv.setTextSize(16.0f);
				row.addView(tv);
				break;
			case 30:
				ImageView ipv = new ImageView(context);
				setHeadImg(ipv);
				ipv.setPadding(0, 0, 6, 0);
				ipv.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
				row.addView(ipv);
				arrow = new ImageView(context);
				arrow.setImageResource(RR.drawable("dialog_left"));
				arrow.setPadding(0, 7, 0, 0);
				row.addView(arrow);
				tx = new LinearLayout(context);
				tx.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tx.setBackgroundResource(RR.drawable("dialog"));
				tv = new TextView(context);
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tv.setText(EntryActivity.instance.getString(RR.string("sentphoto")));
				tv.setTextSize(16.0f);
				tv.setTextColor(0xff2c2c2c);
				tx.addView(tv);
				iv = new ImageView(context);
				iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				iv.setBackgroundResource(RR.drawable("photo"));
				tx.addView(iv);
				TextView pv = new TextView(context);
				pv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				pv.setText(EntryActivity.instance.getString(RR.string("click_to_view")));
				pv.setTextSize(16.0f);
				pv.setTextColor(0xff2c2c2c);
				tx.addView(pv);
				row.addView(tx);
				break;
			case 31:
				row.setGravity(Gravity.RIGHT);
				tx = new LinearLayout(context);
				tx.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tx.setBackgroundResource(RR.drawable("dialogopp"));
				tv = new TextView(context);
				tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tv.setText(EntryActivity.instance.getString(RR.string("sentphoto")));
				tv.setTextSize(16.0f);
				tv.setTextColor(0xff2c2c2c);
				tx.addView(tv);
				iv = new ImageView(context);
				iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				iv.setBackgroundResource(RR.drawable("photo"));
				tx.addView(iv);
				pv = new TextView(context);
				pv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				pv.setText(EntryActivity.instance.getString(RR.string("click_to_view")));
				pv.setTextSize(16.0f);
				pv.setTextColor(0xff2c2c2c);
				tx.addView(pv);
				row.addView(tx);
				arrow = new ImageView(context);
				arrow.setImageResource(RR.drawable("dialog_right"));
				arrow.setPadding(0, 7, 0, 0);
				row.addView(arrow);
				ipv = new ImageView(context);
				setHead(v, p, ipv);
				ipv.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
				ipv.setPadding(6, 0, 0, 0);
				row.addView(ipv);
				break;
			default:
				break;
			}
			row.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// Takes the text between "Picture " and the last two characters. For "[Picture
					// abc]\n" (length 14), the start is 1+8=9 and the end is 12, which gives
					// "abc". The bounds test keeps start no greater than end.
					if (msg.text.contains("[Picture ") && msg.text.indexOf("Picture ")+8 <= msg.text.length()-2) {
						url = msg.text.substring(msg.text.indexOf("Picture ")+8, msg.text.length()-2).trim();
						parent.parent.showDialog(2);
					} else if (msg.appID != 0) {
						String url = EntryActivity.instance.appUrlInfo
								.get(msg.appID);
						if (!LangUtils.isEmpty(url))
							try {
								context.startActivity(new Intent(
										Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (Exception e) {
								LogUtils.w("Failed to open url: %s, %s", url, e);
							}
					}
				}

			});
			return row;
		}

		/**
		 * Adds one horizontal line to tx for each entry in messages. A String entry becomes a
		 * single text view at size 16. A Vector entry mixes text pieces and Integer emoticon
		 * indexes into img. Negative indexes are skipped.
		 */
		void setSubItem(Vector<Object> messages, LinearLayout tx) {
			for (int i = 0; i < messages.size(); i++) {
				LinearLayout rx = new LinearLayout(context);
				rx.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				if (messages.elementAt(i) instanceof String) {
					TextView tv = new TextView(context);
					tv.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					tv.setText((String) messages.elementAt(i));
					tv.setTextSize(16.0f);
					tv.setTextColor(0xff2c2c2c);
					rx.addView(tv);
				}
				if (messages.elementAt(i) instanceof Vector) {
					Vector ve = (Vector) messages.elementAt(i);
					for (int jj = 0; jj < ve.size(); jj++) {
						if (ve.elementAt(jj) instanceof String) {
							String tt = (String) ve.elementAt(jj);
							// Strips one leading \r, then a trailing \n, then a trailing \r. So
							// "\rhi\r\n" becomes "hi\r\n", then "hi\r", then "hi".
							if (tt.length() > 0 && tt.charAt(0) == '\r')
								tt = tt.substring(1);
							if (tt.length() > 0 && tt.charAt(tt.length() - 1) == '\n')
								tt = tt.substring(0, tt.length() - 1);
							if (tt.length() > 0 && tt.charAt(tt.length() - 1) == '\r')
								tt = tt.substring(0, tt.length() - 1);
							TextView tv = new TextView(context);
							tv.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
							tv.setText(tt);
							tv.setTextColor(0xff2c2c2c);
							rx.addView(tv);
						} else if (ve.elementAt(jj) instanceof Integer) {
							// Non-negative values index img directly, so they must be below 42.
							int et = (Integer) ve.elementAt(jj);
							if (et >= 0) {
								ImageView ie = new ImageView(context);
								ie.setLayoutParams(new LinearLayout.LayoutParams(
										ViewUtils.rp(20), ViewUtils.rp(20)));
								ie.setImageDrawable(img[et]);
								rx.addView(ie);
							}
						}
					}
				}
				tx.addView(rx);
			}
		}
	}

	/**
	 * Lists the actions for the member last long-pressed in a room. Its length comes from
	 * pvfunctionnum, so kick (position 3) appears only when that field is 4.
	 */
	class RoomuserAdapter extends BaseAdapter {
		Context context;

		public RoomuserAdapter(Context c) {
			context = c;
		}

		/**
		 * Read when dialog 6 is built, so pvfunctionnum must be set before showDialog(6).
		 */
		public int getCount() {
			return pvfunctionnum;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int idx, View convertView, ViewGroup group) {
			LinearLayout row = new LinearLayout(context);
			TextView tv = new TextView(context);
			tv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			switch (idx) {
			case 0:
				tv.setText(EntryActivity.instance.getString(RR.string("homepage")));
				break;
			case 1:
				tv.setText(EntryActivity.instance.getString(RR.string("privatechat")));
				break;
			case 2:
				// The label shows disallow when the member is already in pvallow and allow
				// otherwise, matching what allowchange will toggle.
				tv.setText(EntryActivity.papaya.pvallow.contains(selecteduser.userid) ? EntryActivity.instance.getString(RR.string("disallow")) : EntryActivity.instance.getString(RR.string("allow")));
				break;
			case 3:
				tv.setText(EntryActivity.instance.getString(RR.string("kick")));
				break;
			}
			tv.setTextSize(24.0f);
			row.addView(tv);
			row.setPadding(0, 10, 0, 10);
			return row;
		}

	}

	/**
	 * Picks the status icon by name from the current state, so state 2 shows the drawable state_2.
	 */
	public void setStatusBtn() {
		int rid = RR.drawable("state_"+EntryActivity.papaya.state);
		statusbtn.setImageResource(rid);
	}

}
