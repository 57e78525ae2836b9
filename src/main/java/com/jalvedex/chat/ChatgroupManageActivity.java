/*
 * Puts the group's name on the manage screen and wires three buttons: edit profile opens a web
 * page for the room, edit member asks for the member list and then pushes the member screen, and
 * disband asks for confirmation through dialog 0. Confirming sends the request and leaves this
 * screen at once.
 */
package com.jalvedex.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.SubActivity;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.web.PapayaOtherWebActivity;

/**
 * The admin's view of a chat group: edit its profile (a web page), manage its members, or
 * disband it (cmd 307 [roomid]; the server's 307 to every member removes the card).
 */
public class ChatgroupManageActivity extends SubActivity {
	ChatgroupCard card;
	
	public ChatgroupManageActivity(TitleActivity p, ChatgroupCard c) {
		super(p);
		card = c;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView)parent.findViewById(RR.id("managetitle"))).setText(card.getname());
		Button editprofile = (Button)parent.findViewById(RR.id("editprofile"));
		editprofile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The room id goes in the page's query string, so room 42 opens
				// static_editchatgroup?roomid=42.
				PapayaOtherWebActivity.view("static_editchatgroup?roomid=" + card.roomid);
			}
		});
		Button editmember = (Button)parent.findViewById(RR.id("editmember"));
		editmember.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list is asked for before the screen opens; members that arrive later reach
				// the new screen through ChatgroupCard.add, which refreshes
				// ChatgroupMemberActivity.instance.
				EntryActivity.papaya.listChatgroup(card);
				parent.startSubActivity(new ChatgroupMemberActivity(parent, card));
			}
		});
		Button disband = (Button)parent.findViewById(RR.id("disband"));
		disband.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				parent.showDialog(0);
			}
		});
	}
	
	/**
	 * Dialog 0: confirm disbanding the group.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = new CustomDialog.Builder(parent)
				.setMessage(EntryActivity.instance.getString(RR.string("group_disband_confirm")))
				.setTitle(EntryActivity.instance.getString(RR.string("warning")))
				.setNegativeButton(EntryActivity.instance.getString(RR.string("base_cancel")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both the cancel button and the cancel listener remove the dialog, so it
						// is built fresh the next time.
						parent.removeDialog(0);
					}
				})
				.setPositiveButton(EntryActivity.instance.getString(RR.string("disband")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The card is not touched here; it stays in ChatgroupCard.all until the
						// server's reply destroys it.
						EntryActivity.papaya.send(307, card.roomid);
						parent.removeDialog(0);
						parent.back();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						parent.removeDialog(0);
					}
				}).create();
			break;
		}
		return dialog;
	}
	
	@Override
	public int myLayout() {
		return RR.layout("chatgroupmanage");
	}
	
	@Override
	public String title() {
		return EntryActivity.instance.getString(RR.string("manage_group"));
	}
}
