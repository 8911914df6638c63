/*
 * Holds the state that the screens read and write: the signed-in server, user and password, the
 * kind, category and search filter, favorites, the loaded catalog with its ordered matches, and
 * the player. screen() swaps screens by stopping the player, bumping generation and replacing the
 * content view. async() runs network and cache work on a three-thread pool and hands results to
 * the UI thread only if generation is unchanged, so late results from a screen that was left are
 * dropped. Catalog data flows from loadItems() through a Catalog index to filter() and then the
 * adapters. play() records a history entry that saveProgress() and ProgressTicker later update.
 */
package com.dorbeto.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * The launcher Activity: holds the state that every screen reads and writes, the view helpers, the
 * panel access, catalogs and playback. Screens are built by the Reference* classes.
 */
public class MainActivity extends Activity {
  /**
   * The ui handler posts to the main looper; async() and ProgressTicker use it to get back onto
   * the UI thread.
   */
  SharedPreferences prefs; final Handler ui=new Handler(Looper.getMainLooper()); final ExecutorService worker=Executors.newFixedThreadPool(3);
  PosterLoader posters; UpdateChecker updates;
  LinearLayout root, homeFeed, categoryRail; View navigationRoot; TextView status; EditText searchBox; Button moreButton; ListView itemList;
  CatalogAdapter catalogAdapter; CategoryShelf categoryShelf; ReferenceLibrary libraryUi; ReferenceLive liveUi;
  /**
   * kind is tested against "live" and "series", and anything else is treated as movies ("vod" by
   * default). An empty category means all categories. page names the current screen and drives
   * onBackPressed().
   */
  String page="", kind="vod", category="", search="", server="https://server-one.example", user="", pass="";
  /**
   * matches holds indices into catalog.rows in display order, as produced by filter().
   */
  JSONObject account=new JSONObject(), detailItem, seriesDetailItem; Catalog catalog; int[] matches=new int[0];
  /**
   * generation is incremented by each screen() call, and async callbacks and ProgressTicker
   * compare it with the value they captured. shown is how many of matches the adapter exposes,
   * capped at 200 by filter().
   */
  int shown, gridColumns=1, sortMode, generation; boolean favoritesOnly, sportsOnly, destroyed, paused; Runnable pendingSearch;
  /**
   * categoryNames keeps category_id to category_name in the order the server listed them.
   * favorites and failedLive hold keys built by key(), and failedLive collects live channels whose
   * playback reported an error.
   */
  final LinkedHashMap<String,String> categoryNames=new LinkedHashMap<>(); Set<String> favorites=new HashSet<>(); final Set<String> failedLive=new HashSet<>();
  /**
   * memory keeps Catalogs keyed by server|user|kind for the life of the process; signOut() clears
   * it together with previews and guideCache.
   */
  final Map<String,Catalog> memory=new HashMap<>(); final Map<String,Preview> previews=new HashMap<>(); final Map<String,GuideData> guideCache=new HashMap<>();
  CinemaVideoView video; CinemaVideoView.Session media; CinemaControls controls; LibVLC playbackLibrary; AlertDialog playerMenu;
  /**
   * playbackQueue is a snapshot of catalog rows in matches order made by makeQueue(). An index of
   * -1 means the playing item is not in it, which turns off auto-advance in the completion
   * listener.
   */
  ArrayList<JSONObject> playbackQueue=new ArrayList<>(); int playbackQueueIndex=-1;

  /**
   * time is the creation moment in milliseconds since the epoch.
   */
  static final class Preview { final JSONArray rows; final long time=System.currentTimeMillis(); Preview(JSONArray rows){this.rows=rows;} }
  static final class GuideData { final JSONArray rows; GuideData(JSONArray rows){this.rows=rows;} }
  /** A loaded list with the names, keys and search index that filter() works on. */
  static final class Catalog {
    final JSONArray rows; final String[] names, keys; final CatalogIndex index;
    /**
     * For each row it takes the name, the key and a numeric timestamp: last_modified for series,
     * added otherwise. Missing or non-numeric values become 0, because optString gives "" and
     * parseLong("") throws. For example, a vod row {"stream_id":"42","added":" 123 "} gets the key
     * "vod:42" and added 123 after trimming.
     */
    Catalog(JSONArray rows,String kind){this.rows=rows; int n=rows.length(); names=new String[n]; keys=new String[n]; long[] added=new long[n];
      for(int i=0;i<n;i++){JSONObject row=rows.optJSONObject(i); names[i]=row.optString("name"); keys[i]=key(kind,row);
        try{added[i]=Long.parseLong(row.optString(kind.equals("series")?"last_modified":"added").trim());}catch(NumberFormatException e){added[i]=0;}}
      index=new CatalogIndex(names,added);}
  }
  interface Done { void run(Object result); }

  /**
   * Restores favorites and the server, then the saved account. If "saved" is absent, is not JSON
   * or lacks any of its four fields, getString/getJSONObject throws and the login screen is shown
   * instead of home. The update check runs in both cases.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    prefs=getSharedPreferences("dorbeto",MODE_PRIVATE); posters=new PosterLoader(this); updates=new UpdateChecker(this);
    favorites=new HashSet<>(prefs.getStringSet("favorites",new HashSet<>())); server=prefs.getString("server",server);
    JSONObject saved=null;
    try{saved=new JSONObject(prefs.getString("saved","")); server=saved.getString("server"); user=saved.getString("user"); pass=saved.getString("pass"); account=saved.getJSONObject("account");}catch(Exception e){saved=null;}
    if(saved!=null)home(); else login();
    updates.check(false);
  }
  /**
   * Progress is saved before the video is paused, so the stored position is where playback
   * stopped. The paused flag makes ProgressTicker stop rescheduling itself.
   */
  @Override protected void onPause(){paused=true; saveProgress(); if(video!=null)video.pause(); super.onPause();}
  @Override protected void onResume(){super.onResume(); paused=false;}
  /**
   * destroyed is set first so that any async result posted afterwards is dropped. shutdownNow()
   * interrupts tasks still running on the worker.
   */
  @Override protected void onDestroy(){destroyed=true; stopPlayer(); posters.close(); worker.shutdownNow(); super.onDestroy();}
  @Override public boolean onSearchRequested(){new ReferenceStyle(this).globalSearch(); return true;}
  @Override public boolean onKeyUp(int code,KeyEvent event){return code==KeyEvent.KEYCODE_SEARCH?onSearchRequested():super.onKeyUp(code,event);}
  /**
   * From the player, back goes to the series' episode list when seriesDetailItem is set, otherwise
   * to the browse screen of the current kind. Pages not listed, such as home and login, fall to
   * the default back behaviour.
   */
  @Override public void onBackPressed(){
    switch(page){
      case "player": if(seriesDetailItem!=null)episodes(seriesDetailItem); else browse(kind); break;
      case "detail": browse(kind); break;
      case "episodes": browse("series"); break;
      case "browse": case "profile": case "recent": home(); break;
      default: super.onBackPressed();
    }
  }

  // View helpers.
  int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
  /**
   * True from 600 dp of screen width upward; deviceModeLabel() uses it to tell tablets from
   * phones.
   */
  boolean wide(){return getResources().getConfiguration().screenWidthDp>=600;}
  LinearLayout row(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l;}
  LinearLayout column(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l;}
  TextView text(String text,float sp,int color){TextView t=new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(color); return t;}
  Button button(String text,Runnable click){Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setOnClickListener(v->click.run()); return b;}
  EditText input(String hint,boolean password){EditText e=new EditText(this); e.setHint(hint); e.setSingleLine(true); e.setTextColor(Color.WHITE); e.setHintTextColor(ReferenceStyle.MUTED);
    e.setInputType(InputType.TYPE_CLASS_TEXT|(password?InputType.TYPE_TEXT_VARIATION_PASSWORD:0)); return e;}
  void gap(LinearLayout parent,float size){parent.addView(new View(this),new LinearLayout.LayoutParams(dp(size),dp(size)));}
  /**
   * A stroke of 0 means no border; otherwise the border is 1 dp wide.
   */
  GradientDrawable shape(int fill,int stroke){GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(12)); if(stroke!=0)d.setStroke(dp(1),stroke); return d;}
  ImageView logo(int widthDp){ImageView v=new ImageView(this); v.setImageResource(R.drawable.logo); v.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The height is half the width, so logo(160) is 160 dp by 80 dp.
    v.setContentDescription(getString(R.string.app_name)); v.setLayoutParams(new LinearLayout.LayoutParams(dp(widthDp),dp(widthDp/2f))); return v;}
  /**
   * Does nothing while status is null, which screen() sets, so messages meant for a screen with no
   * status label are dropped. Empty text hides the label.
   */
  void message(String text){if(status==null)return; status.setText(text); status.setVisibility(text.isEmpty()?View.GONE:View.VISIBLE);}
  void alert(String title,String text){new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("OK",null).show();}
  String enc(String value){return ServiceProtocol.query(value);}
  /**
   * index picks the symbol: 0 is live, 1 movies, 2 tv. The gradient runs from "from" at the top
   * left to "to" at the bottom right, and a click clears favoritesOnly before browsing.
   */
  Button sectionTile(String label,String key,int from,int to,int index){Button b=button(label,()->{favoritesOnly=false; browse(key);}); b.setTextColor(Color.WHITE);
    GradientDrawable fill=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{from,to}); fill.setCornerRadius(dp(12)); b.setBackground(fill);
    b.setCompoundDrawablesWithIntrinsicBounds(null,new ReferenceStyle(this).new Symbol(new String[]{"live","movies","tv"}[index],Color.WHITE),null,null); return b;}

  // Panel access.
  String api(String action){return server+"/player_api.php?username="+enc(user)+"&password="+enc(pass)+(action.isEmpty()?"":"&action="+action);}
  /**
   * Only HTTP 200 is read. Any other status throws an IOException that names the code, which
   * async() then shows as the status message. Timeouts are 8 s to connect and 15 s to read, and
   * the whole body is decoded as UTF-8.
   */
  String request(String address) throws IOException {
    HttpURLConnection c=(HttpURLConnection)new URL(address).openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(15000); c.setRequestProperty("User-Agent","DorbeTo/0.7 Android");
    // in is null for non-200 answers; try-with-resources skips closing a null resource, and the
    // check below turns that case into the error.
    try(InputStream in=c.getResponseCode()==200?c.getInputStream():null; ByteArrayOutputStream out=new ByteArrayOutputStream()){
      if(in==null)throw new IOException("The server answered "+c.getResponseCode()+".");
      byte[] buffer=new byte[8192]; for(int n;(n=in.read(buffer))!=-1;)out.write(buffer,0,n); return out.toString("UTF-8");
    } finally {c.disconnect();}
  }
  /** Runs work on the worker; done gets its result on the UI thread while the screen is unchanged. */
  void async(Callable<Object> work,Done done){int g=generation; worker.execute(()->{
    // The result is delivered only while the generation captured at submission still matches and
    // the activity is alive. Exceptions become a status message, with "Connection failed." when
    // they carry no message.
    try{Object result=work.call(); ui.post(()->{if(g==generation&&!destroyed)done.run(result);});}
    catch(Exception e){ui.post(()->{if(g==generation&&!destroyed)message(e.getMessage()==null?"Connection failed.":e.getMessage());});}});}
  /**
   * Returns the first non-empty field among stream_icon, cover and cover_big, or "" when all three
   * are empty.
   */
  String artwork(JSONObject item){for(String field:new String[]{"stream_icon","cover","cover_big"})if(!item.optString(field).isEmpty())return item.optString(field); return "";}
  /**
   * Series use series_id and the other kinds stream_id, each falling back to id. For example,
   * key("series",{"series_id":"7"}) is "series:7" and key("vod",{"id":"9"}) is "vod:9".
   */
  static String key(String kind,JSONObject item){return kind+":"+item.optString(kind.equals("series")?"series_id":"stream_id",item.optString("id"));}
  /**
   * Uses the current kind, so the same item gives different keys under different kinds; callers
   * set kind before playing.
   */
  String itemKey(JSONObject item){return key(kind,item);}
  /** Short-EPG text is base64; anything that is not base64 of UTF-8 is shown as given. */
  String guideTitle(String s){try{return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(s,Base64.DEFAULT))).toString();}catch(Exception e){return s;}}
  /**
   * Parses server time in the yyyy-MM-dd HH:mm:ss pattern and formats it in the device locale. A
   * time of 18:05:00 becomes "6:05 PM" in English, and text that does not parse is returned
   * unchanged.
   */
  String guideTime(String s){try{return new SimpleDateFormat("h:mm a",Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ROOT).parse(s));}catch(Exception e){return s;}}

  // Screens.
  void screen(String name){
    // stopPlayer() runs first, while video is still set, so progress is saved. Dismissing
    // playerMenu and cancelling pendingSearch keep them from acting on the new screen.
    // Incrementing generation makes in-flight async results and the ProgressTicker stop.
    stopPlayer(); if(playerMenu!=null){playerMenu.dismiss(); playerMenu=null;} if(pendingSearch!=null)ui.removeCallbacks(pendingSearch);
    generation++; page=name; libraryUi=null; liveUi=null; status=null;
    root=column(); root.setBackgroundColor(ReferenceStyle.BG); setContentView(root);
  }
  void home(){new ReferenceHome(this).show();}
  void login(){new ReferenceLogin(this).show();}
  /**
   * Live TV has its own screen; every other kind goes to the library screen for that kind.
   */
  void browse(String kind){if(kind.equals("live"))new ReferenceLive(this).show(); else new ReferenceLibrary(this).show(kind);}
  void detail(JSONObject item){new ReferenceDetails(this).show(item);}
  void episodes(JSONObject item){new ReferenceEpisodes(this).show(item);}
  /**
   * Lists history entries newest first, each with its play position and a Play and a Remove
   * button. The status label is created after the list so that message() can report an empty list.
   */
  void recent(){
    screen("recent"); ReferenceStyle style=new ReferenceStyle(this); style.top("home",null);
    TextView title=style.label("Continue watching",28,Color.WHITE); title.setTypeface(null,android.graphics.Typeface.BOLD); root.addView(title);
    ScrollView scroll=new ScrollView(this); LinearLayout list=column(); scroll.addView(list); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
    status=style.label("",14,ReferenceStyle.MUTED); root.addView(status);
    JSONArray history=history(); ArrayList<JSONObject> entries=new ArrayList<>();
    for(int i=0;i<history.length();i++)entries.add(history.optJSONObject(i));
    for(JSONObject entry:entries){
      // Entries without an item object produce no row, but they stay in entries.
      JSONObject item=entry.optJSONObject("item"); String key=entry.optString("key"); if(item==null)continue;
      int position=entry.optInt("position"), duration=entry.optInt("duration");
      LinearLayout row=row(); row.setPadding(0,0,0,dp(10));
      // Positions are stored in milliseconds and shown as elapsed time. Position 125000 with
      // duration 3600000 reads "2:05 / 1:00:00", and position 0 reads "Not started".
      TextView name=style.label(item.optString("name",item.optString("title"))+"\n"+(position>0?DateUtils.formatElapsedTime(position/1000)+(duration>0?" / "+DateUtils.formatElapsedTime(duration/1000):""):"Not started"),15,Color.WHITE);
      row.addView(name,new LinearLayout.LayoutParams(0,-2,1));
      // kind is restored from the entry (default "vod") before play(), because play() and
      // itemKey() depend on it.
      row.addView(style.primary("▶   Play",()->{kind=entry.optString("kind","vod"); play(item,entry.optBoolean("episode"));}),new LinearLayout.LayoutParams(dp(110),dp(44)));
      LinearLayout.LayoutParams removeParams=new LinearLayout.LayoutParams(dp(100),dp(44)); removeParams.setMargins(dp(8),0,0,0);
      row.addView(style.action("Remove",new RemoveRecent(this,list,row,entry,key,entries)),removeParams);
      list.addView(row);
    }
    if(list.getChildCount()==0)message("Nothing to continue yet.");
  }
  /** Continue watching's Remove: forgets the entry and drops its row. */
  void removeRecent(LinearLayout list,LinearLayout row,JSONObject entry,String key,ArrayList entries){
    // Rewrites history without every entry that has this key. It also removes the entry from the
    // list that recent() built, so the emptiness check sees the remaining rows.
    prefs.edit().putString("history",historyWithout(key).toString()).apply(); entries.remove(entry); list.removeView(row);
    if(entries.isEmpty())message("Nothing to continue yet.");
  }

  // Accounts.
  void saveAccount(){try{prefs.edit().putString("saved",new JSONObject().put("server",server).put("user",user).put("pass",pass).put("account",account).toString()).apply();}catch(Exception ignored){}}
  /**
   * Clears the saved account and in-memory caches but keeps the server preference, the favorites
   * and the catalog files on disk.
   */
  void signOut(){prefs.edit().remove("saved").apply(); user=""; pass=""; account=new JSONObject(); memory.clear(); previews.clear(); guideCache.clear(); login();}
  /**
   * The dialog starts with the current server. ServiceProtocol.server() normalizes the typed text
   * and throws on an address it does not accept, which shows the message and leaves server
   * unchanged.
   */
  void serverSettings(){
    EditText input=input("https://your-server.example",false); input.setText(server);
    LinearLayout box=column(); box.setPadding(dp(20),dp(12),dp(20),dp(12)); box.addView(input);
    new AlertDialog.Builder(this).setTitle("Server settings").setView(box).setPositiveButton("Save",(dialog,which)->{
      try{server=ServiceProtocol.server(input.getText().toString()); prefs.edit().putString("server",server).apply(); login();}
      catch(Exception e){message("Enter a valid http or https server address.");}
    }).setNegativeButton("Cancel",null).show();
  }
  /**
   * The checkbox writes playerMuted as soon as it is toggled. play() reads it when a stream is
   * prepared, so the change applies to the next prepared stream.
   */
  void settings(){
    CheckBox mute=new CheckBox(this); mute.setText("Mute player audio"); mute.setTextColor(Color.WHITE); mute.setChecked(prefs.getBoolean("playerMuted",false));
    mute.setOnCheckedChangeListener((view,checked)->prefs.edit().putBoolean("playerMuted",checked).apply());
    LinearLayout box=column(); box.setPadding(dp(20),dp(12),dp(20),dp(12)); box.addView(mute);
    new AlertDialog.Builder(this).setTitle("Playback settings").setView(box).setPositiveButton("Done",null).show();
  }
  /**
   * Returns 0 when package info cannot be read, and appVersionName() returns "" in that case or
   * when the name is null.
   */
  int appVersionCode(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionCode;}catch(Exception e){return 0;}}
  String appVersionName(){try{String name=getPackageManager().getPackageInfo(getPackageName(),0).versionName; return name==null?"":name;}catch(Exception e){return "";}}
  /**
   * Television UI mode wins; otherwise wide() decides between Tablet and Phone.
   */
  String deviceModeLabel(){UiModeManager mode=(UiModeManager)getSystemService(UI_MODE_SERVICE);
    return mode!=null&&mode.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION?"TV":wide()?"Tablet":"Phone";}

  // Catalogs.
  File cacheFile(String key){return new File(new File(getCacheDir(),"catalogs"),enc(key));}
  /**
   * The catalogs directory is created on write only; reading a file that is not there throws,
   * which loadItems() treats as a cache miss.
   */
  JSONArray readCache(File file) throws Exception {try(InputStream in=new FileInputStream(file)){return CatalogReader.read(in);}}
  void writeCache(File file,JSONArray rows) throws Exception {file.getParentFile().mkdirs(); try(OutputStream out=new FileOutputStream(file)){CatalogReader.write(out,rows);}}
  /**
   * Looks in memory, then in the disk cache, then on the server. force skips both caches and
   * refetches. k is captured so that a later change of kind cannot mix catalogs. The key includes
   * server and user so that accounts do not share caches, and the file name is that key passed
   * through enc().
   */
  void loadItems(boolean force){
    String k=kind, key=server+"|"+user+"|"+k, url=api(k.equals("live")?"get_live_streams":k.equals("series")?"get_series":"get_vod_streams"); File file=cacheFile(key);
    Catalog kept=force?null:memory.get(key);
    async(()->{
      if(kept!=null)return kept;
      // A cache file that fails to read falls through to the network.
      if(!force&&file.exists())try{return new Catalog(readCache(file),k);}catch(Exception ignored){}
      // request() returns a String, so it is re-encoded as UTF-8 bytes for CatalogReader's stream.
      // The rows are written to disk before the Catalog is built.
      JSONArray rows=CatalogReader.read(new ByteArrayInputStream(request(url).getBytes(StandardCharsets.UTF_8)));
      writeCache(file,rows); return new Catalog(rows,k);
    },result->{catalog=(Catalog)result; memory.put(key,catalog); filter();});
  }
  /**
   * Replaces categoryNames entirely with the server's list, then redraws whichever screen is
   * present. The category shelf is rebuilt only if it is the list's current adapter.
   */
  void loadCategories(boolean force){
    String url=api(kind.equals("live")?"get_live_categories":kind.equals("series")?"get_series_categories":"get_vod_categories");
    async(()->new JSONArray(request(url)),result->{
      JSONArray list=(JSONArray)result; categoryNames.clear();
      for(int i=0;i<list.length();i++){JSONObject c=list.optJSONObject(i); if(c!=null)categoryNames.put(c.optString("category_id"),c.optString("category_name"));}
      if(liveUi!=null)liveUi.renderCategories(); else if(libraryUi!=null)libraryUi.renderCategories();
      if(itemList!=null&&categoryShelf!=null&&itemList.getAdapter()==categoryShelf)categoryShelf.rebuild();
    });
  }
  /**
   * Builds a mask of rows in the chosen category (or all) and, if favoritesOnly, in favorites.
   * CatalogIndex.search then applies the text and sortMode. For live TV, ChannelOrder reorders the
   * result using favorites, live keys seen in history and failedLive.
   */
  void filter(){
    if(catalog==null)return;
    boolean[] allowed=new boolean[catalog.rows.length()];
    for(int i=0;i<allowed.length;i++)allowed[i]=(category.isEmpty()||category.equals(catalog.rows.optJSONObject(i).optString("category_id")))&&(!favoritesOnly||favorites.contains(catalog.keys[i]));
    matches=catalog.index.search(search,allowed,sortMode);
    if(kind.equals("live")){Set<String> recent=new HashSet<>(); JSONArray history=history();
      for(int i=0;i<history.length();i++)if("live".equals(history.optJSONObject(i).optString("kind")))recent.add(history.optJSONObject(i).optString("key"));
      matches=ChannelOrder.order(matches,catalog.names,catalog.keys,favorites,recent,failedLive);}
    // For example, 530 matches give shown 200 and a visible more button; 12 matches give 12.
    shown=Math.min(200,matches.length);
    if(itemList!=null){
      // The library with no category, search, favorites filter or sort shows the category shelf;
      // any filter switches to catalogAdapter. setAdapter() already refreshes, so notifyCatalog()
      // runs only when the adapter stays the same.
      if(libraryUi!=null&&category.isEmpty()&&search.trim().isEmpty()&&!favoritesOnly&&sortMode==0){categoryShelf.rebuild(); if(itemList.getAdapter()!=categoryShelf)itemList.setAdapter(categoryShelf);}
      else if(itemList.getAdapter()!=catalogAdapter)itemList.setAdapter(catalogAdapter); else notifyCatalog();
    }
    updateCount();
    if(liveUi!=null)liveUi.onCatalog(); else if(libraryUi!=null)libraryUi.onCatalog();
  }
  void updateCount(){
    // The more button appears only for the plain catalog list while matches remain beyond shown.
    if(moreButton!=null)moreButton.setVisibility(itemList!=null&&itemList.getAdapter()==catalogAdapter&&shown<matches.length?View.VISIBLE:View.GONE);
    // For example, "Showing 200 of 530."
    message(matches.length==0?"No titles found.":"Showing "+shown+" of "+matches.length+".");
  }
  void notifyCatalog(){if(catalogAdapter!=null)catalogAdapter.notifyDataSetChanged();}
  void selectCategory(String id){
    // The library's selection is cleared before filtering, so it does not point at a row of the
    // previous category.
    category=id; if(libraryUi!=null)libraryUi.clearSelection(); filter();
    if(liveUi!=null)liveUi.renderCategories(); else if(libraryUi!=null)libraryUi.renderCategories();
  }
  /**
   * remove() returns false when the key was absent, and then it is added. A copy of the set is
   * stored.
   */
  void toggleFavorite(JSONObject item){String key=itemKey(item); if(!favorites.remove(key))favorites.add(key); prefs.edit().putStringSet("favorites",new HashSet<>(favorites)).apply();}

  /** Rows of gridColumns cells for the shown matches; live TV has one channel a row. */
  final class CatalogAdapter extends BaseAdapter {
    /**
     * The row count is shown divided by gridColumns, rounded up, with columns held to at least 1.
     * For example, 7 titles in 3 columns give (7+2)/3 = 3 rows.
     */
    @Override public int getCount(){return (shown+Math.max(1,gridColumns)-1)/Math.max(1,gridColumns);}
    @Override public Object getItem(int position){return position;}
    @Override public long getItemId(int position){return position;}
    /**
     * When there is no live screen, libraryUi is expected to be set, since it builds the grid
     * rows.
     */
    @Override public View getView(int position,View convertView,ViewGroup parent){return liveUi!=null?liveUi.channelRow(position):libraryUi.gridRow(position,convertView);}
  }
  /** A poster above its caption; a click opens the title's detail. */
  final class PosterTile extends LinearLayout {
    final ImageView poster=new ImageView(MainActivity.this); final TextView caption=text("",13,Color.WHITE);
    /**
     * The poster takes all height left over after the caption.
     */
    PosterTile(){super(MainActivity.this); setOrientation(VERTICAL); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); addView(poster,new LayoutParams(-1,0,1)); addView(caption);}
    /**
     * The click sets kind from the tile's own kind before opening details, so itemKey() and play()
     * use that kind.
     */
    void bind(JSONObject item,String kind){caption.setText(item.optString("name")); poster.setContentDescription(item.optString("name")); posters.load(artwork(item),poster);
      setFocusable(true); setClickable(true); setOnClickListener(v->{MainActivity.this.kind=kind; detail(item);});}
  }

  // Playback.
  void makeQueue(JSONObject item){playbackQueue=new ArrayList<>(); if(catalog!=null)for(int i:matches)playbackQueue.add(catalog.rows.optJSONObject(i)); playbackQueueIndex=playbackQueue.indexOf(item);}
  /**
   * Builds the stream address before leaving the current screen, so a title that cannot be
   * addressed only shows a message. Episodes use their id on the series path, live uses stream_id
   * with ts, and movies use stream_id with their container extension, defaulting to mp4.
   */
  void play(JSONObject item,boolean episode){
    boolean live=kind.equals("live"); String address, extension=item.optString("container_extension");
    try{address=ServiceProtocol.stream(server,episode?"series":live?"live":"movie",user,pass,item.optString(episode?"id":"stream_id"),live?"ts":extension.isEmpty()?"mp4":extension);}
    catch(Exception e){message("This title cannot be played.");return;}
    // screen() stops any previous player and bumps generation. The queue index is recomputed,
    // giving -1 when the item is not in playbackQueue.
    screen("player"); playbackQueueIndex=playbackQueue.indexOf(item);
    String key=itemKey(item); JSONObject previous=null; JSONArray history=history();
    // The loop keeps the last match; history usually holds one entry per key, because each play
    // rewrites it without duplicates.
    for(int i=0;i<history.length();i++)if(key.equals(history.optJSONObject(i).optString("key")))previous=history.optJSONObject(i);
    int saved=previous==null?0:previous.optInt("position");
    FrameLayout stage=new FrameLayout(this); stage.setBackgroundColor(Color.BLACK); root.addView(stage,new LinearLayout.LayoutParams(-1,0,1));
    // The LibVLC instance is created once and reused for later streams.
    if(playbackLibrary==null)playbackLibrary=new LibVLC(this,new ArrayList<>(Arrays.asList("--quiet","--vout=android_display,none")));
    CinemaVideoView player=new CinemaVideoView(this,playbackLibrary); video=player; stage.addView(player,new FrameLayout.LayoutParams(-1,-1));
    controls=new CinemaControls(this,stage,item.optString("name",item.optString("title")),live);
    player.setOnPreparedListener(session->{
      // The video!=player check ignores a prepared callback from a player that a later play() has
      // already replaced.
      if(video!=player)return; media=session; boolean muted=prefs.getBoolean("playerMuted",false); session.setVolume(muted?0:1,muted?0:1);
      session.setOnInfoListener((s,what,extra)->{if(controls!=null&&(what==MediaPlayer.MEDIA_INFO_BUFFERING_START||what==MediaPlayer.MEDIA_INFO_BUFFERING_END))controls.loading(what==MediaPlayer.MEDIA_INFO_BUFFERING_START); return true;});
      session.setOnSeekCompleteListener(s->{if(controls!=null)controls.loading(false);});
      // CatalogIndex.resumePosition decides from the saved position and the duration where to
      // resume; a result of 0 starts from the beginning.
      controls.loading(false); int resume=CatalogIndex.resumePosition(saved,player.getDuration()); if(resume>0)player.seekTo(resume); player.start();
    });
    // A live key that fails goes into failedLive, which ChannelOrder uses on the next filter().
    // The controls are shown so the user can act.
    player.setOnErrorListener((session,what,extra)->{if(live)failedLive.add(key); if(controls!=null){controls.loading(false); controls.show();} message("This stream could not be played. Try again later."); return true;});
    // Progress is saved first; then the next queue item plays, if there is one.
    player.setOnCompletionListener(session->{saveProgress(); if(playbackQueueIndex>=0&&playbackQueueIndex+1<playbackQueue.size())queueStep(1);});
    // The new entry goes first and the older entries follow, which saveProgress() depends on
    // because it writes into entry 0. The previous position and duration are copied so that
    // resuming works before the first tick.
    try{JSONArray kept=historyWithout(key), updated=new JSONArray().put(new JSONObject().put("key",key).put("kind",kind).put("episode",episode).put("item",item)
          .put("position",saved).put("duration",previous==null?0:previous.optInt("duration")));
      for(int i=0;i<kept.length();i++)updated.put(kept.get(i));
      prefs.edit().putString("history",updated.toString()).apply();}catch(Exception ignored){}
    openStream(player,address);
    // The ticker first runs after 15 s and carries this generation, so a later screen change ends
    // it.
    ui.postDelayed(new ProgressTicker(this,generation,item),15000L);
  }
  void openStream(CinemaVideoView view,String address){view.setVideoURI(Uri.parse(address));}
  /**
   * Progress is saved before stopping, while the position can still be read; afterwards all player
   * references are cleared.
   */
  void stopPlayer(){if(video!=null){saveProgress(); video.stopPlayback();} if(controls!=null)controls.close(); video=null; media=null; controls=null;}
  /** Stores the playing movie's or episode's position in its history entry, the newest one. */
  void saveProgress(){
    // Live streams keep no position. media is null until the stream is prepared, so nothing is
    // written before playback starts.
    if(video==null||media==null||kind.equals("live"))return;
    try{JSONArray history=history(); JSONObject entry=history.optJSONObject(0); if(entry==null)return;
      // Negative durations (unknown length) are stored as 0.
      entry.put("position",video.getCurrentPosition()).put("duration",Math.max(0,video.getDuration())); prefs.edit().putString("history",history.toString()).apply();}catch(Exception ignored){}
  }
  /**
   * Missing or invalid history reads as an empty array.
   */
  JSONArray history(){try{return new JSONArray(prefs.getString("history","[]"));}catch(Exception e){return new JSONArray();}}
  JSONArray historyWithout(String key){JSONArray history=history(), kept=new JSONArray();
    for(int i=0;i<history.length();i++)if(!key.equals(history.optJSONObject(i).optString("key")))kept.put(history.optJSONObject(i)); return kept;}
  /**
   * The target is held at 0 or more and, when the duration is known, at no more than it. For
   * example, at 5000 ms a delta of -10000 seeks to 0.
   */
  void seek(int delta){if(video==null)return; int duration=video.getDuration(), target=Math.max(0,video.getCurrentPosition()+delta); video.seekTo(duration>0?Math.min(target,duration):target);}
  /**
   * Steps outside the queue do nothing; episodes are assumed when kind is series.
   */
  void queueStep(int delta){int next=playbackQueueIndex+delta; if(next>=0&&next<playbackQueue.size())play(playbackQueue.get(next),kind.equals("series"));}
  void playbackMenu(){
    menu(new AlertDialog.Builder(this).setTitle("More options").setItems(new String[]{"Audio","Subtitles","Speed","Stream info"},(dialog,which)->{
      // Audio and Subtitles open the track panel without waiting; Speed and Stream info need a
      // prepared session.
      if(which<2){ReferenceTrackPanel.show(this,which==1); return;}
      if(media==null){message("Wait for playback to start."); return;}
      if(which==2){String[] labels={"0.5×","0.75×","1×","1.25×","1.5×","2×"}; float[] speeds={.5f,.75f,1f,1.25f,1.5f,2f};
        menu(new AlertDialog.Builder(this).setTitle("Speed").setItems(labels,(d,choice)->{if(media!=null)media.setPlaybackParams(media.getPlaybackParams().setSpeed(speeds[choice]));}));}
      else{IMedia.Stats stats=media.statistics();
        // Bytes read show 0 when no statistics are available.
        menu(new AlertDialog.Builder(this).setTitle("Stream info").setMessage("Video size: "+media.getVideoWidth()+" × "+media.getVideoHeight()+"\nBytes read: "+(stats==null?0:stats.readBytes)).setPositiveButton("OK",null));}
    }));
  }
  /** Shows a player dialog as playerMenu, keeping the controls up while it is open. */
  void menu(AlertDialog.Builder builder){
    // modal keeps the controls up. The dismiss listener acts only if this dialog is still
    // playerMenu, so when a nested dialog such as Speed replaces it, closing the outer list leaves
    // the controls modal.
    AlertDialog dialog=builder.create(); if(controls!=null)controls.modal=true;
    dialog.setOnDismissListener(d->{if(playerMenu==d&&controls!=null){controls.modal=false; controls.show();}});
    playerMenu=dialog; dialog.show();
  }
}
