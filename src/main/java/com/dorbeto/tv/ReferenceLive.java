/*
 * Builds and runs the live TV browse screen. It has a category rail with a search box, a preview
 * panel showing the chosen channel's name and current programme, a six-slot half-hour guide
 * header, and a channel list whose rows show upcoming programmes. show() resets the activity's
 * browse state, builds the views, registers this instance as activity.liveUi and then starts
 * loading items and categories. selected and selectedId are the shared selection that row
 * building, D-pad handling and EPG callbacks all read. Async callbacks check current() and
 * activity.generation before they touch any view.
 */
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
  final MainActivity activity; final ReferenceStyle style;
  ReferenceLive(MainActivity activity) {
    this.activity=activity; style=new ReferenceStyle(activity);
  }
  /**
   * selectedId is "" when nothing is chosen. select() skips a stream whose id equals it, so
   * choosing the same channel twice does nothing.
   */
  JSONObject selected; String selectedId=""; TextView title, programme, previewStatus;
  /**
   * pendingPreview is cancelled on activity.ui by select() and playSelected(). previewToken is
   * bumped on each playSelected().
   */
  ImageView artwork; FrameLayout preview; Runnable pendingPreview; int previewToken=0;
  boolean recentOnly=false;
  /**
   * Holds guide cache keys whose EPG request is in flight, so a rebuilt row does not start a
   * second request for the same channel.
   */
  final HashSet<String> epgPending=new HashSet<>();
/**
 * Clears category, search, catalog, matches and shown first, so filter state from another screen
 * cannot leak into the live list.
 */
void show() {
    activity.seriesDetailItem=null; activity.kind="live"; activity.category=""; activity.search=""; activity.catalog=null; activity.matches=new int[0]; activity.shown=0;
    activity.screen("browse"); activity.liveUi=this; activity.libraryUi=null;
    activity.categoryNames.clear(); activity.gridColumns=1;
    style.top("live",null);
    TextView head=style.label("Live TV",24,Color.WHITE); head.setTypeface(null, Typeface.BOLD);
    // The heading is added only when the screen is at least 400dp tall, which keeps room for the
    // list on short screens.
    if (activity.getResources().getConfiguration().screenHeightDp >= 400) { activity.root.addView(head); activity.gap(activity.root, 16); }
    LinearLayout workspace=activity.row(); workspace.setGravity(Gravity.TOP);
    ScrollView categoryPage=new ScrollView(activity); activity.categoryRail=activity.column();
    activity.categoryRail.setPadding(0,0,activity.dp(12),0); categoryPage.addView(activity.categoryRail);
    workspace.addView(categoryPage,new LinearLayout.LayoutParams(activity.dp(activity.wide()?166:116),-1));
    LinearLayout right=activity.column(); LinearLayout preview=activity.column();
    LinearLayout titleRow=activity.row();
    title=style.label("Choose a channel",25,Color.WHITE); title.setTypeface(null,Typeface.BOLD); title.setMaxLines(2);
    titleRow.addView(title,new LinearLayout.LayoutParams(0,-2,1f));
    titleRow.addView(style.label(new SimpleDateFormat("h:mm a",Locale.getDefault()).format(new Date()),16,Color.WHITE));
    preview.addView(titleRow); programme=style.label("Programme information will appear when available.",12,ReferenceStyle.MUTED);
    preview.addView(programme);
    View previewSpacer=new View(activity); preview.addView(previewSpacer,new LinearLayout.LayoutParams(1,0,1f));
    preview.addView(style.label(activity.wide()?"◀ ▶ Programmes   ↑ ↓ Channels   OK Watch   Back Channel / live guide":
            "Swipe guide · Tap to watch · Hold channel for favorites",10,ReferenceStyle.MUTED));
    int infoHalfHeight=activity.dp(activity.wide()?200:155);
    right.addView(preview,new LinearLayout.LayoutParams(-1,infoHalfHeight));
    // On each layout the preview height becomes the smallest of a fixed cap (200dp wide, 155dp
    // otherwise), one third of the column height, and the column height minus 200dp (at least
    // 36dp). For example, wide at density 2 with a 900px column: min(400, 300, max(72, 500)) gives
    // 300px.
    right.addOnLayoutChangeListener((ignored,left,top,rightEdge,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
      int height=bottom-top; if(height<=0) return;
      int explicit=activity.dp(activity.wide()?200:155);
      int proportional=height/3;
      int spaceForList=Math.max(activity.dp(36),height-activity.dp(200));
      int half=Math.min(explicit,Math.min(proportional,spaceForList));
      LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)preview.getLayoutParams();
      // Returning when the height is unchanged stops a layout loop. The new params are posted
      // because asking for layout during a layout pass is not applied reliably.
      if(params.height==half) return;
      params.height=half; preview.post(()->preview.setLayoutParams(params));
    });
    activity.gap(right,8); LinearLayout guideHeader=activity.row(); guideHeader.setBackgroundColor(0xFF28292C);
    TextView daySlot=style.label(new SimpleDateFormat("EEE d MMM",Locale.getDefault()).format(new Date()),11,ReferenceStyle.MUTED);
    daySlot.setPadding(activity.dp(10),0,0,0); daySlot.setGravity(Gravity.CENTER_VERTICAL);
    guideHeader.addView(daySlot,new LinearLayout.LayoutParams(activity.dp(activity.wide()?200:120),activity.dp(34)));
    // Rounds the current time down to the half hour, so 7:42 gives headers 7:30, 8:00 and so on
    // through 10:00.
    Calendar slot=Calendar.getInstance(); slot.set(Calendar.MINUTE,slot.get(Calendar.MINUTE)<30?0:30);
    SimpleDateFormat fmt=new SimpleDateFormat("h:mm",Locale.getDefault());
    for(int i=0;i<6;i++){TextView t=style.label(fmt.format(slot.getTime()),9,ReferenceStyle.MUTED);
      guideHeader.addView(t,new LinearLayout.LayoutParams(0,activity.dp(34),1f));slot.add(Calendar.MINUTE,30);}
    right.addView(guideHeader);
    // cursor is the row moved to by D-pad while descendants are blocked. Focus stays on the list
    // itself, so row buttons do not grab focus during fast scrolling.
    activity.itemList=new ListView(activity){
      int cursor=-1;
      // A touch drops the D-pad cursor and lets row buttons take focus again.
      @Override public boolean onTouchEvent(MotionEvent event){cursor=-1;setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);return super.onTouchEvent(event);}
      @Override public boolean dispatchKeyEvent(KeyEvent event){
      int key=event.getKeyCode();
      // Pressing right leaves cursor mode and focuses the child at the cursor, relative to the
      // first visible row. With cursor -1 the max() picks the first visible child. The event then
      // continues to default handling.
      if(key==KeyEvent.KEYCODE_DPAD_RIGHT&&getDescendantFocusability()==ViewGroup.FOCUS_BLOCK_DESCENDANTS){
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        View focused=getChildAt(Math.max(0,cursor-getFirstVisiblePosition()));
        if(focused!=null)focused.requestFocus();}
      // Both down and up are consumed, but only the up plays, so one press of OK starts one
      // playback.
      if((key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER)&&cursor>=0&&cursor<getCount()&&findFocus()==this){if(event.getAction()==KeyEvent.ACTION_UP)playSelected();return true;}
      if(key!=KeyEvent.KEYCODE_DPAD_DOWN&&key!=KeyEvent.KEYCODE_DPAD_UP)
        return super.dispatchKeyEvent(event);
      if(activity.catalog==null||getCount()==0)return super.dispatchKeyEvent(event);
      // Key-up for up/down is swallowed so the default handler does not move focus a second time.
      if(event.getAction()!=KeyEvent.ACTION_DOWN)return true;

      int current=cursor;
      View focused=findFocus();
      // With no cursor yet but a row button focused (after touch or right), stepping starts from
      // that button's row.
      if(current<0&&focused!=null&&focused!=this){
        int viewPosition=getPositionForView(focused);
        if(viewPosition>=0)current=viewPosition;
      }

      // With no start point, stepping begins at the first visible position. For example, first
      // visible 5 and down gives 6.
      int next=(current<0?getFirstVisiblePosition():current)+(key==KeyEvent.KEYCODE_DPAD_DOWN?1:-1);
      // At either end the default handler runs, which can move focus out of the list.
      if(next<0||next>=getCount())return super.dispatchKeyEvent(event);

      // Blocking descendants and then focusing the list keeps findFocus()==this true for the OK
      // branch.
      setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      requestFocus();
      cursor=next;
      setSelectionFromTop(next,0);
      // matches maps a list position to an index in catalog.rows.
      JSONObject channel=activity.catalog.rows.optJSONObject(activity.matches[next]);
      select(channel,false);
      return true;
    }};
    activity.itemList.setDividerHeight(activity.dp(3)); activity.itemList.setDivider(new ColorDrawable(ReferenceStyle.BG));
    activity.itemList.setCacheColorHint(ReferenceStyle.BG);
    // The list starts in blocked mode, so the first D-pad press takes the cursor path.
    activity.itemList.setItemsCanFocus(true); activity.itemList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    activity.catalogAdapter=activity.new CatalogAdapter(); activity.categoryShelf=new CategoryShelf(activity);
    activity.itemList.setAdapter(activity.catalogAdapter); right.addView(activity.itemList,new LinearLayout.LayoutParams(-1,0,1f));
    workspace.addView(right,new LinearLayout.LayoutParams(0,-1,1f));
    activity.root.addView(workspace,new LinearLayout.LayoutParams(-1,0,1f));
    // Raises shown by 200, capped at the match count. For example, 450 matches with 400 shown
    // becomes 450.
    activity.moreButton=style.action("Show next 200",()->{activity.shown=Math.min(activity.matches.length,activity.shown+200);
      activity.notifyCatalog();activity.updateCount();}); activity.moreButton.setVisibility(View.GONE); activity.root.addView(activity.moreButton);
    activity.status=style.label("Loading channels…",11,ReferenceStyle.MUTED); activity.root.addView(activity.status);
    previewStatus=style.label("",10,ReferenceStyle.MUTED); artwork=new ImageView(activity);
    renderCategories();
    activity.itemList.setOnScrollListener(new AbsListView.OnScrollListener(){public void onScrollStateChanged(AbsListView v,int s){}
      public void onScroll(AbsListView v,int f,int visible,int total){
        // When the last visible row is within two of the total, shown grows by 200. The change is
        // posted and rechecked with current(), because the screen may have changed by the time it
        // runs.
        if(total>0&&f+visible>=total-2&&activity.shown<activity.matches.length)activity.ui.post(()->{
          if(!current())return; activity.shown=Math.min(activity.matches.length,activity.shown+200); activity.catalogAdapter.notifyDataSetChanged(); });}});
    activity.itemList.setFocusableInTouchMode(true);
    activity.itemList.requestFocus(); activity.loadItems(false); activity.loadCategories(false);
  }

  /**
   * True only while the activity is alive, this instance is still liveUi, and the page is browse
   * with kind live.
   */
  boolean current(){return !activity.destroyed&&activity.liveUi==this&&activity.page.equals("browse")&&activity.kind.equals("live");}
  /**
   * The draft is saved before the rail is cleared, because a new search box replaces the old one.
   * Its text is set before the listener is attached, so restoring the draft does not trigger a
   * filter.
   */
  void renderCategories() { if(activity.categoryRail==null)return; String draft=activity.search; activity.categoryRail.removeAllViews();
    activity.searchBox=activity.input("Search",false);
    activity.searchBox.setTextSize(13);activity.searchBox.setText(draft);activity.searchBox.setBackground(style.box(ReferenceStyle.PANEL,ReferenceStyle.EDGE,7));
    activity.categoryRail.addView(activity.searchBox,new LinearLayout.LayoutParams(-1,activity.dp(56)));
    activity.gap(activity.categoryRail,18);
    addCategory("★   Favorites","@favorites",activity.favoritesOnly);
    for(Map.Entry<String,String> category:activity.categoryNames.entrySet()){
      // With sportsOnly set, only sports-like names are listed, but the Favorites button is always
      // present.
      if(activity.sportsOnly&&!isSports(category.getValue()))continue;
      addCategory(category.getValue(),category.getKey(),activity.category.equals(category.getKey()));}
    activity.searchBox.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int after){}
      // Each keystroke stores the text at once, cancels the pending filter and schedules a new one
      // 180ms later, so filtering runs only after typing pauses.
      public void onTextChanged(CharSequence s,int i,int b,int c){activity.search=s.toString();if(activity.pendingSearch!=null)activity.ui.removeCallbacks(activity.pendingSearch);activity.pendingSearch=()->activity.filter();activity.ui.postDelayed(activity.pendingSearch,180);}
      public void afterTextChanged(Editable s){}});
  }
  /**
   * After trim the pattern is ".*(...).*", so any lowercase name containing a keyword matches,
   * even inside a word. For example, "ESPN 2 HD" becomes "espn 2 hd" and returns true.
   */
  static boolean isSports(String n){String x=n.toLowerCase(Locale.ROOT);return x.matches(".*(sport|nfl|nba|nhl|mlb|football|soccer|premier|ufc|boxing|bein|espn|f1|racing|cricket|tennis|ppv).* ".trim());}
  void addCategory(String label,String id,boolean selected){
    // Favorites and recent are exclusive toggles that re-render the rail to move the highlight and
    // then refilter. Any other id clears both and selects that category.
    Button b=style.action(label,id.equals("@favorites")?()->{activity.favoritesOnly=!activity.favoritesOnly;recentOnly=false;renderCategories();activity.filter();}
      :id.equals("@recent")?()->{recentOnly=!recentOnly;activity.favoritesOnly=false;renderCategories();activity.filter();}
      :()->{recentOnly=false;activity.favoritesOnly=false;activity.selectCategory(id);}); b.setTextSize(12);b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
    b.setBackground(style.states(selected?ReferenceStyle.ACTIVE:0,false,7));
    activity.categoryRail.addView(b,new LinearLayout.LayoutParams(-1,activity.dp(38)));
  }
  /** Keeps the current channel if it is still listed; otherwise selects the first match. */
  void onCatalog() {
    // Returns when nothing is shown, which keeps matches[0] from being read on an empty list.
    if (activity.shown <= 0) return;
    boolean found=false;
    // Scans every match, not only the shown ones, so a selection past the shown range is kept.
    for (int i : activity.matches) if (activity.catalog.rows.optJSONObject(i).optString("stream_id").equals(selectedId)) { found=true; break; }
    if (!found) {
      // selectedId is cleared first so that select()'s same-id guard does not skip the first
      // match.
      selected=null; selectedId="";
      select(activity.catalog.rows.optJSONObject(activity.matches[0]), false);
    }
  }

  /**
   * Builds the row for list position index, found through matches. It has a logo, a name button
   * and the programme strip.
   */
  View channelRow(int index) {
    JSONObject item=activity.catalog.rows.optJSONObject(activity.matches[index]);
    String id=item.optString("stream_id"); LinearLayout row=activity.row();
    row.setBackground(style.box(id.equals(selectedId)?0xFF2B2427:ReferenceStyle.PANEL,0,6));
    ImageView logo=new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    activity.posters.load(activity.artwork(item),logo);row.addView(logo,new LinearLayout.LayoutParams(activity.dp(44),activity.dp(48)));
    // On touch, the first tap selects the channel and a second tap on the same channel plays it.
    Button name=style.action(item.optString("name"),()->{if(selectedId.equals(id))playSelected();else select(item,true);});
    name.setTextSize(14);name.setMaxLines(2);name.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
    name.setBackground(style.states(0,id.equals(selectedId),5));
    // Focus selects the channel, so moving across row buttons updates the preview panel.
    name.setOnFocusChangeListener((v,focused)->{if(focused)select(item,true);});
    name.setOnLongClickListener(v->{activity.toggleFavorite(item);Toast.makeText(activity,"My list updated",Toast.LENGTH_SHORT).show();return true;});
    row.addView(name,new LinearLayout.LayoutParams(activity.dp(activity.wide()?156:90),activity.dp(50)));
    LinearLayout guide=activity.row();
    // The key includes server and user so guide data is not reused across accounts.
    String key=activity.server+"|"+activity.user+"|"+id;
    MainActivity.GuideData cached=activity.guideCache.get(key);
    if(cached!=null)fillProgrammes(guide,cached.rows);
    else {
      guide.addView(style.label("No programme information",11,ReferenceStyle.MUTED));
      loadEpg(item,guide,key);
    }
    row.addView(guide,new LinearLayout.LayoutParams(0,activity.dp(50),1));
    return row; }
  /**
   * Shows at most three entries and skips null ones. Each button opens an alert with the start–end
   * time and the description.
   */
  void fillProgrammes(LinearLayout guide,JSONArray rows){guide.removeAllViews();
    if(rows==null||rows.length()==0){guide.addView(style.label("No programme information",11,ReferenceStyle.MUTED));return;}
    for(int p=0;p<Math.min(3,rows.length());p++){JSONObject e=rows.optJSONObject(p);if(e==null)continue;
      Button b=style.action(activity.guideTitle(e.optString("title")),()->activity.alert(activity.guideTitle(e.optString("title")),
          activity.guideTime(e.optString("start"))+" – "+activity.guideTime(e.optString("end"))+"\n\n"+activity.guideTitle(e.optString("description"))));
      b.setTypeface(null,Typeface.NORMAL);b.setTextSize(11);b.setMaxLines(2);b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
      b.setBackground(style.states(ReferenceStyle.PANEL,false,4));guide.addView(b,new LinearLayout.LayoutParams(0,-1,1));}}
  void loadEpg(JSONObject item,LinearLayout guide,String key){
    // The captured generation lets a reply be dropped if activity.generation changes while the
    // request runs.
    if(epgPending.contains(key))return; epgPending.add(key); int generation=activity.generation;
    String url=activity.api("get_short_epg&stream_id="+activity.enc(item.optString("stream_id"))+"&limit=4");
    activity.worker.execute(()-> {
      JSONArray parsed=null;
      // Any request or parse failure gives an empty array. That array is still cached, so the row
      // shows "No programme information" and is not fetched again while the entry stays.
      try{parsed=new JSONObject(activity.request(url)).optJSONArray("epg_listings");}catch(Exception ignored){}
      final JSONArray rows=parsed==null?new JSONArray():parsed;
      // The pending key is removed before the staleness check, so a dropped reply still allows a
      // later retry.
      activity.ui.post(()->{epgPending.remove(key); if(!current()||generation!=activity.generation)return;
        activity.guideCache.put(key,new MainActivity.GuideData(rows));fillProgrammes(guide,rows);
        // If this guide view is no longer attached, the adapter is told to rebuild so the visible
        // rows use the new cache entry.
        if(guide.getWindowToken()==null&&activity.catalogAdapter!=null)activity.catalogAdapter.notifyDataSetChanged();
        if(item.optString("stream_id").equals(selectedId))updateProgramme(rows);});});
  }
  /**
   * Shows the title of the first listing, or the unavailable text when rows is null or empty.
   */
  void updateProgramme(JSONArray rows){programme.setText(rows!=null&&rows.length()>0?
      activity.guideTitle(rows.optJSONObject(0).optString("title")):"Guide information unavailable");}
  void select(JSONObject item,boolean preview) { if(item==null||selectedId.equals(item.optString("stream_id")))return;
    selected=item; selectedId=item.optString("stream_id"); title.setText(item.optString("name"));
    activity.posters.load(activity.artwork(item),artwork);
    // The programme line is filled only from the cache here. loadEpg's callback fills it later if
    // this channel is still selected.
    MainActivity.GuideData cachedGuide=activity.guideCache.get(activity.server+"|"+activity.user+"|"+selectedId);
    updateProgramme(cachedGuide==null?null:cachedGuide.rows);
    if(pendingPreview!=null)activity.ui.removeCallbacks(pendingPreview);
  }

  /**
   * Any running player is stopped before a new one is made, and LibVLC is created once and then
   * reused.
   */
  void startPreview(JSONObject item) { if(activity.video!=null){activity.video.stopPlayback();activity.video=null;activity.media=null;}
    preview.removeAllViews(); previewStatus.setText("Loading preview…"); preview.addView(previewStatus,new FrameLayout.LayoutParams(-1,-1));
    if(activity.playbackLibrary==null){ArrayList<String> options=new ArrayList<>();options.add("--quiet");options.add("--vout=android_display,none");
      activity.playbackLibrary=new LibVLC(activity,options);}
    final int generation=activity.generation;final CinemaVideoView newPlayer=new CinemaVideoView(activity,activity.playbackLibrary); activity.video=newPlayer;
    preview.addView(newPlayer,new FrameLayout.LayoutParams(-1,-1));
    // The prepared callback is ignored if the screen changed, the generation moved on, or a newer
    // player replaced this one. Volume is 0 or 1 from the playerMuted preference.
    newPlayer.setOnPreparedListener(m->{if(!current()||generation!=activity.generation||activity.video!=newPlayer)return;
      activity.media=m;m.setVolume(activity.prefs.getBoolean("playerMuted",false)?0:1,activity.prefs.getBoolean("playerMuted",false)?0:1);newPlayer.start();});
    // On error the player is removed and a retry hint shown. Returning true marks the error as
    // handled.
    newPlayer.setOnErrorListener((mp,w,e)->{if(current()&&activity.video==newPlayer){newPlayer.stopPlayback();preview.removeView(newPlayer);
      previewStatus.setText("Preview unavailable • Press OK to retry full screen");activity.video=null;activity.media=null;}return true;});
    // Only purely numeric stream ids are opened, otherwise the player stays on "Loading preview…".
    String id=item.optString("stream_id");if(!id.matches("[0-9]+"))return;
    activity.openStream(newPlayer,ServiceProtocol.stream(activity.server,"live",activity.user,activity.pass,id,"ts"));
    newPlayer.setOnClickListener(v->playSelected());
  }
  /**
   * The pending preview is cancelled before playback so it cannot start after the queue is built
   * and play() is called.
   */
  void playSelected() { if(selected==null)return; previewToken++; if(pendingPreview!=null)activity.ui.removeCallbacks(pendingPreview);
    activity.makeQueue(selected); activity.play(selected,false);
  }
}
