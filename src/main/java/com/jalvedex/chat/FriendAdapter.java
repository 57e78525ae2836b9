/*
 * Backs the friend list with a flat sequence of rows drawn from groups: the fixed groups in all
 * and one group per IM account in ims. Rows are laid out as the first fixed group, then every IM
 * group, then the remaining fixed groups. getItemViewType and getView walk that order, subtracting
 * each group's count until the index falls inside one group. The total is cached in count and
 * cleared by notifyDataSetChanged. Contacts come from EntryActivity.papaya.all through
 * updateContacts, and syncIM rebuilds the IM groups from the IM library, adding each group's
 * buttons for its sign-in state.
 */
package com.jalvedex.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaOtherWebActivity;

import java.util.Vector;

public class FriendAdapter extends BaseAdapter{
    /**
     * Icon and face drawables per IM protocol, refilled by every constructor call. syncIM indexes
     * them by a record's prot, which must lie in 0..4.
     */
    static final int[] iconResource = new int[5];
    static final int[] faceResource = new int[5];

    FriendActivity parent;
    /**
     * Cached row total; -1 means it must be recomputed.
     */
    int count = -1;
    public PGroup chatting;
    public PGroup chatroom;
    public PGroup chatgroup;
    public PGroup papayafriend;
    public PGroup nonpapayafriend;
    public Vector<PGroup> all;
    public Vector<PGroup> ims;
    /**
     * IM group that the pending log-off or delete dialog acts on. The group's button sets it just
     * before calling showDialog.
     */
    PGroup waitdel;

    public FriendAdapter(FriendActivity parent){
        for (int i = 0; i<5; ++i){
            iconResource[i] = RR.drawable("im_" + i);
            faceResource[i] = RR.drawable("im_face_" + i);
        }

        this.parent = parent;
        chatting = new PGroup(parent, this, EntryActivity.instance.getString(RR.string("chattingnow")), RR.drawable("chat"), 0, false);
        // Holds the same vector object, so cards added to papaya.chatting appear here once the
        // group is told its content changed.
        chatting.all = EntryActivity.papaya.chatting;
        chatroom = new PGroup(parent, this, EntryActivity.instance.getString(RR.string("friend_chatroom")), RR.drawable("group"), RR.drawable("chatroom_default"), false);
        chatroom.all = ChatroomCard.all;
        chatgroup = new PGroup(parent, this, EntryActivity.instance.getString(RR.string("friend_chatgroup")), RR.drawable("chatgroup"), RR.drawable("chatgroup_default_1"), false);
        chatgroup.all = ChatgroupCard.all;
        chatgroup.addButton(EntryActivity.instance.getString(RR.string("create")), new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                PapayaOtherWebActivity.view("static_newchatgroup");
            }});
        chatgroup.addButton(EntryActivity.instance.getString(RR.string("search")), new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                PapayaOtherWebActivity.view("static_searchchatgroup");
            }});
        // Toggles leave mode on the chatgroup group, swaps the label between leave and done, and
        // then redraws the list.
        final Button leave =chatgroup.addButton(EntryActivity.instance.getString(RR.string("leave")));
        leave.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                chatgroup.inleave = !chatgroup.inleave;
                if (chatgroup.inleave){
                    leave.setText(EntryActivity.instance.getString(RR.string("done")));
                }else{
                    leave.setText(EntryActivity.instance.getString(RR.string("leave")));
                }
                notifyDataSetChanged();
            }
        });
        papayafriend = new PGroup(parent, this, EntryActivity.instance.getString(RR.string("Papayafriends")), RR.drawable("pfriend"), RR.drawable("avatar_default"), true);
        nonpapayafriend = new PGroup(parent, this, EntryActivity.instance.getString(RR.string("noPapayafriends")), RR.drawable("npfriend"), RR.drawable("contacts"), false);
        papayafriend.addDeleteButton();
        nonpapayafriend.addDeleteButton();
        // This is the display order, except that the IM groups are inserted after the first entry.
        all = new Vector<PGroup>();
        all.add(chatting);
        all.add(chatgroup);
        all.add(chatroom);
        all.add(papayafriend);
        all.add(nonpapayafriend);
        ims = new Vector<PGroup>();

        // ims must exist before syncIM, which looks up existing groups in it through getIM.
        updateContacts();
        syncIM();
    }

    @Override
    public int getCount() {
        // Sums every group's count once and keeps the result until notifyDataSetChanged resets it,
        // so a change in a group's size shows only after that call.
        if (count != -1)return count;
        count = 0;
        for (int i = 0; i<all.size(); ++i)
            count+=all.elementAt(i).count();
        for (int i = 0; i<ims.size(); ++i)
            count+=ims.elementAt(i).count();
        return count;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed; each row is drawn directly by its group.
        return null;
    }

    @Override
    public long getItemId(int idx) {
        return idx;
    }

    @Override
    public int getItemViewType(int idx) {
        // Returns the group's vid for a group's first row and 0 for every other row, walking the
        // groups in display order. Example: with a first group of 3 rows and one IM group of 4,
        // index 4 becomes 1 after subtracting 3. That falls inside the IM group but is not its
        // first row, so the type is 0.
        PGroup p = all.elementAt(0);
        int count = p.count();
        if (p.count()>0){
            if (idx<count) return idx==0?p.vid:0;
            idx-=count;
        }
        for (int i = 0; i < ims.size(); ++i) {
            p = ims.elementAt(i);
            count = p.count();
            if (idx<count) return idx==0?p.vid:0;
            idx-=count;
        }
        for (int i = 1; i < all.size(); ++i) {
            p = all.elementAt(i);
            count = p.count();
            if (idx<count) return idx==0?p.vid:0;
            idx-=count;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return PGroup.vcount+100;
    }

    @Override
    public View getView(int idx, View convertView, ViewGroup parentView) {
        // Finds the group holding the row the same way and passes it the offset minus one, so a
        // group's first row arrives as -1 and its items as 0 and up. Empty groups are skipped, and
        // an index past the end yields null.
        PGroup p = all.elementAt(0);
        int count = p.count();
        if (count>0){
            if (idx<count) return p.getView(idx-1, convertView);
            idx-=count;
        }
        for (int i = 0; i < ims.size(); ++i) {
            p = ims.elementAt(i);
            count = p.count();
            if (count == 0) continue;
            if (idx<count){
                return p.getView(idx-1, convertView);
            }
            idx-=count;
        }
        for (int i = 1; i < all.size(); ++i) {
            p = all.elementAt(i);
            count = p.count();
            if (count == 0) continue;
            if (idx<count){
                return p.getView(idx-1, convertView);
            }
            idx-=count;
        }
        return null;
    }

    void closeAll(){
        int i = 0;
        for (i = 0; i < all.size(); ++i) {
            PGroup p = all.elementAt(i);
            p.close();
        }
        for (i = 0; i < ims.size(); ++i) {
            PGroup p = ims.elementAt(i);
            p.close();
        }
    }

    public void updateContacts(){
        // Rebuilds both contact groups from scratch: contacts with a user id go to papayafriend
        // and the rest to nonpapayafriend.
        papayafriend.all.clear();
        nonpapayafriend.all.clear();
        Vector<vCard> all = EntryActivity.papaya.all;
        for (int i = 0; i < all.size(); ++i) {
            vCard v = all.elementAt(i);
            if (v.hasuserid()) papayafriend.all.add(v);
            else nonpapayafriend.all.add(v);
        }
        papayafriend.notifyContentChanged();
        nonpapayafriend.notifyContentChanged();
    }

    public PGroup getIM(int vid){
        // Linear search by vid; returns null when no IM group has it.
        for (int i = 0; i < ims.size(); ++i) {
            PGroup p = ims.elementAt(i);
            if (p.vid==vid)
                return p;
        }
        return null;
    }

    public void syncIM(){
        // Builds a new list in the library's order, so groups whose records are gone are dropped.
        // An existing group is reused by vid and its bottom bar is cleared so its buttons are not
        // added twice. A new group writes its vid back into the record, which is how later lookups
        // by vid find it.
        Vector<PGroup> newims = new Vector<PGroup>();
        Vector<IMObject> lib = EntryActivity.papaya.imlib.lib;
        for (int i = 0; i < lib.size(); ++i) {
            IMObject o = lib.elementAt(i);
            PGroup p = getIM(o.vid);
            if (p == null){
                p = new PGroup(parent, this, o.username, iconResource[o.prot], faceResource[o.prot], false);
                o.vid = p.vid;
            }
            else{
                p.bottom.removeAllViews();
            }
            newims.add(p);
            // States 0 and 1 grey the icon. State 0 gets sign-in and delete buttons, state 1 gets
            // a disabled login button, and every other state gets a logout button; state 2 also
            // gets the online-only/show-all toggle.
            if (o.state == 0 || o.state == 1){
                p.icon.setColorFilter(PGroup.greyFilter);
            }
            else{
                p.icon.setColorFilter(null);
            }
            if (o.state == 0){
                final PGroup pp = p;
                Button bb = p.addButton(EntryActivity.instance.getString(RR.string("signin")));
                bb.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        IMObject p = EntryActivity.papaya.imlib.getvid(pp.vid);
                        EntryActivity.papaya.loginIM(p);
                    }});
            }
            else if (o.state==1){
                Button bb = p.addButton(EntryActivity.instance.getString(RR.string("friend_login")));
                bb.setEnabled(false);
            }
            else{
                final PGroup pp = p;
                Button bb = p.addButton(EntryActivity.instance.getString(RR.string("friend_logout")));
                bb.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        waitdel = pp;
                        parent.showDialog(1);
                    }});
            }
            if (o.state==2){
                final PGroup pp = p;
                final Button bb = p.addButton(p.showoff?EntryActivity.instance.getString(RR.string("onlineonly")):EntryActivity.instance.getString(RR.string("showall")));
                bb.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        pp.showoff = !pp.showoff;
                        pp.notifyContentChanged();
                        bb.setText(pp.showoff?EntryActivity.instance.getString(RR.string("onlineonly")):EntryActivity.instance.getString(RR.string("showall")));
                    }});
            }
            if (o.state == 0){
                final PGroup pp = p;
                Button bb = p.addButton(EntryActivity.instance.getString(RR.string("delete")));
                bb.setOnClickListener(new View.OnClickListener(){
                @Override
                    public void onClick(View v) {
                        waitdel = pp;
                        parent.showDialog(2);
                    }});
            }
            // The group's lists alias the record's online and off vectors through an unchecked
            // cast, so later changes to the record show after notifyContentChanged without another
            // sync.
            p.all = (Vector<PapayaCard>) (Vector) o.online;
            p.off = (Vector<PapayaCard>) (Vector) o.off;
            p.notifyContentChanged();
        }
        ims = newims;
    }

    public void updateIM(){
        // Refreshes each IM group's rows in place; buttons change only through syncIM.
        for (int i = 0; i < ims.size(); ++i) {
            PGroup p = ims.elementAt(i);
            p.notifyContentChanged();
        }
    }

    public void updateChattingnow(){
        // Rebinds to papaya.chatting in case that field now holds a different vector.
        chatting.all = EntryActivity.papaya.chatting;
        chatting.notifyContentChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Clears the cached total before the list asks for the count again.
        count = -1;
        super.notifyDataSetChanged();
    }
}
