/*
 * Builds two lists on the parent's screen from one adapter class: friends who could join and
 * current members. Tick boxes add or remove user ids in invites or deletes, and the join and leave
 * buttons send one command per ticked id, then clear the selection. refresh computes friends as
 * every card in papaya.all with a user id that is not in the member copy, so no user appears in
 * both lists. instance is set in onCreate and cleared in onDestroy, so ChatgroupCard.add can reach
 * the open screen.
 */
package com.jalvedex.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.SubActivity;
import com.jalvedex.base.TitleActivity;

import java.util.Vector;

/**
 * Members of a chat group. Registered friends who are not members yet can be ticked and invited
 * (cmd 311 [roomid, userid] each; the server answers with a message, cmd 311); the group's admin
 * can tick members and remove them (cmd 306 [roomid, userid] each). The lists are copies of the
 * friend and member vectors, rebuilt on the UI thread when members arrive (cmd 305).
 */
public class ChatgroupMemberActivity extends SubActivity {
	/**
	 * Set only while the screen is open; ChatgroupCard.add checks it for null before notifying.
	 */
	public static ChatgroupMemberActivity instance;
	
	ChatgroupCard card;
	Vector<vCard> friends = new Vector<vCard>();
	Vector<UserCard> members = new Vector<UserCard>();
	/**
	 * Ticked user ids, boxed as Integer; they outlive row rebuilds and are cleared after each
	 * send.
	 */
	Vector<Integer> invites = new Vector<Integer>();
	Vector<Integer> deletes = new Vector<Integer>();
	CellAdapter joinadapter;
	CellAdapter deleteadapter;
	
	public ChatgroupMemberActivity(TitleActivity p, ChatgroupCard c) {
		super(p);
		card = c;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		((TextView)parent.findViewById(RR.id("membertitle"))).setText(card.getname());
		joinadapter = new CellAdapter(true);
		((ListView)parent.findViewById(RR.id("chatgroupmemberjoinlist"))).setAdapter(joinadapter);
		deleteadapter = new CellAdapter(false);
		((ListView)parent.findViewById(RR.id("chatgroupmemberdeletelist"))).setAdapter(deleteadapter);
		Button join = (Button)parent.findViewById(RR.id("chatgroupmemberjoinbutton"));
		join.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the join list is redrawn; invited friends stay listed until members arrive
				// and refresh moves them out.
				for (int i = 0; i < invites.size(); i++)
					EntryActivity.papaya.send(311, card.roomid, invites.elementAt(i));
				invites.removeAllElements();
				joinadapter.notifyDataSetChanged();
			}
		});
		Button leave = (Button)parent.findViewById(RR.id("chatgroupmemberleavebutton"));
		// Only the group's admin gets a working remove button; for anyone else it is hidden.
		if (card.isadmin) {
			leave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The card drops each member locally as the command is sent, so the refresh
					// below already shows them gone.
					for (int i = 0; i < deletes.size(); i++) {
						EntryActivity.papaya.send(306, card.roomid, deletes.elementAt(i));
						card.remove(deletes.elementAt(i));
					}
					deletes.removeAllElements();
					refresh();
				}
			});
		}
		else leave.setVisibility(View.GONE);
		refresh();
	}
	
	public void onDestroy() {
		instance = null;
	}
	
	/**
	 * May be called from any thread.
	 */
	public void notifyMembersChanged() {
		// Adapters and the member copy are touched only on the UI thread, since callers such as
		// ChatgroupCard.add may run on another thread.
		parent.runOnUiThread(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}
	
	void refresh() {
		// Copies card.users so the adapter reads a fixed list; the copy is replaced, never edited,
		// and must be made before ismember runs below.
		members = new Vector<UserCard>(card.users);
		friends = new Vector<vCard>();
		Vector<vCard> all = EntryActivity.papaya.all;
		for (int i = 0; i < all.size(); i++) {
			vCard v = all.elementAt(i);
			// Only cards with a user id can be invited, and ismember checks them against the fresh
			// members copy.
			if (v.hasuserid() && !ismember(v.getuserid())) friends.add(v);
		}
		joinadapter.notifyDataSetChanged();
		deleteadapter.notifyDataSetChanged();
	}
	
	boolean ismember(int userid) {
		for (int i = 0; i < members.size(); i++)
			if (members.elementAt(i).userid == userid) return true;
		return false;
	}
	
	@Override
	public int myLayout() {
		return RR.layout("chatgroupmember");
	}
	
	@Override
	public String title() {
		return EntryActivity.instance.getString(RR.string("manage_member"));
	}
	
	/**
	 * Rows of chatgroupmembercell: a tick box, the head, the name and, for members, the role
	 * (me, administrator or member); for friends, their status. The admin's own row and every
	 * member row seen by a non-admin have no tick box.
	 */
	class CellAdapter extends BaseAdapter {
		boolean join;
		
		CellAdapter(boolean _join) {
			join = _join;
		}
		
		public int getCount() {
			return join ? friends.size() : members.size();
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int idx, View convertView, ViewGroup group) {
			// A new row is inflated on every call and convertView is not reused, so each row gets
			// fresh listeners bound to its own uid.
			View row = parent.getLayoutInflater().inflate(RR.layout("chatgroupmembercell"), null);
			CheckBox box = (CheckBox)row.findViewById(RR.id("selectbox"));
			ImageView head = (ImageView)row.findViewById(RR.id("imagehead"));
			TextView name = (TextView)row.findViewById(RR.id("textname"));
			TextView role = (TextView)row.findViewById(RR.id("textchar"));
			final int uid;
			final Vector<Integer> selected;
			Bitmap bm;
			if (join) {
				vCard v = friends.elementAt(idx);
				uid = v.getuserid();
				bm = v.getheadimg();
				name.setText(v.getname());
				if (v.getstatus() != null) role.setText(v.getstatus());
				selected = invites;
			}
			else {
				UserCard u = members.elementAt(idx);
				uid = u.userid;
				bm = u.getheadimg();
				name.setText(u.getname());
				if (uid == EntryActivity.papaya.userid)
					role.setText(EntryActivity.instance.getString(RR.string("me")));
				else if (u.isadmin != 0)
					role.setText(EntryActivity.instance.getString(RR.string("administrator")));
				else
					role.setText(EntryActivity.instance.getString(RR.string("member")));
				// INVISIBLE keeps the box's space for non-admins and for the admin's own row, so
				// names stay aligned.
				if (!card.isadmin || uid == EntryActivity.papaya.userid) box.setVisibility(View.INVISIBLE);
				selected = deletes;
			}
			if (bm != null) head.setImageBitmap(bm);
			else head.setImageResource(RR.drawable("avatar_default"));
			// The tick is set before the listener is attached, so restoring it does not fire the
			// listener.
			box.setChecked(selected.contains(uid));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton b, boolean checked) {
					// remove takes Integer.valueOf(uid) so it removes that value; remove(3) alone
					// would drop the element at index 3. The contains check keeps an id from being
					// added twice.
					if (!checked) selected.remove(Integer.valueOf(uid));
					else if (!selected.contains(uid)) selected.add(uid);
				}
			});
			return row;
		}
	}
}
