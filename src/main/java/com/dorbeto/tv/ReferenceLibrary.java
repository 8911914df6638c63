/*
 * Builds the movie and TV-show browse screen on the shared MainActivity: a title and search
 * toolbar, a rail of category chips, a paged poster grid and, on wide screens, a details panel.
 * show resets the activity's browse fields, builds the views, registers this object as
 * activity.libraryUi and starts the item and category loads. The grid is drawn row by row by
 * gridRow from activity.catalog, activity.matches and activity.shown, and more grows shown in
 * steps of 200. Selecting a tile fills the panel at once from the list entry, then schedules a
 * delayed detail fetch whose result is dropped unless it still matches the current selection.
 */
package com.dorbeto.tv;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

final class ReferenceLibrary {
    final MainActivity activity;
    final ReferenceStyle style;
    boolean compact;
    /**
     * Bumped by every select and clearSelection; a detail fetch keeps its own copy and applies its
     * result only if the two still match.
     */
    int detailToken = 0;
    /**
     * Id of the selected item, as read by id(); select ignores an item with this same id, so
     * focusing the same tile again does not refetch.
     */
    String selectedId = "";
    JSONObject selected;
    /**
     * These panel views exist only when not compact; select returns before touching them in
     * compact mode.
     */
    TextView name;
    TextView metadata;
    TextView description;
    Button save;
    Button play;
    LinearLayout details;
    LinearLayout tools;
    LinearLayout chips;
    ImageView artwork;
    /**
     * The delayed fetch for the current selection; it is removed from the ui handler before being
     * replaced or cleared.
     */
    Runnable pendingDetails;

    ReferenceLibrary(MainActivity activity){this.activity=activity;style=new ReferenceStyle(activity);}

    void show(String kind){
        // Clears the previous kind's catalog, search, category and match window, so the grid shows
        // no rows until loading ends; setting libraryUi to this is what more and the detail
        // callbacks check later.
        activity.seriesDetailItem=null;activity.kind=kind;activity.category="";activity.search="";activity.catalog=null;activity.matches=new int[0];activity.shown=0;activity.screen("browse");activity.libraryUi=this;activity.liveUi=null;activity.categoryNames.clear();activity.categoryRail=null;
        style.top(activity.favoritesOnly?"list":kind,null);
        // Compact mode picks 2 grid columns instead of 4, a 130dp instead of 240dp search box,
        // taller tiles and no details panel.
        compact=!activity.wide();
        // Series always titles "TV Shows"; otherwise favoritesOnly chooses "My List" over
        // "Movies".
        LinearLayout toolBar=activity.row();TextView title=style.label(kind.equals("series")?"TV Shows":activity.favoritesOnly?"My List":"Movies",28,Color.WHITE);title.setTypeface(null,Typeface.BOLD);toolBar.addView(title,new LinearLayout.LayoutParams(0,activity.dp(44),1));
        activity.searchBox=activity.input("Search",false);activity.searchBox.setTextSize(14);activity.searchBox.setBackground(style.box(ReferenceStyle.PANEL,ReferenceStyle.EDGE,7));activity.searchBox.setPadding(activity.dp(18),activity.dp(5),activity.dp(12),activity.dp(5));toolBar.addView(activity.searchBox,new LinearLayout.LayoutParams(activity.dp(compact?130:240),activity.dp(38)));activity.root.addView(toolBar);activity.gap(activity.root,8);
        LinearLayout split=activity.row();split.setGravity(Gravity.TOP);
        LinearLayout left=activity.column();
        tools=activity.row();HorizontalScrollView chipScroller=new HorizontalScrollView(activity);chipScroller.setHorizontalScrollBarEnabled(false);chips=activity.row();chipScroller.addView(chips);tools.addView(chipScroller,new LinearLayout.LayoutParams(-1,activity.dp(36)));left.addView(tools);activity.gap(left,12);
        // gridColumns must be set before any row is drawn, because gridRow uses it to map a row to
        // item indexes.
        activity.gridColumns=compact?2:4;activity.catalogAdapter=activity.new CatalogAdapter();activity.categoryShelf=new CategoryShelf(activity);
        activity.itemList=new ListView(activity);activity.itemList.setDivider(null);activity.itemList.setCacheColorHint(ReferenceStyle.BG);activity.itemList.setSelector(activity.shape(0,0));activity.itemList.setItemsCanFocus(true);activity.itemList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);activity.itemList.setAdapter(activity.catalogAdapter);
        left.addView(activity.itemList,new LinearLayout.LayoutParams(-1,0,1));
        // With weights 1.7 and 1 the grid takes about 63% of the width (1.7/2.7); in compact mode
        // it is the only child and fills the row.
        split.addView(left,new LinearLayout.LayoutParams(0,-1,compact?1:1.7f));
        if(!compact){
            details=activity.column();details.setPadding(activity.dp(26),0,activity.dp(8),activity.dp(12));
            // Artwork is 145dp tall for series and 80dp for movies; movies hide it as INVISIBLE,
            // so the space stays.
            artwork=new ImageView(activity);artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);details.addView(artwork,new LinearLayout.LayoutParams(-1,activity.dp(kind.equals("series")?145:80)));
            ScrollView scroller=new ScrollView(activity);LinearLayout content=activity.column();
            name=style.label("Choose a title",26,Color.WHITE);name.setTypeface(null,Typeface.BOLD);name.setMaxLines(3);content.addView(name);activity.gap(content,6);
            metadata=style.label("",12,ReferenceStyle.MUTED);content.addView(metadata);activity.gap(content,8);
            description=style.label("",13,ReferenceStyle.MUTED);description.setLineSpacing(activity.dp(3),1);content.addView(description);scroller.addView(content);details.addView(scroller,new LinearLayout.LayoutParams(-1,0,1));
            play=style.primary(kind.equals("series")?"▶   View episodes":"▶   Play",this::playSelected);
            // Toggles the favorite, then reads set membership again so the label shows the new
            // state.
            save=style.action("＋ My List",()->{if(selected!=null){activity.toggleFavorite(selected);save.setText(activity.favorites.contains(activity.itemKey(selected))?"✓ My List":"＋ My List");}});
            // Series stack the two buttons; movies place them side by side with equal weight and
            // an 8dp gap.
            if(kind.equals("series")){details.addView(play,new LinearLayout.LayoutParams(-1,activity.dp(38)));activity.gap(details,8);details.addView(save,new LinearLayout.LayoutParams(-1,activity.dp(38)));}
            else{LinearLayout buttons=activity.row();buttons.addView(play,new LinearLayout.LayoutParams(0,activity.dp(38),1));LinearLayout.LayoutParams ml=new LinearLayout.LayoutParams(0,activity.dp(38),1);ml.setMargins(activity.dp(8),0,0,0);buttons.addView(save,ml);details.addView(buttons);}
            split.addView(details,new LinearLayout.LayoutParams(0,-1,1));
        }
        activity.root.addView(split,new LinearLayout.LayoutParams(-1,0,1));
        // Each press reveals up to 200 more matches through more.
        activity.moreButton=style.action("Show next 200",this::more);activity.moreButton.setVisibility(View.GONE);activity.root.addView(activity.moreButton);
        activity.status=style.label("Loading titles…",14,ReferenceStyle.MUTED);activity.root.addView(activity.status);
        renderCategories();
        // Debounces typing: each change cancels the pending run and posts a new one 180ms later,
        // so only the last edit in a burst filters; the selection is cleared first so onCatalog
        // can pick the first new match.
        activity.searchBox.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){activity.search=s.toString();if(activity.pendingSearch!=null)activity.ui.removeCallbacks(activity.pendingSearch);activity.pendingSearch=()->{clearSelection();activity.filter();};activity.ui.postDelayed(activity.pendingSearch,180);}public void afterTextChanged(Editable e){}});
        // Load the next page when the list is scrolled near its end
        activity.itemList.setOnScrollListener(new AbsListView.OnScrollListener(){public void onScrollStateChanged(AbsListView view,int state){}public void onScroll(AbsListView view,int first,int visible,int total){if(total>0&&first+visible>=total-2&&activity.shown<activity.matches.length)activity.ui.post(ReferenceLibrary.this::more);}});
        // Loads start only after every view and listener above exists.
        activity.loadItems(false);activity.loadCategories(false);
    }

    /**
     * Re-checks the page and libraryUi because a posted call may run after the user has left; e.g.
     * 450 matches grow shown 200, 400, then 450.
     */
    void more(){if(activity.page.equals("browse")&&activity.libraryUi==this&&activity.shown<activity.matches.length){activity.shown=Math.min(activity.matches.length,activity.shown+200);activity.catalogAdapter.notifyDataSetChanged();}}

    /**
     * Rebuilds every chip so active states follow the current category, sortMode and
     * favoritesOnly; "All" is active only with no category and sortMode not 2.
     */
    void renderCategories(){
        chips.removeAllViews();
        chip(activity.kind.equals("series")?"All shows":"All movies","",activity.category.isEmpty()&&activity.sortMode!=2,()->{activity.sortMode=0;activity.selectCategory("");});
        chip("Recently added","recent",activity.sortMode==2,()->{activity.sortMode=2;clearSelection();activity.filter();renderCategories();});
        if(activity.kind.equals("series"))chip("My List","favorites",activity.favoritesOnly,()->{activity.favoritesOnly=!activity.favoritesOnly;clearSelection();activity.filter();renderCategories();});
        // Keys are category values passed to selectCategory, values are labels; chips follow the
        // map's iteration order.
        for(Map.Entry<String,String> category:activity.categoryNames.entrySet())chip(category.getValue(),category.getKey(),activity.category.equals(category.getKey()),()->activity.selectCategory(category.getKey()));
    }

    void chip(String label,String value,boolean active,Runnable action){
        Button button=style.action(label,action);button.setTextSize(11);button.setPadding(activity.dp(13),0,activity.dp(13),0);
        // The focused state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches anything; focus adds a white outline while an
        // active chip stays amber.
        StateListDrawable drawable=new StateListDrawable();drawable.addState(new int[]{android.R.attr.state_focused},style.box(active?ReferenceStyle.AMBER:0xFF343638,Color.WHITE,6));drawable.addState(new int[0],style.box(active?ReferenceStyle.AMBER:ReferenceStyle.PANEL,0,6));button.setBackground(drawable);
        LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,activity.dp(34));layout.setMargins(0,0,activity.dp(6),0);chips.addView(button,layout);
    }

    /**
     * Bumping the token also invalidates a fetch already running on the worker, which
     * removeCallbacks cannot stop.
     */
    void clearSelection(){selected=null;selectedId="";detailToken++;if(pendingDetails!=null)activity.ui.removeCallbacks(pendingDetails);}

    /**
     * Selects the first match only when nothing is selected and at least one row is shown.
     */
    void onCatalog(){if(selected==null&&activity.shown>0)select(activity.catalog.rows.optJSONObject(activity.matches[0]));}

    /**
     * Series are keyed by series_id and movies by stream_id.
     */
    String id(JSONObject item){return item.optString(activity.kind.equals("series")?"series_id":"stream_id");}

    void select(JSONObject item){
        // In compact mode only the selection is recorded, since there is no panel to fill.
        if(item==null||id(item).equals(selectedId))return;selected=item;selectedId=id(item);if(compact)return;
        // Shows only the list entry's rating until the fetched details replace this line.
        name.setText(item.optString("name"));metadata.setText(item.optString("rating").isEmpty()?"":"★ "+item.optString("rating"));description.setText(item.optString("plot","No story information available."));save.setText(activity.favorites.contains(activity.itemKey(item))?"✓ My List":"＋ My List");
        if(activity.kind.equals("series")){artwork.setVisibility(View.VISIBLE);activity.posters.load(activity.artwork(item),artwork);}else artwork.setVisibility(View.INVISIBLE);
        // Details are fetched after a short delay; the token discards results for an outdated selection
        if(pendingDetails!=null)activity.ui.removeCallbacks(pendingDetails);final int token=++detailToken;final int generation=activity.generation;final String requestedId=selectedId;final String action=activity.kind.equals("series")?"get_series_info&series_id="+activity.enc(requestedId):"get_vod_info&vod_id="+activity.enc(requestedId);final String url=activity.api(action);
        // Runs the request on the worker and posts the result back to the ui thread, where it is
        // dropped if the activity is destroyed, generation changed, a newer selection exists or
        // the browse screen was left. Metadata joins year, genre, duration and rating, e.g.
        // "2019", "Drama", "", "7.5" give "2019  ·  Drama  ·  ★ 7.5"; the year tries three key
        // spellings. A missing info object or any exception leaves the quick panel as it was.
        pendingDetails=()->activity.worker.execute(()->{try{JSONObject response=new JSONObject(activity.request(url));final JSONObject info=response.optJSONObject("info");if(info==null)return;activity.ui.post(()->{if(activity.destroyed||activity.generation!=generation||token!=detailToken||activity.libraryUi!=this||!activity.page.equals("browse"))return;String genre=info.optString("genre"),year=info.optString("releaseDate",info.optString("releasedate",info.optString("release_date"))),duration=info.optString("duration"),rating=info.optString("rating",item.optString("rating"));metadata.setText(year+(genre.isEmpty()?"":"  ·  "+genre)+(duration.isEmpty()?"":"  ·  "+duration)+(rating.isEmpty()?"":"  ·  ★ "+rating));String story=info.optString("plot",info.optString("description","No story information available."));String cast=info.optString("cast",info.optString("actors")),director=info.optString("director"),country=info.optString("country");description.setText(story+(cast.isEmpty()?"":"\n\nCast: "+cast)+(director.isEmpty()?"":"\n\nDirector: "+director)+(country.isEmpty()?"":"\n\nCountry: "+country));});}catch(Exception ignored){}});activity.ui.postDelayed(pendingDetails,250);
    }

    /**
     * Series open the episode list; movies build a play queue from the selection before playing
     * it.
     */
    void playSelected(){if(selected==null)return;if(activity.kind.equals("series"))activity.episodes(selected);else{activity.makeQueue(selected);activity.play(selected,false);}}

    /**
     * Reuses the row layout but rebuilds every cell on each bind; row r holds items r*columns to
     * r*columns+columns-1, so with 4 columns row 2 shows items 8 to 11.
     */
    View gridRow(final int row,View recycled){
        LinearLayout linear=recycled instanceof LinearLayout?(LinearLayout)recycled:activity.row();linear.removeAllViews();linear.setGravity(Gravity.TOP);
        int height=activity.dp(compact?208:198);
        for(int index=0;index<activity.gridColumns;index++){
            // The last column has no right margin, so the row ends flush.
            int itemIndex=row*activity.gridColumns+index;final FrameLayout cell=new FrameLayout(activity);LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(0,height,1);layout.setMargins(0,0,activity.dp(index==activity.gridColumns-1?0:10),activity.dp(10));linear.addView(cell,layout);
            // Cells past shown stay as invisible placeholders, keeping columns the same width in a
            // short final row.
            if(itemIndex>=activity.shown){cell.setVisibility(View.INVISIBLE);continue;}
            final JSONObject item=activity.catalog.rows.optJSONObject(activity.matches[itemIndex]);
            cell.setBackground(style.box(ReferenceStyle.PANEL,ReferenceStyle.EDGE,6));cell.setClipToOutline(true);
            ImageView image=new ImageView(activity);image.setScaleType(ImageView.ScaleType.CENTER_CROP);cell.addView(image,new FrameLayout.LayoutParams(-1,-1));activity.posters.load(activity.artwork(item),image);
            View scrim=new View(activity);scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{0xEE0E0E0F,0x00202224}));cell.addView(scrim,new FrameLayout.LayoutParams(-1,activity.dp(65),Gravity.BOTTOM));
            // The button covers the whole cell; a click selects the item, and in compact mode also
            // opens the detail screen.
            Button button=style.action(item.optString("name"),()->{select(item);if(compact)activity.detail(item);});button.setTextSize(11);button.setTypeface(null,Typeface.NORMAL);button.setMaxLines(2);button.setEllipsize(TextUtils.TruncateAt.END);button.setGravity(Gravity.LEFT|Gravity.BOTTOM);button.setPadding(activity.dp(8),activity.dp(8),activity.dp(8),activity.dp(10));
            // Focus also selects, so moving through the grid with a remote updates the panel
            // without a click.
            StateListDrawable state=new StateListDrawable();state.addState(new int[]{android.R.attr.state_focused},style.box(0x11333333,Color.WHITE,6));state.addState(new int[0],style.box(0,0,6));button.setBackground(state);button.setOnFocusChangeListener((ignored,focused)->{if(focused)select(item);});button.setContentDescription(item.optString("name"));cell.addView(button,new FrameLayout.LayoutParams(-1,-1));
        }
        return linear;
    }
}
