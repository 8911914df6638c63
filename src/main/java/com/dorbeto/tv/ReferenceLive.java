package com.dorbeto.tv;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;

final class ReferenceLive {
  final MainActivity a; final ReferenceStyle style;
  ReferenceLive(MainActivity activity) {
    a=activity; style=new ReferenceStyle(a);
  }
  JSONObject selected; String selectedId=""; TextView title, programme, previewStatus;
  ImageView artwork; FrameLayout preview; Runnable pendingPreview; int previewToken=0;
  boolean recentOnly=false;
  final HashSet<String> epgPending=new HashSet<>();
void show() {
    a.seriesDetailItem=null; a.kind="live"; a.category=""; a.search=""; a.catalog=null; a.matches=new int[0]; a.shown=0;
    a.screen("browse"); a.liveUi=this; a.libraryUi=null;
    a.categoryNames.clear(); a.gridColumns=1;
    style.top("live",null);
    TextView head=style.label("Live TV",24,Color.WHITE); head.setTypeface(null, Typeface.BOLD);
    if (a.getResources().getConfiguration().screenHeightDp >= 400) { a.root.addView(head); a.gap(a.root, 16); }
    LinearLayout workspace=a.row(); workspace.setGravity(Gravity.TOP);
    ScrollView categoryPage=new ScrollView(a); a.categoryRail=a.column();
    a.categoryRail.setPadding(0,0,a.dp(12),0); categoryPage.addView(a.categoryRail);
    workspace.addView(categoryPage,new LinearLayout.LayoutParams(a.dp(a.wide()?166:116),-1));
    LinearLayout right=a.column(); LinearLayout preview=a.column();
    LinearLayout titleRow=a.row();
    title=style.label("Choose a channel",25,Color.WHITE); title.setTypeface(null,Typeface.BOLD); title.setMaxLines(2);
    titleRow.addView(title,new LinearLayout.LayoutParams(0,-2,1f));
    titleRow.addView(style.label(new SimpleDateFormat("h:mm a",Locale.getDefault()).format(new Date()),16,Color.WHITE));
    preview.addView(titleRow); programme=style.label("Programme information will appear when available.",12,ReferenceStyle.MUTED);
    preview.addView(programme);
    View previewSpacer=new View(a); preview.addView(previewSpacer,new LinearLayout.LayoutParams(1,0,1f));
    preview.addView(style.label(a.wide()?"◀ ▶ Programmes   ↑ ↓ Channels   OK Watch   Back Channel / live guide":
            "Swipe guide · Tap to watch · Hold channel for favorites",10,ReferenceStyle.MUTED));
    int infoHalfHeight=a.dp(a.wide()?200:155);
    right.addView(preview,new LinearLayout.LayoutParams(-1,infoHalfHeight));
    // Keeps the info panel at no more than its default height, a third of the area, or the space
    // left after a 200dp list (at least 36dp), whichever is smallest. At 300dp tall: min(200 or
    // 155, 100, 100) = 100.
    right.addOnLayoutChangeListener((ignored,left,top,rightEdge,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
      int height=bottom-top; if(height<=0) return;
      int explicit=a.dp(a.wide()?200:155);
      int proportional=height/3;
      int spaceForList=Math.max(a.dp(36),height-a.dp(200));
      int half=Math.min(explicit,Math.min(proportional,spaceForList));
      LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)preview.getLayoutParams();
      // Returns early when the height is unchanged so that applying the params cannot trigger this
      // listener again in a loop.
      if(params.height==half) return;
      // Posted rather than applied directly, because changing layout params inside a layout
      // callback would request layout while one is already running.
      params.height=half; preview.post(()->preview.setLayoutParams(params));
    });
    a.gap(right,8); LinearLayout guideHeader=a.row(); guideHeader.setBackgroundColor(0xFF28292C);
    TextView daySlot=style.label(new SimpleDateFormat("EEE d MMM",Locale.getDefault()).format(new Date()),11,ReferenceStyle.MUTED);
    daySlot.setPadding(a.dp(10),0,0,0); daySlot.setGravity(Gravity.CENTER_VERTICAL);
    guideHeader.addView(daySlot,new LinearLayout.LayoutParams(a.dp(a.wide()?200:120),a.dp(34)));
    // Rounds down to the half hour, so 14:47 gives headers from 14:30 in six 30-minute steps,
    // covering three hours.
    Calendar slot=Calendar.getInstance(); slot.set(Calendar.MINUTE,slot.get(Calendar.MINUTE)<30?0:30);
    SimpleDateFormat fmt=new SimpleDateFormat("h:mm",Locale.getDefault());
    for(int i=0;i<6;i++){TextView t=style.label(fmt.format(slot.getTime()),9,ReferenceStyle.MUTED);
      guideHeader.addView(t,new LinearLayout.LayoutParams(0,a.dp(34),1f));slot.add(Calendar.MINUTE,30);}
    right.addView(guideHeader);
    // While descendants are blocked, the list itself holds focus and cursor tracks the highlighted
    // channel. Up and down then move through channels one at a time without focusing buttons
    // inside the rows.
    a.itemList=new ListView(a){
      int cursor=-1;
      // Any touch leaves cursor mode so that row buttons can take focus and clicks again.
      @Override public boolean onTouchEvent(MotionEvent event){cursor=-1;setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);return super.onTouchEvent(event);}
      @Override public boolean dispatchKeyEvent(KeyEvent event){
      int key=event.getKeyCode();
      // Right moves focus from the list into the row at cursor, so the programme buttons can be
      // reached. Without a cursor it falls back to the first visible row.
      if(key==KeyEvent.KEYCODE_DPAD_RIGHT&&getDescendantFocusability()==ViewGroup.FOCUS_BLOCK_DESCENDANTS){
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        View focused=getChildAt(Math.max(0,cursor-getFirstVisiblePosition()));
        if(focused!=null)focused.requestFocus();}
      // OK plays only while the list itself holds focus in cursor mode. Both key actions are
      // consumed, but playback starts only on the release.
      if((key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER)&&cursor>=0&&cursor<getCount()&&findFocus()==this){if(event.getAction()==KeyEvent.ACTION_UP)playSelected();return true;}
      if(key!=KeyEvent.KEYCODE_DPAD_DOWN&&key!=KeyEvent.KEYCODE_DPAD_UP)
        return super.dispatchKeyEvent(event);
      if(a.catalog==null||getCount()==0)return super.dispatchKeyEvent(event);
      // The release of up or down is consumed so the list does not move a second time.
      if(event.getAction()!=KeyEvent.ACTION_DOWN)return true;

      int current=cursor;
      View focused=findFocus();
      // On the first step, it starts from the row button that has focus, if any.
      if(current<0&&focused!=null&&focused!=this){
        int viewPosition=getPositionForView(focused);
        if(viewPosition>=0)current=viewPosition;
      }

      int next=(current<0?getFirstVisiblePosition():current)+(key==KeyEvent.KEYCODE_DPAD_DOWN?1:-1);
      // At either end the key goes to the default handling, so focus can leave the list.
      if(next<0||next>=getCount())return super.dispatchKeyEvent(event);

      setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      requestFocus();
      cursor=next;
      setSelectionFromTop(next,0);
      // The adapter position is mapped through matches to the row index in the catalog.
      JSONObject channel=a.catalog.rows.optJSONObject(a.matches[next]);
      select(channel,false);
      return true;
    }};
    a.itemList.setDividerHeight(a.dp(3)); a.itemList.setDivider(new ColorDrawable(ReferenceStyle.BG));
    a.itemList.setCacheColorHint(ReferenceStyle.BG);
    a.itemList.setItemsCanFocus(true); a.itemList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    a.catalogAdapter=a.new CatalogAdapter(); a.categoryShelf=new CategoryShelf(a);
    a.itemList.setAdapter(a.catalogAdapter); right.addView(a.itemList,new LinearLayout.LayoutParams(-1,0,1f));
    workspace.addView(right,new LinearLayout.LayoutParams(0,-1,1f));
    a.root.addView(workspace,new LinearLayout.LayoutParams(-1,0,1f));
    a.moreButton=style.action("Show next 200",()->{a.shown=Math.min(a.matches.length,a.shown+200);
      a.notifyCatalog();a.updateCount();}); a.moreButton.setVisibility(View.GONE); a.root.addView(a.moreButton);
    a.status=style.label("Loading channels…",11,ReferenceStyle.MUTED); a.root.addView(a.status);
    previewStatus=style.label("",10,ReferenceStyle.MUTED); artwork=new ImageView(a);
    renderCategories();
    a.itemList.setOnScrollListener(new AbsListView.OnScrollListener(){public void onScrollStateChanged(AbsListView v,int s){}
      public void onScroll(AbsListView v,int f,int visible,int total){
        // Adds the next 200 rows when the list is scrolled within two rows of the end. The posted
        // task checks current() because the screen may have changed before it runs.
        if(total>0&&f+visible>=total-2&&a.shown<a.matches.length)a.ui.post(()->{
          if(!current())return; a.shown=Math.min(a.matches.length,a.shown+200); a.catalogAdapter.notifyDataSetChanged(); });}});
    a.itemList.setFocusableInTouchMode(true);
    a.itemList.requestFocus(); a.loadItems(false); a.loadCategories(false);
  }

  /**
   * Async callbacks check this before they touch views built by this instance.
   */
  boolean current(){return !a.destroyed&&a.liveUi==this&&a.page.equals("browse")&&a.kind.equals("live");}
  /**
   * The search text is saved first because the search box is rebuilt with the rail.
   */
  void renderCategories() { if(a.categoryRail==null)return; String draft=a.search; a.categoryRail.removeAllViews();
    a.searchBox=a.input("Search",false);
    a.searchBox.setTextSize(13);a.searchBox.setText(draft);a.searchBox.setBackground(style.box(ReferenceStyle.PANEL,ReferenceStyle.EDGE,7));
    a.categoryRail.addView(a.searchBox,new LinearLayout.LayoutParams(-1,a.dp(56)));
    a.gap(a.categoryRail,18);
    addCategory("★   Favorites","@favorites",a.favoritesOnly);
    for(Map.Entry<String,String> category:a.categoryNames.entrySet()){
      if(a.sportsOnly&&!isSports(category.getValue()))continue;
      addCategory(category.getValue(),category.getKey(),a.category.equals(category.getKey()));}
    a.searchBox.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int after){}
      // Each keystroke restarts a 180 ms delay, so the filter runs once when typing stops.
      public void onTextChanged(CharSequence s,int i,int b,int c){a.search=s.toString();if(a.pendingSearch!=null)a.ui.removeCallbacks(a.pendingSearch);a.pendingSearch=()->a.filter();a.ui.postDelayed(a.pendingSearch,180);}
      public void afterTextChanged(Editable s){}});
  }
  /**
   * trim() drops the trailing space, leaving the pattern ending in ".*". A name matches when any
   * keyword appears anywhere in it.
   */
  static boolean isSports(String n){String x=n.toLowerCase(Locale.ROOT);return x.matches(".*(sport|nfl|nba|nhl|mlb|football|soccer|premier|ufc|boxing|bein|espn|f1|racing|cricket|tennis|ppv).* ".trim());}
  void addCategory(String label,String id,boolean selected){
    // The favorites and recent toggles exclude each other. Picking a real category clears both.
    Button b=style.action(label,id.equals("@favorites")?()->{a.favoritesOnly=!a.favoritesOnly;recentOnly=false;renderCategories();a.filter();}
      :id.equals("@recent")?()->{recentOnly=!recentOnly;a.favoritesOnly=false;renderCategories();a.filter();}
      :()->{recentOnly=false;a.favoritesOnly=false;a.selectCategory(id);}); b.setTextSize(12);b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
    b.setBackground(style.states(selected?ReferenceStyle.ACTIVE:0,false,7));
    a.categoryRail.addView(b,new LinearLayout.LayoutParams(-1,a.dp(38)));
  }
  /** Keeps the current channel if it is still listed; otherwise selects the first match. */
  void onCatalog() {
    // matches[0] below depends on shown never exceeding matches.length, which the increments in
    // this class keep true.
    if (a.shown <= 0) return;
    boolean found=false;
    for (int i : a.matches) if (a.catalog.rows.optJSONObject(i).optString("stream_id").equals(selectedId)) { found=true; break; }
    if (!found) {
      // selectedId is cleared first because select() ignores an item whose id is already selected.
      selected=null; selectedId="";
      select(a.catalog.rows.optJSONObject(a.matches[0]), false);
    }
  }

  View channelRow(int adapterPosition) {
    int index = adapterPosition;
    JSONObject item=a.catalog.rows.optJSONObject(a.matches[index]);
    String id=item.optString("stream_id"); LinearLayout row=a.row();
    row.setBackground(style.box(id.equals(selectedId)?0xFF2B2427:ReferenceStyle.PANEL,0,6));
    ImageView logo=new ImageView(a); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    a.posters.load(a.artwork(item),logo);row.addView(logo,new LinearLayout.LayoutParams(a.dp(44),a.dp(48)));
    Button name=style.action(item.optString("name"),()->{if(selectedId.equals(id))playSelected();else select(item,true);});
    name.setTextSize(14);name.setMaxLines(2);name.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
    name.setBackground(style.states(0,id.equals(selectedId),5));
    name.setOnFocusChangeListener((v,focused)->{if(focused)select(item,true);});
    name.setOnLongClickListener(v->{a.toggleFavorite(item);Toast.makeText(a,"My list updated",Toast.LENGTH_SHORT).show();return true;});
    row.addView(name,new LinearLayout.LayoutParams(a.dp(a.wide()?156:90),a.dp(50)));
    LinearLayout guide=a.row();
    // The account is part of the key so that guides from one server or user are never shown for
    // another.
    String key=a.server+"|"+a.user+"|"+id;
    MainActivity.GuideData cached=a.guideCache.get(key);
    if(cached!=null)fillProgrammes(guide,cached.rows);
    else {
      guide.addView(style.label("No programme information",11,ReferenceStyle.MUTED));
      loadEpg(item,guide,key);
    }
    row.addView(guide,new LinearLayout.LayoutParams(0,a.dp(50),1));
    return row; }
  void fillProgrammes(LinearLayout guide,JSONArray rows){guide.removeAllViews();
    if(rows==null||rows.length()==0){guide.addView(style.label("No programme information",11,ReferenceStyle.MUTED));return;}
    // Shows at most three programmes, even though up to four are requested.
    for(int p=0;p<Math.min(3,rows.length());p++){JSONObject e=rows.optJSONObject(p);if(e==null)continue;
      Button b=style.action(a.guideTitle(e.optString("title")),()->a.alert(a.guideTitle(e.optString("title")),
          a.guideTime(e.optString("start"))+" – "+a.guideTime(e.optString("end"))+"\n\n"+a.guideTitle(e.optString("description"))));
      b.setTypeface(null,Typeface.NORMAL);b.setTextSize(11);b.setMaxLines(2);b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
      b.setBackground(style.states(ReferenceStyle.PANEL,false,4));guide.addView(b,new LinearLayout.LayoutParams(0,-1,1));}}
  void loadEpg(JSONObject item,LinearLayout guide,String key){
    // epgPending stops duplicate requests while rows are recycled. The generation is captured so
    // that answers arriving after a reload are dropped.
    if(epgPending.contains(key))return; epgPending.add(key); int generation=a.generation;
    String url=a.api("get_short_epg&stream_id="+a.enc(item.optString("stream_id"))+"&limit=4");
    a.worker.execute(()-> {
      JSONArray parsed=null;
      // Any failure gives an empty list, which is cached like a real result and so is not
      // requested again.
      try{parsed=new JSONObject(a.request(url)).optJSONArray("epg_listings");}catch(Exception ignored){}
      final JSONArray rows=parsed==null?new JSONArray():parsed;
      // The pending mark is removed before the guard so that a dropped answer does not block a
      // later request.
      a.ui.post(()->{epgPending.remove(key); if(!current()||generation!=a.generation)return;
        a.guideCache.put(key,new MainActivity.GuideData(rows));fillProgrammes(guide,rows);
        // If the row was recycled before the answer arrived, the adapter is refreshed so the row
        // that is now visible reads from the cache.
        if(guide.getWindowToken()==null&&a.catalogAdapter!=null)a.catalogAdapter.notifyDataSetChanged();
        if(item.optString("stream_id").equals(selectedId))updateProgramme(rows);});});
  }
  void updateProgramme(JSONArray rows){programme.setText(rows!=null&&rows.length()>0?
      a.guideTitle(rows.optJSONObject(0).optString("title")):"Guide information unavailable");}
  /**
   * Selecting the current channel again does nothing. Any change of selection cancels a scheduled
   * preview.
   */
  void select(JSONObject item,boolean preview) { if(item==null||selectedId.equals(item.optString("stream_id")))return;
    selected=item; selectedId=item.optString("stream_id"); title.setText(item.optString("name"));
    a.posters.load(a.artwork(item),artwork);
    MainActivity.GuideData cachedGuide=a.guideCache.get(a.server+"|"+a.user+"|"+selectedId);
    updateProgramme(cachedGuide==null?null:cachedGuide.rows);
    if(pendingPreview!=null)a.ui.removeCallbacks(pendingPreview);
  }

  /**
   * Only one player exists at a time. The previous one is stopped before a new one is added.
   */
  void startPreview(JSONObject item) { if(a.video!=null){a.video.stopPlayback();a.video=null;a.media=null;}
    preview.removeAllViews(); previewStatus.setText("Loading preview…"); preview.addView(previewStatus,new FrameLayout.LayoutParams(-1,-1));
    // LibVLC is created once and reused by later previews.
    if(a.playbackLibrary==null){ArrayList<String> options=new ArrayList<>();options.add("--quiet");options.add("--vout=android_display,none");
      a.playbackLibrary=new LibVLC(a,options);}
    final int generation=a.generation;final CinemaVideoView newPlayer=new CinemaVideoView(a,a.playbackLibrary); a.video=newPlayer;
    preview.addView(newPlayer,new FrameLayout.LayoutParams(-1,-1));
    // Ignores a player that has been replaced, or a load that finishes after a reload.
    newPlayer.setOnPreparedListener(m->{if(!current()||generation!=a.generation||a.video!=newPlayer)return;
      a.media=m;m.setVolume(a.prefs.getBoolean("playerMuted",false)?0:1,a.prefs.getBoolean("playerMuted",false)?0:1);newPlayer.start();});
    newPlayer.setOnErrorListener((mp,w,e)->{if(current()&&a.video==newPlayer){newPlayer.stopPlayback();preview.removeView(newPlayer);
      previewStatus.setText("Preview unavailable • Press OK to retry full screen");a.video=null;a.media=null;}return true;});
    // A stream id that is not numeric is never opened, so the status stays at "Loading preview…".
    String id=item.optString("stream_id");if(!id.matches("[0-9]+"))return;
    a.openStream(newPlayer,ServiceProtocol.stream(a.server,"live",a.user,a.pass,id,"ts"));
    newPlayer.setOnClickListener(v->playSelected());
  }
  void playSelected() { if(selected==null)return; previewToken++; if(pendingPreview!=null)a.ui.removeCallbacks(pendingPreview);
    a.makeQueue(selected); a.play(selected,false);
  }
}
