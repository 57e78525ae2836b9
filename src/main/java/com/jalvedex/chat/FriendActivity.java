/*
 * Shows the friend and IM list screen: it builds a FriendAdapter over the list view, wires the
 * search, add-IM and status buttons, and hosts the numbered dialogs that the adapter's row buttons
 * and queryRule open. Dialogs 1 and 2 act on the adapter's waitdel group, and dialog 4 acts on
 * querycard, so each of those fields must be set before the matching showDialog call. Results from
 * the contacts, camera and gallery activities come back through onActivityResult and are handed on
 * to EntryActivity.papaya. onResume resyncs the adapter's IM groups each time the screen comes
 * back to the front.
 */
package com.jalvedex.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.io.ByteArrayOutputStream;

public class FriendActivity extends TitleActivity{
    /**
     * Request codes for onActivityResult. Only PICK_CONTACT_REQUEST, VIEW_CONTACT_REQUEST,
     * INTENT_REQUEST_CAMERA and SELECT_IMAGE have cases there, so a result carrying ACT_ADDIM
     * reaches the default branch and is only logged.
     */
    public static final int ACT_ADDIM = 1;
    public static final int SELECT_IMAGE = 2;
    public static final int PICK_CONTACT_REQUEST = 3;
    public static final int VIEW_CONTACT_REQUEST = 4;
    public static final int INTENT_REQUEST_CAMERA  = 5;

    /**
     * Static handle to the most recently created screen. It is assigned as the last step of
     * onCreate, so it is published only after the adapter and buttons exist.
     */
    public static FriendActivity instance;

    ImageView headimg;
    ImageButton statusbtn;
    ImageButton searchbtn;
    /**
     * Adapter shared with the dialogs: their handlers read and change its waitdel, ims, chatting
     * and chatroom groups.
     */
    public FriendAdapter group;
    /**
     * Chatroom whose rule dialog 4 shows; queryRule sets it just before that dialog is built.
     */
    ChatroomCard querycard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        headimg = (ImageView)findViewById(RR.id("headimg"));
        statusbtn = (ImageButton)findViewById(RR.id("statusbtn"));
        searchbtn = (ImageButton)findViewById(RR.id("searchbtn"));

        // Final so the search listener can move the selection on this list.
        final ListView lv = (ListView)findViewById(RR.id("friendlist"));
        lv.setDividerHeight(1);
        group = new FriendAdapter(this);
        lv.setAdapter(group);
        searchbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                EditText searchname = (EditText)findViewById(RR.id("searchname"));
                String name = searchname.getText().toString();
                // An empty query does nothing. Otherwise the friends group is opened first, so
                // that its contact rows exist at the positions getPosition counts.
                if (name.length()>0){
                    FriendActivity.this.group.papayafriend.open();
                    FriendActivity.this.group.papayafriend.notifyContentChanged();
                    lv.requestFocusFromTouch();
                    lv.setSelection(getPosition(name));
                    lv.setDrawSelectorOnTop(false);
                    ((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        Button addimbtn = (Button)findViewById(RR.id("addimbtn"));
        addimbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FriendActivity.this.startSubActivity(new AddimActivity(FriendActivity.this));
            }
        });
        statusbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Dialog 0 is the status picker built in onMyDialog.
                FriendActivity.this.showDialog(0);
            }
        });

        // Both read the account held in EntryActivity.papaya. Both are public and can be rerun to
        // refresh the header.
        setHeadImg();
        setStatusBtn();

        instance = this;
    }

    /**
     * Computes the list row of the first friend whose name starts with the query, ignoring case.
     * The rows ahead of the friends group are every group listed before it in all plus every IM
     * group; only their sum matters, so the adapter's different display order does not change the
     * result. The adapter hands a group's first row to it as -1, so a match at index i sits at
     * offset i+1. Example: groups of 3, 1 and 1 rows ahead, no IM groups, and a match at index 2
     * give 5+3 = 8. With no match the result is the friends group's first row.
     */
    protected int getPosition(String name){
        int count = 0;
        int i = 0;
        for (i = 0; i<group.all.size(); ++i){
            if (group.all.elementAt(i)==group.papayafriend) break;
            count+=group.all.elementAt(i).count();
        }
        for (i = 0; i<group.ims.size(); ++i){
            count+=group.ims.elementAt(i).count();
        }
        String lowerName = name.toLowerCase();
        for (i = 0; i<group.papayafriend.all.size(); ++i){
            if (group.papayafriend.all.elementAt(i).getname().toLowerCase().startsWith(lowerName)){
                count+=i+1;
                break;
            }
        }
        return count;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the IM groups each time the screen returns, which picks up changes made to the
        // IM library while the screen was hidden.
        group.syncIM();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    public void setStatusBtn(){
        // The drawable is looked up by a name built from the numeric state; for example, state 2
        // uses state_2.
        int rid = RR.drawable("state_" + EntryActivity.papaya.state);
        statusbtn.setImageResource(rid);
    }

    public void setHeadImg(){
        // Falls back to the avatar_unknown drawable when the account has no head image bitmap.
        if (EntryActivity.papaya.headimg != null){
            headimg.setImageBitmap(EntryActivity.papaya.headimg);
        }
        else{
            headimg.setImageResource(RR.drawable("avatar_unknown"));
        }
    }

    @Override
    protected Dialog onMyDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 0: // statusDialog
            dialog = new CustomDialog.Builder(this)
                   .setAdapter(new StatusAdapter(this), new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // List positions 0, 1 and 2 map to states 1, 2 and 3; any other
                           // position only closes the dialog.
                           if (which == 0){ 
                               EntryActivity.papaya.changeState(1);
                           }
                           else if (which == 1) {
                               EntryActivity.papaya.changeState(2);
                           }
                           else if (which == 2) {
                               EntryActivity.papaya.changeState(3);
                           }
                           FriendActivity.this.dismissDialog(0);
                           FriendActivity.this.removeDialog(0);
                       }
                   })
                   .setOnCancelListener(new DialogInterface.OnCancelListener(){
                       @Override
                       public void onCancel(DialogInterface dialog) {
                           FriendActivity.this.removeDialog(0);
                       }})
                   .create();
        break;
        // Log-off confirmation. An IM group's logout button opens it after storing that group in
        // group.waitdel.
        case 1: {
            CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
            customBuilder.setMessage(EntryActivity.instance.getString(RR.string("logoff_confirm")))
                    .setTitle(EntryActivity.instance.getString(RR.string("warning")))
                    .setNegativeButton(EntryActivity.instance.getString(RR.string("base_no")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FriendActivity.this.dismissDialog(1);
                            FriendActivity.this.removeDialog(1);
                        }
                    })
                    .setPositiveButton(EntryActivity.instance.getString(RR.string("base_yes")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PGroup p = group.waitdel;
                            // The group's vid is the key that links it to its IM record in imlib.
                            EntryActivity.papaya.logoffIM(EntryActivity.papaya.imlib.getvid(p.vid));
                            FriendActivity.this.dismissDialog(1);
                            FriendActivity.this.removeDialog(1);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            FriendActivity.this.removeDialog(1);
                        }
                    });
            dialog = customBuilder.create();
        }
        break;
        // Delete confirmation for an IM account, opened the same way from a signed-out group's
        // delete button.
        case 2: {
            CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
            customBuilder.setMessage(EntryActivity.instance.getString(RR.string("im_delete_confirm")))
                    .setTitle(EntryActivity.instance.getString(RR.string("warning")))
                    .setNegativeButton(EntryActivity.instance.getString(RR.string("base_no")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FriendActivity.this.dismissDialog(2);
                            FriendActivity.this.removeDialog(2);
                        }
                    })
                    .setPositiveButton(EntryActivity.instance.getString(RR.string("base_yes")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PGroup p = group.waitdel;
                            // The account is removed from the library and its group from the
                            // adapter's list, and then the list is refreshed. notifyDataSetChanged
                            // also drops the adapter's cached row count.
                            EntryActivity.papaya.imlib.delete(EntryActivity.papaya.imlib.getvid(p.vid));
                            group.ims.remove(p);
                            group.notifyDataSetChanged();
                            FriendActivity.this.dismissDialog(2);
                            FriendActivity.this.removeDialog(2);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            FriendActivity.this.removeDialog(2);
                        }
                    });
            dialog = customBuilder.create();}
        break;
        // Plain notice with a single OK button and no cancel handler.
        case 3: {
            CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
            customBuilder.setMessage(EntryActivity.instance.getString(RR.string("login_fail")))
                    .setTitle(EntryActivity.instance.getString(RR.string("warning")))
                    .setPositiveButton(EntryActivity.instance.getString(RR.string("base_ok")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FriendActivity.this.dismissDialog(3);
                            FriendActivity.this.removeDialog(3);
                        }
                    });
            dialog = customBuilder.create();}
        break;
        case 4:
        {
            CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
            // The message is querycard's rule, so queryRule must have set the card before this
            // dialog is built.
            customBuilder.setTitle(EntryActivity.instance.getString(RR.string("accept_roomrule")))
                    .setMessage(querycard.rule)
                    .setNegativeButton(EntryActivity.instance.getString(RR.string("base_no")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FriendActivity.this.removeDialog(4);
                        }
                    })
                    .setPositiveButton(EntryActivity.instance.getString(RR.string("base_yes")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FriendActivity.this.dismissDialog(4);
                            FriendActivity.this.removeDialog(4);
                            // To enter the room, chattingidx is set to the size of chatting before
                            // the card is added, so it indexes the new card; for example, two open
                            // chats give index 2. The chatting and chattinggroup lists each grow
                            // by one together, the card in one and the chatroom group in the
                            // other.
                            EntryActivity.papaya.entered.add(querycard.roomid);
                            EntryActivity.papaya.loginChatroom(querycard);
                            EntryActivity.papaya.chattingidx = EntryActivity.papaya.chatting.size();
                            EntryActivity.papaya.chatting.add(querycard);
                            EntryActivity.papaya.chattinggroup.add(group.chatroom);
                            group.chatting.notifyContentChanged();
                            startSubActivity(new ChatActivity(FriendActivity.this));
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            FriendActivity.this.removeDialog(4);
                        }
                    });
            dialog = customBuilder.create();}
        break;
        // Function menu from FunctionAdapter; choosing any entry here only closes the dialog.
        case 5:
            dialog = new CustomDialog.Builder(FriendActivity.this)
                .setAdapter(new FunctionAdapter(FriendActivity.this), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FriendActivity.this.dismissDialog(5);
                        FriendActivity.this.removeDialog(5);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        FriendActivity.this.removeDialog(5);
                    }
                })
                .create();
            break;
        default:
            dialog = super.onMyDialog(id);
        break;
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches by request code. Contact results are inserted or saved on OK, and the
        // temporary contact is dropped on cancel; any other result code is ignored.
        switch (requestCode) {
        case PICK_CONTACT_REQUEST:
            if (resultCode == RESULT_OK) {
                EntryActivity.papaya.insertNewContact(data);
            }
            else if (resultCode == RESULT_CANCELED) {
                EntryActivity.papaya.deleteTempContact();
            }
            break;

        case VIEW_CONTACT_REQUEST:
            if (resultCode == RESULT_OK) {
                EntryActivity.papaya.saveEditContact(data);
            }
            else if (resultCode == RESULT_CANCELED) {
                EntryActivity.papaya.deleteTempContact();
            }
            break;

        case INTENT_REQUEST_CAMERA:
        case SELECT_IMAGE:
            // Camera and gallery share one path. The image is loaded at 240 by 240, from the
            // content URI for the gallery and from the returned intent for the camera, then
            // compressed as JPEG at quality 35 and sent as bytes. An exception while loading or
            // sending is logged and the photo is dropped.
            if (resultCode == RESULT_OK) {
                try {
                    Bitmap bm = null;
                    if (requestCode == SELECT_IMAGE) {
                        bm = ViewUtils.createScaledBitmap(getContentResolver(), data.getData(), 240, 240, true);
                    }
                    else {
                        bm = ViewUtils.getCameraBitmap(this, data, 240, 240, true);
                    }
                    // A null bitmap sends nothing; otherwise the bitmap is recycled only after its
                    // bytes have been copied into the stream.
                    if (bm != null) {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 35, os);
                        EntryActivity.papaya.sendPictureFinal(os.toByteArray());
                        bm.recycle();
                    }
                } catch(Exception e) {
                    LogUtils.w(e, "Failed to upload photo");
                }
            }
            break;

        default:
            LogUtils.w("unknown request code: " + requestCode);
            break;
        }
    }

    @Override
    protected int myLayout() {
        return RR.layout("friend");
    }
    @Override
    protected String title() {
        return EntryActivity.instance.getString(RR.string("friendim"));
    }

    /**
     * Stores the card before showing dialog 4, which reads the card's rule and room id.
     */
    public void queryRule(ChatroomCard cc){
        querycard = cc;
        showDialog(4);
    }

    /**
     * Does nothing for an unknown room id. Otherwise it asks for the group's member list and opens
     * the member screen for that card.
     */
    public void showInvite(int roomid){
        ChatgroupCard card = ChatgroupCard.get(roomid);
        if (card == null) return;
        EntryActivity.papaya.listChatgroup(card);
        startSubActivity(new ChatgroupMemberActivity(FriendActivity.this, card));
    }
}
