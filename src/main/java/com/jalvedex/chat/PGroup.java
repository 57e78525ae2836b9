package com.jalvedex.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PapayaOtherWebActivity;

import java.util.Vector;

public class PGroup extends LinearLayout {
	
	static String phone = "";
	
	static vCard contactcard = null;
	
	public static final ColorMatrixColorFilter greyFilter = new ColorMatrixColorFilter(
			new float[] { .3f, .59f, .11f, 0, 0,
					      .3f, .59f, .11f, 0, 0, 
					      .3f, .59f, .11f, 0, 0, 
					      0,   0,    0,    1f, 0 });
	
	static int vcount = 0;
	
	boolean inleave;
	
	int R_drawable_deleting = RR.drawable("deleting");
	int R_drawable_delete =	RR.drawable("delete");	
	int R_drawable_btn_voip_end= RR.drawable("btn_voip_end");
	int R_drawable_state_3 =	RR.drawable("state_3");
	int R_drawable_down_normal =	RR.drawable("down_normal");
	int R_drawable_down_down = RR.drawable("down_down");
	int R_drawable_right_normal =	RR.drawable("right_normal");
	int R_drawable_right_down =	RR.drawable("right_down");
	int R_drawable_circle =	RR.drawable("circle");		
	
	int vid = ++vcount;
	Context context;
	FriendAdapter parent;
	public String name;
	Bitmap defaultpic;
	public Vector<PapayaCard> all;
	Vector<PapayaCard> off;
	LinearLayout top;
	LinearLayout bottom;
	boolean opened;
	boolean indelete;
	boolean showoff;
	ImageView icon;
	TextView topLabel;
	public PGroup (final Context c, FriendAdapter parent, String name, int resid, int defaultpic, boolean opened){
		super (c);
		this.context = c;
		this.parent = parent;
		this.name = name;	
		if (defaultpic!=0)
			this.defaultpic = BitmapFactory.decodeResource(EntryActivity.instance.getResources(), defaultpic);
		this.all = new Vector<PapayaCard>();	
		this.off = new Vector<PapayaCard>();
		this.setOrientation(LinearLayout.VERTICAL);		
		this.top = new LinearLayout(c);
		this.bottom = new LinearLayout(c);
		bottom.setVisibility(View.GONE);
		this.opened = opened;
		this.indelete = false;		
		this.showoff = false;
		this.setBackgroundResource(RR.drawable("grouptop"));
		this.addView(top);		
		this.addView(bottom);
		
		top.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, ViewUtils.rp(45)));
		top.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout ll = new LinearLayout (c);
		ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		top.addView(ll);
		bottom.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
		LinearLayout.LayoutParams l = gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
	
		ImageView iv = new ImageView(c);
		iv.setPadding(5,0,5,0);
		
		iv.setImageResource(resid);
		iv.setLayoutParams(gravityLayout(28, 28, Gravity.CENTER_VERTICAL));
		
		
		icon = iv;
		
		TextView tv = new TextView(c);
		tv.setLayoutParams(l);
		if(off.size()>0)
		{
			tv.setText(name + " (" + all.size() + "/" + off.size() + ")");
		}
		else
		{
			tv.setText(name + " (" + all.size() + ")");
		}
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(16);
		topLabel = tv;
		LinearLayout tml = new LinearLayout(c);
		tml.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		tml.setGravity(Gravity.RIGHT);
		
		top.addView(tml);
		
		ImageButton ib = new ImageButton(c);

		ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
		ib.setImageResource(opened?R_drawable_down_down:R_drawable_right_down);
		if(opened) open();
		
		ib.setBackgroundColor(0x00000000);
		ib.setOnTouchListener(new View.OnTouchListener(){
		
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action==MotionEvent.ACTION_DOWN) ib.setImageResource(PGroup.this.opened?R_drawable_down_down:R_drawable_right_down); 
				else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) ib.setImageResource(PGroup.this.opened?R_drawable_down_normal:R_drawable_right_normal);				
				return false;
			}
		});		
		OnClickListener toggle = new OnClickListener(){
			public void onClick(View v) {
				if	(PGroup.this.opened) {		
					close();
					ib.setImageResource(R_drawable_right_normal);
					}
				else {
					open();
					ib.setImageResource(R_drawable_down_normal);
					}
					PGroup.this.parent.count = -1;
					PGroup.this.parent.notifyDataSetChanged();
			}		
		};
		this.setOnClickListener(toggle);
		ib.setOnClickListener(toggle);
		
		ll.addView(iv);
		ll.addView(tv);		
		tml.addView(ib);
	}
		
	public void notifyContentChanged()
	{
		if(off.size()>0)
		{
			topLabel.setText(name + " (" + all.size() + "/" + off.size() + ")");
		}
		else
		{
			topLabel.setText(name + " (" + all.size() + ")");
		}
		parent.notifyDataSetChanged();
	}
	LinearLayout.LayoutParams gravityLayout(int lw, int lh, int gravity){
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(lw, lh);
		l.gravity = gravity;
		return l;
	}
	Button addButton(String label){
		Button btn = new Button(context, null, android.R.attr.buttonStyleSmall);		
		btn.setText(label);
		bottom.addView(btn);
		return btn;
	}
	Button addButton(String label, OnClickListener l){
		Button btn = new Button(context, null, android.R.attr.buttonStyleSmall);		
		btn.setText(label);
		btn.setOnClickListener(l);
		bottom.addView(btn);
		return btn;
	}
	void addDeleteButton(){
		final Button btn = new Button(context, null, android.R.attr.buttonStyleSmall);
		btn.setText(EntryActivity.instance.getString(RR.string("delete")));
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (indelete) {
					indelete = false;
					for (int i=0; i < all.size(); i++)
						if (((vCard)all.elementAt(i)).deleting) ((vCard)all.elementAt(i)).deleting = false;									
					btn.setText(EntryActivity.instance.getString(RR.string("delete")));
				}
				else {
					indelete = true;
					btn.setText(EntryActivity.instance.getString(RR.string("done")));
				}				
				parent.notifyDataSetChanged();
			}		
		});
		bottom.addView(btn);
	}
	void setupSubView(int i, LinearLayout ll){
		final PapayaCard card;		
		if (showoff) card = off.elementAt(i);
		else 
			card = all.elementAt(i);
		if (indelete) {
			final ImageButton ib = new ImageButton(context, null, android.R.attr.buttonStyleSmall);
			if (card instanceof vCard && ((vCard)card).deleting) ib.setImageResource(R_drawable_deleting);
			else if (card instanceof vCard) ib.setImageResource(R_drawable_delete);
			
			ib.setBackgroundColor(0x00000000);		
			ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL));
			
			ib.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					((vCard)card).deleting = !((vCard)card).deleting;
					if(((vCard)card).deleting) {ib.setImageResource(R_drawable_state_3);
						
					}else{
					 ib.setImageResource(R_drawable_btn_voip_end);
					}
					
					ib.setBackgroundColor(0x00000000);
					ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL));
					PGroup.this.parent.notifyDataSetChanged();					
				}
				
			});
			ll.addView(ib);
		}
		else if (inleave) {
			final ImageButton ib = new ImageButton(context, null, android.R.attr.buttonStyleSmall);
			if (card instanceof ChatgroupCard && ((ChatgroupCard)card).leaving ) ib.setImageResource(R_drawable_deleting);
			else if (card instanceof ChatgroupCard ) ib.setImageResource(R_drawable_delete);
			
			ib.setBackgroundColor(0x00000000);		
			ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL));
			
			
			
			
			ib.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					((ChatgroupCard)card).leaving = !((ChatgroupCard)card).leaving;
					if(((ChatgroupCard)card).leaving) {ib.setImageResource(R_drawable_state_3);
						
					}else{
					 ib.setImageResource(R_drawable_btn_voip_end);
					}
					
					ib.setBackgroundColor(0x00000000);
					ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL));
					PGroup.this.parent.notifyDataSetChanged();					
				}
				
			});
			ll.addView(ib);
		}
		
		ImageView imgv = new ImageView(context);
		if (card.getheadimg()!=null) 
			imgv.setImageBitmap(card.getheadimg());
		else if (defaultpic!=null) imgv.setImageBitmap(defaultpic);
		else if (this == parent.chatting){
				PGroup p = EntryActivity.papaya.chattinggroup.elementAt(i);
				if (p.defaultpic!=null){
					imgv.setImageBitmap(p.defaultpic);
				}
		}
		if (card.state == 0 && !(card instanceof UserCard)) 
			imgv.setColorFilter(greyFilter);
		else 	imgv.setColorFilter(null);
		imgv.setLayoutParams(new LayoutParams(60, 60));
		ll.addView(imgv);
		
		LinearLayout tx = new LinearLayout(context);
		tx.setOrientation(VERTICAL);
		tx.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

		
		LinearLayout toptx = new LinearLayout(context);
			toptx.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			TextView tv = new TextView(context);
			tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			tv.setText(card.getname());
			tv.setTextSize(18);
			tv.setTypeface(Typeface.create((String)null, Typeface.BOLD));
			tv.setTextColor(Color.BLACK);
		toptx.addView(tv);
		TextView timetv = new TextView(context);
			if (card.gettimeinfo()!=null) timetv.setText(card.gettimeinfo());
			if (card instanceof vCard && ((vCard)card).deleting) timetv.setVisibility(View.GONE);
		toptx.addView(timetv);
		tx.addView(toptx);
		
		TextView statustv = new TextView(context);
			statustv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			if (card.getstatus()!=null)  statustv.setText(card.getstatus());

		tx.addView(statustv);
		ll.addView(tx);
		
		if (this == parent.chatting && card.unread>0){
			
			TextView unread = new TextView(context);
				unread.setText(""+card.unread);
				unread.setTextColor(Color.BLACK);
				unread.setTextSize(20);
				unread.setBackgroundResource(R_drawable_circle);
				unread.setLayoutParams(gravityLayout(ViewUtils.rp(25), ViewUtils.rp(25), Gravity.CENTER_VERTICAL));			
				unread.setGravity(Gravity.CENTER);
			ll.addView(unread);
			
		}	
		else if (!inleave && card instanceof ChatgroupCard && this!=parent.chatting && ((ChatgroupCard)card).isadmin){
			final ImageButton ib = new ImageButton(context, null, android.R.attr.buttonStyleSmall);
			ib.setImageResource(RR.drawable("accessory_manage"));
			ib.setBackgroundColor(0x00000000);
			ib.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					parent.parent.startSubActivity(new ChatgroupManageActivity(parent.parent, (ChatgroupCard)card));
				}				
			});			
			ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL));
			ll.addView(ib);
		}
		else timetv.setPadding(0, 0, 10, 0);
		if (card instanceof vCard && ((vCard)card).deleting){
			Button ib = new Button(context, null, android.R.attr.buttonStyleSmall);
			ib.setText(EntryActivity.instance.getString(RR.string("delete")));
			ib.setBackgroundColor(0xffdc143c);
			ib.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					((vCard)card).deleting = false;
					PGroup.this.all.remove(card);
					EntryActivity.papaya.delContact(card);
					PGroup.this.parent.notifyDataSetChanged();
				}				
			});			
			ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL));
			ll.addView(ib);
		}
		else if (card instanceof ChatgroupCard && ((ChatgroupCard)card).leaving){
			Button ib = new Button(context, null, android.R.attr.buttonStyleSmall);
			ib.setText(EntryActivity.instance.getString(RR.string("leave")));
			ib.setBackgroundColor(0xffdc143c);
			ib.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					((ChatgroupCard)card).leaving = false;		
					EntryActivity.papaya.send(303,((ChatgroupCard)card).roomid);
					PGroup.this.parent.notifyDataSetChanged();
				}				
			});			
			ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL));
			ll.addView(ib);
		}
		
		ll.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (PGroup.this == parent.nonpapayafriend){
					PapayaOtherWebActivity.view("static_invite?method=3");
				}
				else {			
					if (EntryActivity.papaya.chatting.indexOf(card)==-1) {
						if (card instanceof ChatroomCard) {
							ChatroomCard cc = (ChatroomCard)card;
							if (!EntryActivity.papaya.entered.contains(cc.roomid)){
								FriendActivity.instance.queryRule(cc);
								return;
							}
							EntryActivity.papaya.loginChatroom(cc);
						}	
						else if (card instanceof ChatgroupCard) {
							 ChatgroupCard cc = (ChatgroupCard)card;
							EntryActivity.papaya.listChatgroup(cc);
						}						
						EntryActivity.papaya.checkOnline(card);
						EntryActivity.papaya.chattingidx = EntryActivity.papaya.chatting.size();
						EntryActivity.papaya.chatting.add(card);
						EntryActivity.papaya.chattinggroup.add(PGroup.this);
						parent.chatting.notifyContentChanged();	
						
					}
					else EntryActivity.papaya.chattingidx = EntryActivity.papaya.chatting.indexOf(card);
					parent.parent.startSubActivity(new ChatActivity(parent.parent));		
				}								
			}
		});
	}
	void subItem(int i, View view){
		LinearLayout ll = (LinearLayout)view;
		ll.removeAllViews();
		
		setupSubView(i,ll);
	}
	
	View subItem(int i){
		LinearLayout ll = new LinearLayout(context);		
		setupSubView(i,ll);
		return ll;
		
	}
	View getView(int i, View view){		
		if (i==-1) { if (view==null) view = PGroup.this; }
		else if (view!=null) subItem(i, view);
		else view = subItem(i);
		return view;
	}
	void close(){
		bottom.setVisibility(View.GONE);
		opened = false;
	}
	void open(){
		bottom.setVisibility(View.VISIBLE);
		opened = true;
	}
	int count(){				
		if (all.size()==0 && this==parent.chatting ) return 0;
		if (!opened) return 1;
		if (showoff) return (off.size() + 1);
		return (all.size() + 1);
	}
}
